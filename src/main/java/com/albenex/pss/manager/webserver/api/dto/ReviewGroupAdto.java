/*
 * Links a review group id to the user or group doing the reviewing, as a UserNameAdto.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class ReviewGroupAdto {
    public Long id;
    public UserNameAdto reviewUserOrGroup;

    @Override
    public String toString() {
        return "ReviewGroupAdto{" +
                "id=" + id +
                ", reviewUserOrGroup='" + reviewUserOrGroup + '\'' +
                '}';
    }
}
