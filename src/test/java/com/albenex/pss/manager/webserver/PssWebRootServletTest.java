package com.albenex.pss.manager.webserver;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.ivr.VBPatrolJsonConverter;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.logic.ivr.IvrBehaviourConfigDto;
import com.albenex.pss.manager.logic.ivr.IvrConfig;
import com.albenex.pss.manager.logic.ivr.IvrPlatformType;
import com.albenex.pss.manager.model.LogicImpl;
import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The web root (/*, PssWebRootServlet) and the web application's page (/app/*, PssWebServlet), and the sticky login
 * rule of their automatic login.
 */
class PssWebRootServletTest {

    @Test
    void rootSendsAVisitorToTheLoginPageAndTheAdministratorToTheApp() throws Exception {
        StartedService service = StartedService.get();
        HttpResponse<String> visitor = service.anonymous("GET", "/", null);
        assertEquals(302, visitor.statusCode(), visitor.body());
        String login = visitor.headers().firstValue("Location").orElse("");
        HttpResponse<String> admin = service.send("GET", "/", null);
        assertEquals(302, admin.statusCode(), admin.body());
        String app = admin.headers().firstValue("Location").orElse("");
        assertTrue(!login.isEmpty() && !app.isEmpty() && !login.equals(app), login + " / " + app);
    }

    @Test
    void appGivesTheIndexPageWithItsNonceTheLoginPageToAVisitorAndForwardsViewPathsToTheApi() throws Exception {
        StartedService service = StartedService.get();
        HttpResponse<String> index = service.send("GET", "/app/videos", null);
        assertEquals(200, index.statusCode(), index.body());
        assertTrue(index.body().contains("data-page=\"index\"") && !index.body().contains("CSP_NONCE_PLACEHOLDER"), index.body());
        HttpResponse<String> visitor = service.anonymous("GET", "/app/videos", null);
        assertTrue(visitor.body().contains("data-page=\"login\""), visitor.body());
        HttpResponse<String> help = service.send("GET", "/app/help/en/missing.html", null);
        HttpResponse<String> api = service.send("GET", "/api/locale/en/helpFile/view/missing.html", null);
        assertEquals(api.statusCode() + api.body(), help.statusCode() + help.body());
    }

    /**
     * Sticky login (the recorder's local pages log in as the last user who logged in there): the in-car recorder is
     * licensed, so this service has no recorder config and its local pages give the login page (above). Behind the
     * licence, the recorder's config as the recorder reads it (VBPatrolJsonConverter, then
     * setupStickyAndDefaultUsers) names the addresses of its local pages: its login addresses and this machine,
     * while sticky login is on.
     */
    @Test
    void recorderConfigNamesTheStickyLoginAddresses() {
        IvrConfig config = new IvrConfig();
        config.settings.stickyLogin = true;
        config.settings.loginOptionsIps = List.of("10.1.0.0/16");
        LogicImpl logic = LogicImpl.createForUnitTest(new Site(), null, null, null, null);
        logic.setupStickyAndDefaultUsers(loginConfig(config));
        assertTrue(logic.isStickyLoginAddress("127.0.0.1") && logic.isStickyLoginAddress("10.1.200.3"));
        assertFalse(logic.isStickyLoginAddress("10.2.0.1"));
        config.settings.stickyLogin = false;
        logic.setupStickyAndDefaultUsers(loginConfig(config));
        assertFalse(logic.isStickyLoginAddress("127.0.0.1"));
    }

    private static IvrBehaviourConfigDto.IvrLoginConfigDto loginConfig(IvrConfig config) {
        return new VBPatrolJsonConverter(config, UiBundle.getAccessor(null), IvrPlatformType.OTHER).getConfig().getBehaviour().loginConfig;
    }
}
