/*
 * Lets a DTO expose and replace a permission group of type T.
 */
package com.albenex.pss.manager.webserver.api.dto;

public interface HasPermissionGroupAdto<T> {
    T getPermGroupAdto();
    void setPermGroupAdto(T permGroupAdto);
}
