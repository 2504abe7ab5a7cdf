/*
 * Declares a view with an int id and a name, each with a getter and a setter.
 */
package com.albenex.pss.manager.webserver.api.dto;

public interface FieldPermGroupAdto {
    int getId();
    void setId(int id);

    String getName();
    void setName(String name);
}
