/*
 * A Spring component that holds the services a report generator needs and builds a new generator
 * for each requested date range. The generator resolves its role and incident field in its
 * constructor, so every create call repeats those lookups and can throw an Error when the settings
 * name a role or field that does not exist.
 */
package com.albenex.pss.manager.model.reports.managementhighlevelsummary;

import com.albenex.pss.manager.logic.authentication.RoleLogic;
import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;

import java.util.Date;

import org.springframework.stereotype.Component;

@Component
public class ManagementHighLevelSummaryReportGeneratorFactory {
    
    private final EntityRepositoryFactory entityRepositoryFactory;
    private final RoleLogic roleLogic;
    private final CustomFieldsLogic customFieldsLogic;
    private final DeviceLogic deviceLogic;
    private final FileStorageLogic fileStorageLogic;
    private final InitSettings initSettings;
    
    public ManagementHighLevelSummaryReportGeneratorFactory(EntityRepositoryFactory entityRepositoryFactory, 
                                                            RoleLogic roleLogic, CustomFieldsLogic customFieldsLogic,
                                                            DeviceLogic deviceLogic, FileStorageLogic fileStorageLogic,
                                                            InitSettings initSettings) {
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.roleLogic = roleLogic;
        this.customFieldsLogic = customFieldsLogic;
        this.deviceLogic = deviceLogic;
        this.fileStorageLogic = fileStorageLogic;
        this.initSettings = initSettings;
    }
    
    /**
     * Returns a fresh generator bound to the given range, so generators are not shared between
     * ranges. The dates are passed through unchecked.
     */
    public ManagementHighLevelSummaryReportGenerator create(Date startDate, Date endDate) {
        return new ManagementHighLevelSummaryReportGenerator(startDate, endDate, entityRepositoryFactory, roleLogic, 
                customFieldsLogic, deviceLogic, fileStorageLogic, initSettings);
    }
    
}
