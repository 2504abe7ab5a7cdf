package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class VideoFileFieldPermGroupAdto {
    public H3T.VideoFileFieldPermGroupAdto_id id;
    public H3T.VideoFileFieldPermGroupAdto_name name;
    public VideoFileFieldPermGroupAdto() {
    }
    public VideoFileFieldPermGroupAdto(com.albenex.pss.manager.model.custom_fields.CustomField.FieldPermGroup p0) {
    }
}
