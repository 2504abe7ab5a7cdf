/*
 * Sends notifications as HTTP requests to configured receivers. The constructor copies the named
 * receivers from init settings. initialise then indexes the configured ones by event type and
 * compiles each distinct template once. send renders each matching receiver's template with the
 * message model and sends the result to that receiver's endpoint. Until initialise has run, the
 * event index is empty and send does nothing.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpRequest;
import com.albenex.pss.util.http.HttpSimpleRequest;

import freemarker.template.Template;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpMethod;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HttpMessageService implements MessageService {
    private static final Log LOG = Log.makeLog();

    /**
     * Receivers keyed by name, copied from init settings; emptied if reading them fails.
     */
    private final Map<String, NotificationReceiver> namedReceivers = new HashMap<>();
    /**
     * Filled by validateReceivers; a receiver that lists several events appears in the list of
     * each event.
     */
    private final Map<NotificationEventType, List<NotificationReceiver>> eventReceivers = new HashMap<>();
    /**
     * Compiled templates keyed by the receiver's template value, so receivers with the same value
     * share one compiled template.
     */
    private final Map<String, Template> templates = new HashMap<>();
    private final HttpClient client;

    public HttpMessageService(InitSettings initSettings, HttpClient client) {
        this.client = client;
        try {
            namedReceivers.putAll(initSettings.getHttpNotificationReceivers());
        } catch (Throwable e) {
            LOG.error("Error getting http notification receivers: " + e);
            namedReceivers.clear();
        }
    }

    @Autowired
    public HttpMessageService(InitSettings initSetting, Supplier<HttpClient> clientProvider) {
        // Constructor used for Spring injection; it takes a single client from the supplier and
        // delegates.
        this(initSetting, clientProvider.get());
    }

    @Override
    public void send(NotificationMessage message) throws NotificationException {
        // An event with no registered receivers sends nothing and throws nothing.
        List<NotificationReceiver> events = eventReceivers.get(message.getEvent());
        List<NotificationException> exceptions = new ArrayList<>();
        if (events != null && !events.isEmpty()) events.forEach(receiver -> {
            try {
                StringWriter writer = new StringWriter();
                // Template compiled by validateReceivers for this receiver's template value.
                Template template = templates.get(receiver.template);
                template.process(message.getTemplateModel(), writer);

                HttpRequest request = newHttpRequest(receiver, writer);
                request.send(2097152);

            } catch (Exception e) {
                // Each receiver is attempted even after an earlier one failed; failures are
                // collected, not thrown at once.
                exceptions.add(new NotificationException("Error sending http notification to : " + receiver.endpoint,
                        NotificationException.NotificationFailureCause.SEND_ERROR, e));
            }
        });
        if (!exceptions.isEmpty()) {
            // Only the first failure is thrown. For example, with three receivers where the second
            // and third fail, the second receiver's exception surfaces after all three have been
            // attempted.
            throw exceptions.get(0);
        }
    }

    HttpRequest newHttpRequest(NotificationReceiver receiver, StringWriter writer) {
        return new HttpSimpleRequest(client, receiver.endpoint, HttpMethod.fromString(receiver.method), null) {
            @Override
            protected Request.Content getContentProvider() throws IOException {
                // Uses the receiver's content type when one is set, otherwise the
                // StringRequestContent default; the body is the rendered template in UTF-8.
                if (StringUtil.isNotEmpty(receiver.contentType)) {
                    return new StringRequestContent(receiver.contentType, writer.toString(), StandardCharsets.UTF_8);
                } else {
                    return new StringRequestContent(writer.toString(), StandardCharsets.UTF_8);
                }
            }
        };
    }

    /**
     * @return true if one or more receivers has been configured
     * @throws NotificationException if the receivers cannot be processed
     */
    @Override
    public boolean initialise() throws NotificationException {
        return validateReceivers();
    }

    boolean validateReceivers() throws NotificationException {

        // Only receivers for which configured() is true are indexed.
        List<NotificationReceiver> receivers = new ArrayList<>(namedReceivers.values()).stream()
                .filter(NotificationReceiver::configured)
                .toList();

        for (NotificationReceiver receiver : receivers) {
            for (NotificationEventType event : receiver.events) {
                List<NotificationReceiver> receiverList = eventReceivers.computeIfAbsent(event, s -> new ArrayList<>());
                // Each distinct template value is compiled the first time it is seen.
                if (!templates.containsKey(receiver.template)) {
                    try {
                        createTemplate(receiver);
                    } catch (IOException e) {
                        // A template that fails to compile aborts initialise with INIT_FAILURE.
                        throw new NotificationException("Error processing template for receiver : " + receiver.name, NotificationException.NotificationFailureCause.INIT_FAILURE, e);
                    }
                }
                // Lists are appended to, never rebuilt, so each call of this method adds the
                // receivers again.
                receiverList.add(receiver);
            }
        }
        // True when at least one configured receiver lists at least one event.
        return !eventReceivers.isEmpty();
    }

    void createTemplate(NotificationReceiver receiver) throws IOException {
        Template template = TemplateUtil.createMetadataTemplate("template", receiver.template);
        templates.put(receiver.template, template);
    }

    @Override
    public void shutdown() {
        // Nothing to do
    }

    /**
     * Reflects only what initialise has indexed, so it is false for every event before initialise
     * runs.
     */
    public boolean hasReceiversForEvent(NotificationEventType event) {
        return eventReceivers.containsKey(event);
    }
}
