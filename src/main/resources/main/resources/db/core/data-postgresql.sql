-- The rows a new database starts with.
-- The media field that devices offer as the event category (an enumeration; its values are added by the administrator).
insert into custom_field (type, id, version, always_show, deleted, field_type, generic_searchable, index, is_event_category, mandatory, name,
    order_index_companion_app, order_index_medium, order_index_small, order_index_wide, permission_group, purpose,
    show_in_incident_editor, show_in_summary, show_in_transcript_editor, show_search_field, config)
values (5, nextval('hibernate_sequence2'), 0, false, false, 0, true, 0, true, false, 'Event category',
    0, 0, 0, 0, 0, 1,
    false, true, false, true, '{"labels":{"en":"Event category"},"values":[]}');
-- The administrators role, which the first administrator is made a member of (manage-service -bootstrap).
insert into pss_role (id, version, add_new_users_to_this_role, creation_date, description, last_state_change_date, name,
    requires_alternate_password, requires_escalation, requires_login_by_email, role_assignment_tier, role_type, role_uuid,
    state, two_factor_authentication_type)
values (nextval('hibernate_sequence2'), 0, false, now(), 'Built-in administrators', now(), 'Administrators',
    false, false, false, 1, 1, gen_random_uuid(),
    0, 0);
-- The media managers role, which the first administrator is also given.
insert into pss_role (id, version, add_new_users_to_this_role, creation_date, description, last_state_change_date, name,
    requires_alternate_password, requires_escalation, requires_login_by_email, role_assignment_tier, role_type, role_uuid,
    state, two_factor_authentication_type)
values (nextval('hibernate_sequence2'), 0, false, now(), 'Built-in media managers', now(), 'Media manager',
    false, false, false, 1, 0, gen_random_uuid(),
    0, 0);
-- The password rules (the usual ones and the alternate ones), with the defaults of PasswordComplexity.
insert into password_complexity (id, version, alternate, check_previous_passwords, consider_digits, consider_lowers,
    consider_specials, consider_uppers, disable_admin_password_expiry, enabled, login_autolock_timeout,
    max_password_change_interval, max_repeated_chars, max_sequential_failed_logins, min_len,
    min_password_change_interval, min_types, not_username, temporary_password_life)
values (nextval('hibernate_sequence2'), 0, false, 0, true, true,
    false, true, false, true, 10,
    0, 0, 10, 8,
    0, 0, true, 0);
insert into password_complexity (id, version, alternate, check_previous_passwords, consider_digits, consider_lowers,
    consider_specials, consider_uppers, disable_admin_password_expiry, enabled, login_autolock_timeout,
    max_password_change_interval, max_repeated_chars, max_sequential_failed_logins, min_len,
    min_password_change_interval, min_types, not_username, temporary_password_life)
values (nextval('hibernate_sequence2'), 0, true, 0, true, true,
    false, true, false, true, 10,
    0, 0, 10, 8,
    0, 0, true, 0);
-- The standard file system container, which the file spaces on local disks belong to.
insert into file_container (id, version, https, name, type) values (nextval('hibernate_sequence2'), 0, false, 'Filesystem', 0);
-- moves the id sequence past the blocks that the rows above took from
select nextval('hibernate_sequence2');
