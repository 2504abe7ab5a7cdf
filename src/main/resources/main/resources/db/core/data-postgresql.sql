-- The rows a new database starts with.
-- The media field that devices offer as the event category (an enumeration; its values are added by the administrator).
insert into custom_field (type, id, version, always_show, deleted, field_type, generic_searchable, index, is_event_category, mandatory, name,
    order_index_companion_app, order_index_medium, order_index_small, order_index_wide, permission_group, purpose,
    show_in_incident_editor, show_in_summary, show_in_transcript_editor, show_search_field, config)
values (5, nextval('hibernate_sequence2'), 0, false, false, 0, true, 0, true, false, 'Event category',
    0, 0, 0, 0, 0, 1,
    false, true, false, true, '{"labels":{"en":"Event category"},"values":[]}');
-- moves the id sequence past the block that the row above took from
select nextval('hibernate_sequence2');
