/*
 * Fetches the site secret from the VDS server named by the connection config: it logs on as the
 * given base station with the site's identifier and password, checks the server supports at least
 * the local transport version, requests the secret and logs out. Every rejected step throws
 * IOException, and the web client is closed whether or not the fetch succeeds.
 */
package com.albenex.pss.manager.logic.hookscript.startup;

import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webclient.VdsWebClient;
import com.albenex.pss.manager.webserver.vds.VdsLoginHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.http.HttpUtil;
import com.albenex.pss.util.http.SimpleVdsHttpClient;
import com.albenex.pss.util.json.Transport;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Class that handles VDS login and logout, and site secret retrieval.
 */
public class VdsSiteSecretRetriever {

    public byte[] fetchSiteSecret(VdsSettings vds, Basestation basestation) throws IOException,
        Transport.TransportException, URISyntaxException {
        VdsSettings.CvmConnectionConfig connectionConfig = vds.cvmConnectionConfig();

        URI uri = connectionConfig.getUri();
        LOG.info("Fetching VDS site secret from %s", uri);

        // The third argument is 2 * MEBIBYTE = 2,097,152.
        VdsWebClient webClient = new VdsWebClient(uri, new SimpleVdsHttpClient(HttpUtil.getHttpClient()),
            2 * MEBIBYTE);
        try {
            VdsResponse response = webClient.logon(basestation.getRandomId(), basestation.getUuid(),
                vds.getVdsSiteConfig().identifier,
                vds.getVdsSiteConfig().password, null, null, false);
            if (!response.isOk()) {
                throw new IOException("VDS logon failure: " + response);
            }
            VdsLoginHandler.VdsLoginResponse loginResponse = response.getPayload(VdsLoginHandler.VdsLoginResponse.class);
            // A server whose highest version is below Transport.VERSION is refused before the
            // secret is requested.
            if (loginResponse.getHighestTransportVersion() < Transport.VERSION) {
                throw new IOException("VDS server incompatible: " + loginResponse.getHighestTransportVersion()
                    + " < " + Transport.VERSION);
            }

            response = webClient.getSiteSecret().get();
            if (!response.isOk()) {
                throw new IOException("VDS get site secret failed: " + response);
            }

            VdsLoginHandler.VdsSiteSecretResponse siteSecretResponse =
                response.getPayload(VdsLoginHandler.VdsSiteSecretResponse.class);
            LOG.info("%s", siteSecretResponse);
            // Logout runs only on the success path; when an exception is thrown only close in the
            // finally runs.
            webClient.logout();
            return siteSecretResponse.bytes;
        } finally {
            webClient.close();
        }
    }

    private static final int MEBIBYTE = 1024 * 1024;
    private static final Log LOG = Log.makeLog();

}
