/*
 * Binds the generic DAO base to AuditLogTranslation for one data source; it declares no queries
 * and uses only inherited operations.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.AuditLogTranslation;

public class AuditLogTranslationDao extends DAO<AuditLogTranslation> {    
    public AuditLogTranslationDao(DataSourceIdentity dataSource) {
        super(AuditLogTranslation.class, dataSource);
    }
}
