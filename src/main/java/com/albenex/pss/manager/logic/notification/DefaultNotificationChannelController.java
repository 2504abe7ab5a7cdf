/*
 * Decides whether a channel may send from this node. A DB core node may send on every channel,
 * while any other node needs the grid worker flag for that channel.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.logic.grid.GridLogic;

import org.springframework.stereotype.Component;

@Component
public class DefaultNotificationChannelController implements NotificationChannelController {

    private final GridLogic gridLogic;

    public DefaultNotificationChannelController(GridLogic gridLogic) {
        this.gridLogic = gridLogic;
    }

    @Override
    public boolean isChannelEnabled(NotificationChannelType channelType) {
        return switch (channelType) {
            case EMAIL -> gridLogic.isDbCore() || gridLogic.isGridWorkerEmailNotificationsEnabled();
            case SMS -> gridLogic.isDbCore() || gridLogic.isGridWorkerSmsNotificationsEnabled();
            // PUSH is governed by the HTTP worker flag, consistent with the HTTP audit templates
            // used for push.
            case PUSH -> gridLogic.isDbCore() || gridLogic.isGridWorkerHttpNotificationsEnabled();
        };
    }
}
