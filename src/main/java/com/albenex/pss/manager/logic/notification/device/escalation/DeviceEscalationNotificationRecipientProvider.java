/*
 * Works out who receives a device escalation notification and on which channels. Starting from the
 * event's assigned operator, it asks the user repository for users whose roles carry the
 * escalation-me or escalation-supervised permission. Each of those users then gets an audit user
 * and a set of channel addresses. Both repositories share one context, which is opened here and
 * closed by try-with-resources, and changes are saved before the list is returned.
 */
package com.albenex.pss.manager.logic.notification.device.escalation;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.authentication.RoleLogic;
import com.albenex.pss.manager.logic.notification.NotificationChannelType;
import com.albenex.pss.manager.logic.notification.NotificationRecipient;
import com.albenex.pss.manager.logic.notification.NotificationRecipientAddress;
import com.albenex.pss.manager.logic.notification.NotificationRecipientProvider;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.AuditUserRepository;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.PssUserRepository;
import com.albenex.pss.spring.FactoriesConfiguration;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 *
 * Retrieves recipient of the notification message
 */
@Component
public class DeviceEscalationNotificationRecipientProvider
                implements NotificationRecipientProvider<BaseDeviceEscalationNotificationEvent> {

    private final RoleLogic roleLogic;
    private final EntityRepositoryFactory entityRepositoryFactory;
    private final Log log;

    public DeviceEscalationNotificationRecipientProvider(RoleLogic roleLogic, EntityRepositoryFactory entityRepositoryFactory,
                    FactoriesConfiguration.LogFactory logFactory) {
        this.roleLogic = roleLogic;
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.log = logFactory.create(DeviceEscalationNotificationRecipientProvider.class);
    }

    @Override
    public List<NotificationRecipient> getRecipients(BaseDeviceEscalationNotificationEvent event) {
        PssUserOrGroup targetUser = event.getDeviceController().getAssignedOperator();
        // Without an operator no recipients can be looked up, so this case is logged and an empty
        // list is returned instead of an exception being thrown.
        if (targetUser == null) {
            log.error("Unable to resolve NotificationRecipient");
            return List.of();
        }

        try (EntityRepositoryFactory.DataRepositoryFactoryWithSharedContext repositoryFactory
                        = entityRepositoryFactory.toFactoryWithSharedOuterContext(false)) {
            PssUserRepository userRepo = repositoryFactory.create(PssUserRepository.class);
            AuditUserRepository auditUserRepo = repositoryFactory.create(AuditUserRepository.class);
            List<PssUserOrGroup> recipientUsers = userRepo.findAllUsersForNotifications(getEscalationMePermissions(),
                            getEscalationSupervisedPermissions(), null, targetUser);

            // findOrCreate runs inside the mapping, so audit users are found or created while
            // toList consumes the stream, before saveChanges is called.
            List<NotificationRecipient> recipients = recipientUsers.stream().map(user -> {
                AuditUser auditUser = auditUserRepo.findOrCreate(user, null);
                return new NotificationRecipient(user, auditUser,
                                getNotificationRecipientAddresses(event, user).toArray(new NotificationRecipientAddress[0]));
            }).toList();

            // Changes are saved while the shared context is still open, before try-with-resources
            // closes it.
            repositoryFactory.saveChanges();
            return recipients;
        }
    }

    /**
     * Start events get email, SMS and push addresses, in that order. Every other escalation event,
     * such as a stop, gets only a push address whose value is null.
     */
    private static List<NotificationRecipientAddress<?>> getNotificationRecipientAddresses(
                    BaseDeviceEscalationNotificationEvent event, PssUserOrGroup user) {
        ArrayList<NotificationRecipientAddress<?>> addresses = new ArrayList<>();
        if (event instanceof DeviceEscalationStartNotificationEvent) {
            addresses.add(new NotificationRecipientAddress<>(NotificationChannelType.EMAIL, user.getEmail()));
            addresses.add(new NotificationRecipientAddress<>(NotificationChannelType.SMS, user.getMobile()));
        }
        addresses.add(new NotificationRecipientAddress<Object>(NotificationChannelType.PUSH, null));
        return addresses;
    }

    /**
     * Each of these two helpers returns the role id lists that the role logic gives for one
     * permission, and they reach the repository query unchanged.
     */
    private List<List<Long>> getEscalationSupervisedPermissions() {
        return roleLogic.findRoleIdsWithPermissions(PssPermission.NOTIFICATION_RECEIVE_ESCALATION_SUPERVISED);
    }

    private List<List<Long>> getEscalationMePermissions() {
        return roleLogic.findRoleIdsWithPermissions(PssPermission.NOTIFICATION_RECEIVE_ESCALATION_ME);
    }

}
