package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model;

import com.opencsv.bean.CsvBindByName;

/**
 * Base of the rows of a review goals CSV file; every row has a name, bound from the column headed
 * Name.
 */
public abstract class CsvImportRow {

    @CsvBindByName(column = "Name")
    protected String name;

    protected CsvImportRow() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
