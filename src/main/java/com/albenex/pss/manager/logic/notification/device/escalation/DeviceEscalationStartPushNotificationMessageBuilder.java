/*
 * Adds location and stream links to the common escalation push message for start events, and
 * supplies the started-escalation subject wording.
 */
package com.albenex.pss.manager.logic.notification.device.escalation;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.notification.NotificationException;
import com.albenex.pss.manager.logic.notification.NotificationMessage;
import com.albenex.pss.manager.logic.streaming.StreamingLogic;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.StringUtil;

public class DeviceEscalationStartPushNotificationMessageBuilder
                extends BaseDeviceEscalationPushNotificationMessageBuilder<DeviceEscalationStartNotificationEvent> {

    private final StreamingLogic streamingLogic;

    public DeviceEscalationStartPushNotificationMessageBuilder(InitSettings initSettings, StreamingLogic streamingLogic) {
        super(initSettings);
        this.streamingLogic = streamingLogic;
    }

    @Override
    public NotificationMessage build() throws NotificationException {
        // The base build runs first, so the subject and shared template values are already in
        // place when the links are added.
        NotificationMessage message = super.build();

        DeviceController deviceController = event.getDeviceController();

        String locationUrl = streamingLogic.getLocationUrl(deviceController);
        // A missing location URL aborts the whole message. The stream URL below is added without a
        // check, and the start validator rejects events that have no stream URL.
        if (locationUrl == null) {
            throw new NotificationException("Cannot build device escalation push notification message: missing location URL.",
                            NotificationException.NotificationFailureCause.INIT_FAILURE);
        }
        message.setTemplateValue("location_url", locationUrl);

        String streamUrl = streamingLogic.getStreamUrl(deviceController);
        message.setTemplateValue("stream", streamUrl);
        // The stream URL is stored both as returned and after urlEncodeSpace, so templates get
        // both forms.
        message.setTemplateValue("encodedStreamUrl", StringUtil.urlEncodeSpace(streamUrl));
        return message;
    }

    @Override
    protected String getSubjectMessage() {
        return "has started escalation";
    }

}
