package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.filesystem.FileContainer;

/**
 * DAO of the file containers of the file spaces.
 */
public class FileContainerDao extends DAO<FileContainer> {

    protected FileContainerDao(DataSourceIdentity dataSource) {
        super(FileContainer.class, dataSource);
    }
}
