/*
 * Defines the permission constants, each with a stable database id plus a category, action and
 * relationship, and builds the lookup tables around them once, when the enum class is first
 * initialised. The single static block runs after every constant has been constructed. It first
 * registers rules that tie one permission to one or more others. It then fills the table of
 * permissions granted with admin and a second admin-related set, reduces all database ids to a
 * short hash, and indexes every constant by database id. That last pass throws an Error on a
 * duplicate id or on a duplicate category/action/relationship triple, so a bad constant list stops
 * the class from loading at all.
 */
package com.albenex.pss.manager.auth;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.codec.digest.DigestUtils;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.util.CollectionUtil;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Stream;

/**
 * Declaration order does not affect what is stored, since persistence goes through dbOrdinal
 * rather than Enum.ordinal(). Reordering constants leaves both the ids and PERMISSIONS_HASH
 * unchanged.
 */
public enum PssPermission {

	// login
	LOGIN_MANAGER_WEBSITE(1, "Login %MGR% website", PssPermissionCategory.LOGIN),
	LOGIN_MANAGER_WEBSITE_SSO(2, "Login %MGR% website SSO", PssPermissionCategory.LOGIN),
	LOGIN_OIDC_PROVIDER(3, "Login OIDC provider", PssPermissionCategory.LOGIN),
	LOGIN_SWING_UI(4, "Login swing UI", PssPermissionCategory.LOGIN),

	// video
	INCIDENT_ADD_CLIPS(5, "Incident add clips", PssPermissionCategory.VIDEO),
	INCIDENT_CCVAULT_COMMIT_ALL(6, "Incident CCVAULT commit (all)", PssPermissionCategory.VIDEO, PssPermissionAction.CCVAULT_COMMIT, PssPermissionRelationship.ALL),
	INCIDENT_CCVAULT_COMMIT_OWNED(7, "Incident CCVAULT commit (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.CCVAULT_COMMIT, PssPermissionRelationship.OWNED),
	INCIDENT_CCVAULT_COMMIT_SHARED(8, "Incident CCVAULT commit (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.CCVAULT_COMMIT, PssPermissionRelationship.SHARED),
	INCIDENT_CCVAULT_COMMIT_SUPERVISED(9, "Incident CCVAULT commit (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.CCVAULT_COMMIT, PssPermissionRelationship.SUPERVISED),
	INCIDENT_CREATE_FROM_BULK(10, "Incident create from bulk", PssPermissionCategory.VIDEO),
	INCIDENT_CREATE_FROM_EVIDENCE(11, "Incident create from evidence", PssPermissionCategory.VIDEO),
	INCIDENT_USE_RECORDING_AS_EVIDENCE(12, "Incident use recording as evidence", PssPermissionCategory.VIDEO),
	INCIDENT_USE_SAME_OPERATOR_FOOTAGE_AS_EVIDENCE(13, "Incident use same operator footage as evidence", PssPermissionCategory.VIDEO),
	INCIDENT_USE_VIDEO_AS_EVIDENCE(14, "Incident use video as evidence", PssPermissionCategory.VIDEO),
	MEDIA_PREPARATIONS_ALL(15, "Media preparations (all)", PssPermissionCategory.VIDEO, PssPermissionAction.PREPARATIONS, PssPermissionRelationship.ALL),
	MEDIA_PREPARATIONS_OWNED(16, "Media preparations (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.PREPARATIONS, PssPermissionRelationship.OWNED),
	MEDIA_PREPARATIONS_SHARED(17, "Media preparations (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.PREPARATIONS, PssPermissionRelationship.SHARED),
	MEDIA_PREPARATIONS_SUPERVISED(18, "Media preparations (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.PREPARATIONS, PssPermissionRelationship.SUPERVISED),
	VIDEO_ACCESS_ALL(19, "Video access (all)", PssPermissionCategory.VIDEO, PssPermissionAction.ACCESS, PssPermissionRelationship.ALL),
	VIDEO_ACCESS_DELETED_ALL(20, "Video access deleted (all)", PssPermissionCategory.VIDEO, PssPermissionAction.ACCESS_DELETED, PssPermissionRelationship.ALL),
	VIDEO_ACCESS_DELETED_OWNED(21, "Video access deleted (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.ACCESS_DELETED, PssPermissionRelationship.OWNED),
	VIDEO_ACCESS_DELETED_SHARED(22, "Video access deleted (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.ACCESS_DELETED, PssPermissionRelationship.SHARED),
	VIDEO_ACCESS_DELETED_SUPERVISED(23, "Video access deleted (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.ACCESS_DELETED, PssPermissionRelationship.SUPERVISED),
	VIDEO_ACCESS_OWNED(24, "Video access (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.ACCESS, PssPermissionRelationship.OWNED),
	VIDEO_ACCESS_SHARED(25, "Video access (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.ACCESS, PssPermissionRelationship.SHARED),
	VIDEO_ACCESS_SUPERVISED(26, "Video access (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.ACCESS, PssPermissionRelationship.SUPERVISED),
	VIDEO_ADD_TO_INCIDENT_ALL(27, "Video add to incident (all)", PssPermissionCategory.VIDEO, PssPermissionAction.ADD_TO_INCIDENT, PssPermissionRelationship.ALL),
	VIDEO_ADD_TO_INCIDENT_OWNED(28, "Video add to incident (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.ADD_TO_INCIDENT, PssPermissionRelationship.OWNED),
	VIDEO_ADD_TO_INCIDENT_RESTRICTED(29, "Video add to incident restricted", PssPermissionCategory.VIDEO),
	VIDEO_ADD_TO_INCIDENT_ROUTINE(30, "Video add to incident routine", PssPermissionCategory.VIDEO),
	VIDEO_ADD_TO_INCIDENT_SHARED(31, "Video add to incident (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.ADD_TO_INCIDENT, PssPermissionRelationship.SHARED),
	VIDEO_ADD_TO_INCIDENT_SUPERVISED(32, "Video add to incident (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.ADD_TO_INCIDENT, PssPermissionRelationship.SUPERVISED),
	VIDEO_BULK_EDIT(33, "Video bulk edit", PssPermissionCategory.VIDEO),
	VIDEO_CONTROL_QUALITY(34, "Video control quality", PssPermissionCategory.VIDEO),
	VIDEO_CONTROL_ROUTINE(35, "Video control routine", PssPermissionCategory.VIDEO),
	VIDEO_CREATE_SAVED_SEARCH(36, "Video create saved search", PssPermissionCategory.VIDEO),
	VIDEO_DELETE_ALL(37, "Video delete (all)", PssPermissionCategory.VIDEO, PssPermissionAction.DELETE, PssPermissionRelationship.ALL),
	VIDEO_DELETE_OWNED(38, "Video delete (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.DELETE, PssPermissionRelationship.OWNED),
	VIDEO_DELETE_SAVED_SEARCH(39, "Video delete saved search", PssPermissionCategory.VIDEO),
	VIDEO_DELETE_SHARED(40, "Video delete (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.DELETE, PssPermissionRelationship.SHARED),
	VIDEO_DELETE_SUPERVISED(41, "Video delete (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.DELETE, PssPermissionRelationship.SUPERVISED),
	VIDEO_DOWNLOAD_ALL(42, "Video download all", PssPermissionCategory.VIDEO),
	VIDEO_DOWNLOAD_ROUTINE(43, "Video download routine", PssPermissionCategory.VIDEO),
	VIDEO_EDIT_ASSISTED_TRANSCRIPTION_ALL(44, "Video edit assisted transcription (all)", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.ALL),
	VIDEO_EDIT_ASSISTED_TRANSCRIPTION_OWNED(45, "Video edit assisted transcription (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.OWNED),
	VIDEO_EDIT_ASSISTED_TRANSCRIPTION_SHARED(46, "Video edit assisted transcription (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.SHARED),
	VIDEO_EDIT_ASSISTED_TRANSCRIPTION_SUPERVISED(47, "Video edit assisted transcription (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.SUPERVISED),
	VIDEO_EDIT_CUSTOM_FIELD_ALL(48, "Video edit custom field (all)", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_CUSTOM_FIELD, PssPermissionRelationship.ALL),
	VIDEO_EDIT_CUSTOM_FIELD_OWNED(49, "Video edit custom field (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_CUSTOM_FIELD, PssPermissionRelationship.OWNED),
	VIDEO_EDIT_CUSTOM_FIELD_SHARED(50, "Video edit custom field (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_CUSTOM_FIELD, PssPermissionRelationship.SHARED),
	VIDEO_EDIT_CUSTOM_FIELD_SUPERVISED(51, "Video edit custom field (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_CUSTOM_FIELD, PssPermissionRelationship.SUPERVISED),
	VIDEO_EDIT_LOCATION_ALL(52, "Video edit location (all)", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_LOCATION, PssPermissionRelationship.ALL),
	VIDEO_EDIT_LOCATION_OWNED(53, "Video edit location (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_LOCATION, PssPermissionRelationship.OWNED),
	VIDEO_EDIT_LOCATION_SHARED(54, "Video edit location (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_LOCATION, PssPermissionRelationship.SHARED),
	VIDEO_EDIT_LOCATION_SUPERVISED(55, "Video edit location (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_LOCATION, PssPermissionRelationship.SUPERVISED),
	VIDEO_EDIT_SAVED_SEARCH(56, "Video edit saved search", PssPermissionCategory.VIDEO),
	VIDEO_EDIT_TRANSFORM_ALL(57, "Video edit transform (all)", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_TRANSFORM, PssPermissionRelationship.ALL),
	VIDEO_EDIT_TRANSFORM_OWNED(58, "Video edit transform (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_TRANSFORM, PssPermissionRelationship.OWNED),
	VIDEO_EDIT_TRANSFORM_SHARED(59, "Video edit transform (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_TRANSFORM, PssPermissionRelationship.SHARED),
	VIDEO_EDIT_TRANSFORM_SUPERVISED(60, "Video edit transform (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_TRANSFORM, PssPermissionRelationship.SUPERVISED),
	VIDEO_EXPUNGE_ALL(61, "Video expunge (all)", PssPermissionCategory.VIDEO, PssPermissionAction.EXPUNGE, PssPermissionRelationship.ALL),
	VIDEO_EXPUNGE_OWNED(62, "Video expunge (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.EXPUNGE, PssPermissionRelationship.OWNED),
	VIDEO_EXPUNGE_SHARED(63, "Video expunge (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.EXPUNGE, PssPermissionRelationship.SHARED),
	VIDEO_EXPUNGE_SUPERVISED(64, "Video expunge (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.EXPUNGE, PssPermissionRelationship.SUPERVISED),
	VIDEO_FETCH_ALL(65, "Video fetch (all)", PssPermissionCategory.VIDEO, PssPermissionAction.FETCH, PssPermissionRelationship.ALL),
	VIDEO_FETCH_LARGE_UPLOAD(66, "Video fetch large upload", PssPermissionCategory.VIDEO),
	VIDEO_FETCH_OWNED(67, "Video fetch (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.FETCH, PssPermissionRelationship.OWNED),
	VIDEO_FETCH_SHARED(68, "Video fetch (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.FETCH, PssPermissionRelationship.SHARED),
	VIDEO_FETCH_SUPERVISED(69, "Video fetch (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.FETCH, PssPermissionRelationship.SUPERVISED),
	VIDEO_GALLERY_VIEW(70, "Video gallery view", PssPermissionCategory.VIDEO),
	VIDEO_IMPORT(71, "Video import", PssPermissionCategory.VIDEO),
	VIDEO_LARGE_VIEW(72, "Video large view", PssPermissionCategory.VIDEO),
	VIDEO_LIST_OWNED(73, "Video list (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.LIST, PssPermissionRelationship.OWNED),
	VIDEO_LIST_RESTRICTED(74, "Video list restricted", PssPermissionCategory.VIDEO),
	VIDEO_LIST_ROUTINE(75, "Video list routine", PssPermissionCategory.VIDEO),
	VIDEO_LIST_SHARED(76, "Video list (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.LIST, PssPermissionRelationship.SHARED),
	VIDEO_LIST_SUPERVISED(77, "Video list (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.LIST, PssPermissionRelationship.SUPERVISED),
	VIDEO_LIST_VIEW(78, "Video list view", PssPermissionCategory.VIDEO),
	VIDEO_MAP_VIEW(79, "Video map view", PssPermissionCategory.VIDEO),
	VIDEO_PLAY_ALL(80, "Video play (all)", PssPermissionCategory.VIDEO, PssPermissionAction.PLAY, PssPermissionRelationship.ALL),
	VIDEO_PLAY_OWNED(81, "Video play (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.PLAY, PssPermissionRelationship.OWNED),
	VIDEO_PLAY_ROUTINE(82, "Video play routine", PssPermissionCategory.VIDEO),
	VIDEO_PLAY_SHARED(83, "Video play (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.PLAY, PssPermissionRelationship.SHARED),
	VIDEO_PLAY_SUPERVISED(84, "Video play (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.PLAY, PssPermissionRelationship.SUPERVISED),
	VIDEO_REINSTATE_ALL(85, "Video reinstate (all)", PssPermissionCategory.VIDEO, PssPermissionAction.REINSTATE, PssPermissionRelationship.ALL),
	VIDEO_REINSTATE_OWNED(86, "Video reinstate (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.REINSTATE, PssPermissionRelationship.OWNED),
	VIDEO_REINSTATE_SHARED(87, "Video reinstate (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.REINSTATE, PssPermissionRelationship.SHARED),
	VIDEO_REINSTATE_SUPERVISED(88, "Video reinstate (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.REINSTATE, PssPermissionRelationship.SUPERVISED),
	VIDEO_SEARCH(89, "Video search", PssPermissionCategory.VIDEO),
	VIDEO_SEARCH_ADVANCED_FILTER(90, "Video search advanced filter", PssPermissionCategory.VIDEO),
	VIDEO_SEARCH_ASSISTED_TRANSCRIPTION(91, "Video search assisted transcription", PssPermissionCategory.VIDEO),
	VIDEO_SEARCH_BOOKMARKED(92, "Video search bookmarked", PssPermissionCategory.VIDEO),
	VIDEO_SEARCH_LOCATION(93, "Video search location", PssPermissionCategory.VIDEO),
	VIDEO_SEARCH_SCHEDULED_DELETION_DATE(94, "Video search scheduled deletion date", PssPermissionCategory.VIDEO),
	VIDEO_SEARCH_SHARED_ONLY(95, "Video search shared only", PssPermissionCategory.VIDEO),
	VIDEO_SHARE_ALL(96, "Video share (all)", PssPermissionCategory.VIDEO, PssPermissionAction.SHARE, PssPermissionRelationship.ALL),
	VIDEO_SHARE_OWNED(97, "Video share (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.SHARE, PssPermissionRelationship.OWNED),
	VIDEO_SHARE_SHARED(98, "Video share (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.SHARE, PssPermissionRelationship.SHARED),
	VIDEO_SHARE_SUPERVISED(99, "Video share (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.SHARE, PssPermissionRelationship.SUPERVISED),
	VIDEO_SUBMIT_ASSISTED_TRANSCRIPTION_ALL(100, "Video submit assisted transcription (all)", PssPermissionCategory.VIDEO, PssPermissionAction.SUBMIT_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.ALL),
	VIDEO_SUBMIT_ASSISTED_TRANSCRIPTION_OWNED(101, "Video submit assisted transcription (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.SUBMIT_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.OWNED),
	VIDEO_SUBMIT_ASSISTED_TRANSCRIPTION_SHARED(102, "Video submit assisted transcription (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.SUBMIT_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.SHARED),
	VIDEO_SUBMIT_ASSISTED_TRANSCRIPTION_SUPERVISED(103, "Video submit assisted transcription (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.SUBMIT_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.SUPERVISED),
	VIDEO_TAKE_SCREENSHOT(104, "Video take screenshot", PssPermissionCategory.VIDEO),
	VIDEO_USE_SAVED_SEARCH(105, "Video use saved search", PssPermissionCategory.VIDEO),
	VIDEO_VERIFY_ASSISTED_TRANSCRIPTION_ALL(106, "Video verify assisted transcription (all)", PssPermissionCategory.VIDEO, PssPermissionAction.VERIFY_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.ALL),
	VIDEO_VERIFY_ASSISTED_TRANSCRIPTION_OWNED(107, "Video verify assisted transcription (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.VERIFY_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.OWNED),
	VIDEO_VERIFY_ASSISTED_TRANSCRIPTION_SHARED(108, "Video verify assisted transcription (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.VERIFY_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.SHARED),
	VIDEO_VERIFY_ASSISTED_TRANSCRIPTION_SUPERVISED(109, "Video verify assisted transcription (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.VERIFY_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.SUPERVISED),
	VIDEO_VIEW_ASSISTED_TRANSCRIPTION_ALL(110, "Video view assisted transcription (all)", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.ALL),
	VIDEO_VIEW_ASSISTED_TRANSCRIPTION_OWNED(111, "Video view assisted transcription (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.OWNED),
	VIDEO_VIEW_ASSISTED_TRANSCRIPTION_SHARED(112, "Video view assisted transcription (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.SHARED),
	VIDEO_VIEW_ASSISTED_TRANSCRIPTION_SUPERVISED(113, "Video view assisted transcription (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.SUPERVISED),
	VIDEO_VIEW_AUDIT_LOG_ALL(114, "Video view audit log (all)", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.ALL),
	VIDEO_VIEW_AUDIT_LOG_OWNED(115, "Video view audit log (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.OWNED),
	VIDEO_VIEW_AUDIT_LOG_ROUTINE(116, "Video view audit log routine", PssPermissionCategory.VIDEO),
	VIDEO_VIEW_AUDIT_LOG_SHARED(117, "Video view audit log (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.SHARED),
	VIDEO_VIEW_AUDIT_LOG_SUPERVISED(118, "Video view audit log (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.SUPERVISED),
	VIDEO_VIEW_SCHEDULED_DELETION_DASHBOARD(119, "Video view scheduled deletion dashboard", PssPermissionCategory.VIDEO),
	VIDEO_VIEW_SCHEDULED_DELETION_DATE_ALL(120, "Video view scheduled deletion date (all)", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_SCHEDULED_DELETION_DATE, PssPermissionRelationship.ALL),
	VIDEO_VIEW_SCHEDULED_DELETION_DATE_OWNED(121, "Video view scheduled deletion date (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_SCHEDULED_DELETION_DATE, PssPermissionRelationship.OWNED),
	VIDEO_VIEW_SCHEDULED_DELETION_DATE_SHARED(122, "Video view scheduled deletion date (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_SCHEDULED_DELETION_DATE, PssPermissionRelationship.SHARED),
	VIDEO_VIEW_SCHEDULED_DELETION_DATE_SUPERVISED(123, "Video view scheduled deletion date (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_SCHEDULED_DELETION_DATE, PssPermissionRelationship.SUPERVISED),
	VIDEO_VIEW_SHARE_ALL(124, "Video view share (all)", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_SHARE, PssPermissionRelationship.ALL),
	VIDEO_VIEW_SHARE_OWNED(125, "Video view share (owned)", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_SHARE, PssPermissionRelationship.OWNED),
	VIDEO_VIEW_SHARE_SHARED(126, "Video view share (shared)", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_SHARE, PssPermissionRelationship.SHARED),
	VIDEO_VIEW_SHARE_SUPERVISED(127, "Video view share (supervised)", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_SHARE, PssPermissionRelationship.SUPERVISED),

	// incident
	INCIDENT_ACCESS_ALL(128, "Incident access (all)", PssPermissionCategory.INCIDENT, PssPermissionAction.ACCESS, PssPermissionRelationship.ALL),
	INCIDENT_ACCESS_DELETED_ALL(129, "Incident access deleted (all)", PssPermissionCategory.INCIDENT, PssPermissionAction.ACCESS_DELETED, PssPermissionRelationship.ALL),
	INCIDENT_ACCESS_DELETED_OWNED(130, "Incident access deleted (owned)", PssPermissionCategory.INCIDENT, PssPermissionAction.ACCESS_DELETED, PssPermissionRelationship.OWNED),
	INCIDENT_ACCESS_DELETED_SHARED(131, "Incident access deleted (shared)", PssPermissionCategory.INCIDENT, PssPermissionAction.ACCESS_DELETED, PssPermissionRelationship.SHARED),
	INCIDENT_ACCESS_DELETED_SUPERVISED(132, "Incident access deleted (supervised)", PssPermissionCategory.INCIDENT, PssPermissionAction.ACCESS_DELETED, PssPermissionRelationship.SUPERVISED),
	INCIDENT_ACCESS_OWNED(133, "Incident access (owned)", PssPermissionCategory.INCIDENT, PssPermissionAction.ACCESS, PssPermissionRelationship.OWNED),
	INCIDENT_ACCESS_SHARED(134, "Incident access (shared)", PssPermissionCategory.INCIDENT, PssPermissionAction.ACCESS, PssPermissionRelationship.SHARED),
	INCIDENT_ACCESS_SUPERVISED(135, "Incident access (supervised)", PssPermissionCategory.INCIDENT, PssPermissionAction.ACCESS, PssPermissionRelationship.SUPERVISED),
	INCIDENT_ADD_ATTACHMENT_ALL(136, "Incident add attachment (all)", PssPermissionCategory.INCIDENT, PssPermissionAction.ADD_ATTACHMENT, PssPermissionRelationship.ALL),
	INCIDENT_ADD_ATTACHMENT_OWNED(137, "Incident add attachment (owned)", PssPermissionCategory.INCIDENT, PssPermissionAction.ADD_ATTACHMENT, PssPermissionRelationship.OWNED),
	INCIDENT_ADD_ATTACHMENT_SHARED(138, "Incident add attachment (shared)", PssPermissionCategory.INCIDENT, PssPermissionAction.ADD_ATTACHMENT, PssPermissionRelationship.SHARED),
	INCIDENT_ADD_ATTACHMENT_SUPERVISED(139, "Incident add attachment (supervised)", PssPermissionCategory.INCIDENT, PssPermissionAction.ADD_ATTACHMENT, PssPermissionRelationship.SUPERVISED),
	INCIDENT_ADD_RECORDING_CLIP(140, "Incident add recording clip", PssPermissionCategory.INCIDENT),
	INCIDENT_ADD_TO_EXISTING_INCIDENT(141, "Incident add to existing incident", PssPermissionCategory.INCIDENT),
	INCIDENT_ADD_TO_INCIDENT_ALL(142, "Incident add to incident (all)", PssPermissionCategory.INCIDENT, PssPermissionAction.ADD_TO_INCIDENT, PssPermissionRelationship.ALL),
	INCIDENT_ADD_TO_INCIDENT_OWNED(143, "Incident add to incident (owned)", PssPermissionCategory.INCIDENT, PssPermissionAction.ADD_TO_INCIDENT, PssPermissionRelationship.OWNED),
	INCIDENT_ADD_TO_INCIDENT_SHARED(144, "Incident add to incident (shared)", PssPermissionCategory.INCIDENT, PssPermissionAction.ADD_TO_INCIDENT, PssPermissionRelationship.SHARED),
	INCIDENT_ADD_TO_INCIDENT_SUPERVISED(145, "Incident add to incident (supervised)", PssPermissionCategory.INCIDENT, PssPermissionAction.ADD_TO_INCIDENT, PssPermissionRelationship.SUPERVISED),
	INCIDENT_ANON_SHARE_ALL(146, "Incident anon share (all)", PssPermissionCategory.INCIDENT, PssPermissionAction.ANON_SHARE, PssPermissionRelationship.ALL),
	INCIDENT_ANON_SHARE_OWNED(147, "Incident anon share (owned)", PssPermissionCategory.INCIDENT, PssPermissionAction.ANON_SHARE, PssPermissionRelationship.OWNED),
	INCIDENT_ANON_SHARE_SHARED(148, "Incident anon share (shared)", PssPermissionCategory.INCIDENT, PssPermissionAction.ANON_SHARE, PssPermissionRelationship.SHARED),
	INCIDENT_ANON_SHARE_SUPERVISED(149, "Incident anon share (supervised)", PssPermissionCategory.INCIDENT, PssPermissionAction.ANON_SHARE, PssPermissionRelationship.SUPERVISED),
	INCIDENT_BULK_EDIT(150, "Incident bulk edit", PssPermissionCategory.INCIDENT),
	INCIDENT_CHANGE_EXPORT_PRIORITY(151, "Incident change export priority", PssPermissionCategory.INCIDENT),
	INCIDENT_CHANGE_OWNER_ALL(152, "Incident change owner (all)", PssPermissionCategory.INCIDENT, PssPermissionAction.CHANGE_OWNER, PssPermissionRelationship.ALL),
	INCIDENT_CHANGE_OWNER_OWNED(153, "Incident change owner (owned)", PssPermissionCategory.INCIDENT, PssPermissionAction.CHANGE_OWNER, PssPermissionRelationship.OWNED),
	INCIDENT_CLONE_ALL(154, "Incident clone (all)", PssPermissionCategory.INCIDENT, PssPermissionAction.CLONE, PssPermissionRelationship.ALL),
	INCIDENT_CLONE_OWNED(155, "Incident clone (owned)", PssPermissionCategory.INCIDENT, PssPermissionAction.CLONE, PssPermissionRelationship.OWNED),
	INCIDENT_CLONE_SHARED(156, "Incident clone (shared)", PssPermissionCategory.INCIDENT, PssPermissionAction.CLONE, PssPermissionRelationship.SHARED),
	INCIDENT_CLONE_SUPERVISED(157, "Incident clone (supervised)", PssPermissionCategory.INCIDENT, PssPermissionAction.CLONE, PssPermissionRelationship.SUPERVISED),
	INCIDENT_CREATE_COMPOSITE_CLONED(158, "Incident create composite cloned", PssPermissionCategory.INCIDENT),
	INCIDENT_CREATE_COMPOSITE_EXISTING(159, "Incident create composite existing", PssPermissionCategory.INCIDENT),
	INCIDENT_CREATE_COMPOSITE_NEW(160, "Incident create composite new", PssPermissionCategory.INCIDENT),
	INCIDENT_CREATE_CUSTOM_ANON_SHARE(161, "Incident create custom anon share", PssPermissionCategory.INCIDENT),
	INCIDENT_CREATE_EMPTY(162, "Incident create empty", PssPermissionCategory.INCIDENT),
	INCIDENT_CREATE_FROM_INCIDENT(163, "Incident create from incident", PssPermissionCategory.INCIDENT),
	INCIDENT_CREATE_SAVED_SEARCH(164, "Incident create saved search", PssPermissionCategory.INCIDENT),
	INCIDENT_DELETE_ALL(165, "Incident delete (all)", PssPermissionCategory.INCIDENT, PssPermissionAction.DELETE, PssPermissionRelationship.ALL),
	INCIDENT_DELETE_ATTACHMENT_ALL(166, "Incident delete attachment all", PssPermissionCategory.INCIDENT),
	INCIDENT_DELETE_COMPOSITE_CLONED(167, "Incident delete composite cloned", PssPermissionCategory.INCIDENT),
	INCIDENT_DELETE_COMPOSITE_EXISTING(168, "Incident delete composite existing", PssPermissionCategory.INCIDENT),
	INCIDENT_DELETE_COMPOSITE_NEW(169, "Incident delete composite new", PssPermissionCategory.INCIDENT),
	INCIDENT_DELETE_OWNED(170, "Incident delete (owned)", PssPermissionCategory.INCIDENT, PssPermissionAction.DELETE, PssPermissionRelationship.OWNED),
	INCIDENT_DELETE_SAVED_SEARCH(171, "Incident delete saved search", PssPermissionCategory.INCIDENT),
	INCIDENT_DELETE_SHARED(172, "Incident delete (shared)", PssPermissionCategory.INCIDENT, PssPermissionAction.DELETE, PssPermissionRelationship.SHARED),
	INCIDENT_DELETE_SUPERVISED(173, "Incident delete (supervised)", PssPermissionCategory.INCIDENT, PssPermissionAction.DELETE, PssPermissionRelationship.SUPERVISED),
	INCIDENT_DERESTRICT_ALL(174, "Incident derestrict (all)", PssPermissionCategory.INCIDENT, PssPermissionAction.DERESTRICT, PssPermissionRelationship.ALL),
	INCIDENT_DERESTRICT_OWNED(175, "Incident derestrict (owned)", PssPermissionCategory.INCIDENT, PssPermissionAction.DERESTRICT, PssPermissionRelationship.OWNED),
	INCIDENT_DERESTRICT_SHARED(176, "Incident derestrict (shared)", PssPermissionCategory.INCIDENT, PssPermissionAction.DERESTRICT, PssPermissionRelationship.SHARED),
	INCIDENT_DERESTRICT_SUPERVISED(177, "Incident derestrict (supervised)", PssPermissionCategory.INCIDENT, PssPermissionAction.DERESTRICT, PssPermissionRelationship.SUPERVISED),
	INCIDENT_EDIT_ALL(178, "Incident edit (all)", PssPermissionCategory.INCIDENT, PssPermissionAction.EDIT, PssPermissionRelationship.ALL),
	INCIDENT_EDIT_COMPOSITE_CLONED(179, "Incident edit composite cloned", PssPermissionCategory.INCIDENT),
	INCIDENT_EDIT_COMPOSITE_EXISTING(180, "Incident edit composite existing", PssPermissionCategory.INCIDENT),
	INCIDENT_EDIT_COMPOSITE_NEW(181, "Incident edit composite new", PssPermissionCategory.INCIDENT),
	INCIDENT_EDIT_LOCATION_ALL(182, "Incident edit location all", PssPermissionCategory.INCIDENT),
	INCIDENT_EDIT_OWNED(183, "Incident edit (owned)", PssPermissionCategory.INCIDENT, PssPermissionAction.EDIT, PssPermissionRelationship.OWNED),
	INCIDENT_EDIT_SAVED_SEARCH(184, "Incident edit saved search", PssPermissionCategory.INCIDENT),
	INCIDENT_EDIT_SHARED(185, "Incident edit (shared)", PssPermissionCategory.INCIDENT, PssPermissionAction.EDIT, PssPermissionRelationship.SHARED),
	INCIDENT_EDIT_SUPERVISED(186, "Incident edit (supervised)", PssPermissionCategory.INCIDENT, PssPermissionAction.EDIT, PssPermissionRelationship.SUPERVISED),
	INCIDENT_EXPORT_ALL(187, "Incident export (all)", PssPermissionCategory.INCIDENT, PssPermissionAction.EXPORT, PssPermissionRelationship.ALL),
	INCIDENT_EXPORT_OWNED(188, "Incident export (owned)", PssPermissionCategory.INCIDENT, PssPermissionAction.EXPORT, PssPermissionRelationship.OWNED),
	INCIDENT_EXPORT_SHARED(189, "Incident export (shared)", PssPermissionCategory.INCIDENT, PssPermissionAction.EXPORT, PssPermissionRelationship.SHARED),
	INCIDENT_EXPORT_SUPERVISED(190, "Incident export (supervised)", PssPermissionCategory.INCIDENT, PssPermissionAction.EXPORT, PssPermissionRelationship.SUPERVISED),
	INCIDENT_EXPORT_WITH_DISABLED_PROFILE(191, "Incident export with disabled profile", PssPermissionCategory.INCIDENT),
	INCIDENT_LIST_OWNED(192, "Incident list (owned)", PssPermissionCategory.INCIDENT, PssPermissionAction.LIST, PssPermissionRelationship.OWNED),
	INCIDENT_LIST_RESTRICTED_ALL(193, "Incident list restricted all", PssPermissionCategory.INCIDENT),
	INCIDENT_LIST_SHARED(194, "Incident list (shared)", PssPermissionCategory.INCIDENT, PssPermissionAction.LIST, PssPermissionRelationship.SHARED),
	INCIDENT_LIST_SUPERVISED(195, "Incident list (supervised)", PssPermissionCategory.INCIDENT, PssPermissionAction.LIST, PssPermissionRelationship.SUPERVISED),
	INCIDENT_PLAY_CLIPS_ALL(196, "Incident play clips (all)", PssPermissionCategory.INCIDENT, PssPermissionAction.PLAY_CLIPS, PssPermissionRelationship.ALL),
	INCIDENT_PLAY_CLIPS_OWNED(197, "Incident play clips (owned)", PssPermissionCategory.INCIDENT, PssPermissionAction.PLAY_CLIPS, PssPermissionRelationship.OWNED),
	INCIDENT_PLAY_CLIPS_SHARED(198, "Incident play clips (shared)", PssPermissionCategory.INCIDENT, PssPermissionAction.PLAY_CLIPS, PssPermissionRelationship.SHARED),
	INCIDENT_PLAY_CLIPS_SUPERVISED(199, "Incident play clips (supervised)", PssPermissionCategory.INCIDENT, PssPermissionAction.PLAY_CLIPS, PssPermissionRelationship.SUPERVISED),
	INCIDENT_PULL_ALL(200, "Incident pull all", PssPermissionCategory.INCIDENT),
	INCIDENT_PUSH_ALL(201, "Incident push all", PssPermissionCategory.INCIDENT),
	INCIDENT_REINSTATE_ALL(202, "Incident reinstate (all)", PssPermissionCategory.INCIDENT, PssPermissionAction.REINSTATE, PssPermissionRelationship.ALL),
	INCIDENT_REINSTATE_OWNED(203, "Incident reinstate (owned)", PssPermissionCategory.INCIDENT, PssPermissionAction.REINSTATE, PssPermissionRelationship.OWNED),
	INCIDENT_REINSTATE_SHARED(204, "Incident reinstate (shared)", PssPermissionCategory.INCIDENT, PssPermissionAction.REINSTATE, PssPermissionRelationship.SHARED),
	INCIDENT_REINSTATE_SUPERVISED(205, "Incident reinstate (supervised)", PssPermissionCategory.INCIDENT, PssPermissionAction.REINSTATE, PssPermissionRelationship.SUPERVISED),
	INCIDENT_RESTRICT_ALL(206, "Incident restrict (all)", PssPermissionCategory.INCIDENT, PssPermissionAction.RESTRICT, PssPermissionRelationship.ALL),
	INCIDENT_RESTRICT_OWNED(207, "Incident restrict (owned)", PssPermissionCategory.INCIDENT, PssPermissionAction.RESTRICT, PssPermissionRelationship.OWNED),
	INCIDENT_RESTRICT_SHARED(208, "Incident restrict (shared)", PssPermissionCategory.INCIDENT, PssPermissionAction.RESTRICT, PssPermissionRelationship.SHARED),
	INCIDENT_RESTRICT_SUPERVISED(209, "Incident restrict (supervised)", PssPermissionCategory.INCIDENT, PssPermissionAction.RESTRICT, PssPermissionRelationship.SUPERVISED),
	INCIDENT_SEARCH(210, "Incident search", PssPermissionCategory.INCIDENT),
	INCIDENT_SEARCH_ADVANCED_FILTER(211, "Incident search advanced filter", PssPermissionCategory.INCIDENT),
	INCIDENT_SEARCH_ONLY_EXTERNAL_LINK(212, "Incident search only external link", PssPermissionCategory.INCIDENT),
	INCIDENT_SEARCH_ONLY_SHARED(213, "Incident search only shared", PssPermissionCategory.INCIDENT),
	INCIDENT_SHARE_ALL(214, "Incident share (all)", PssPermissionCategory.INCIDENT, PssPermissionAction.SHARE, PssPermissionRelationship.ALL),
	INCIDENT_SHARE_OWNED(215, "Incident share (owned)", PssPermissionCategory.INCIDENT, PssPermissionAction.SHARE, PssPermissionRelationship.OWNED),
	INCIDENT_SHARE_SHARED(216, "Incident share (shared)", PssPermissionCategory.INCIDENT, PssPermissionAction.SHARE, PssPermissionRelationship.SHARED),
	INCIDENT_SHARE_SUPERVISED(217, "Incident share (supervised)", PssPermissionCategory.INCIDENT, PssPermissionAction.SHARE, PssPermissionRelationship.SUPERVISED),
	INCIDENT_USE_SAVED_SEARCH(218, "Incident use saved search", PssPermissionCategory.INCIDENT),
	INCIDENT_VIEW_ATTACHMENT_ALL(219, "Incident view attachment all", PssPermissionCategory.INCIDENT),
	INCIDENT_VIEW_AUDIT_LOG_ALL(220, "Incident view audit log (all)", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.ALL),
	INCIDENT_VIEW_AUDIT_LOG_OWNED(221, "Incident view audit log (owned)", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.OWNED),
	INCIDENT_VIEW_AUDIT_LOG_SHARED(222, "Incident view audit log (shared)", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.SHARED),
	INCIDENT_VIEW_AUDIT_LOG_SUPERVISED(223, "Incident view audit log (supervised)", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.SUPERVISED),
	INCIDENT_VIEW_LOCATION_ALL(224, "Incident view location all", PssPermissionCategory.INCIDENT),
	INCIDENT_VIEW_SHARE_ALL(225, "Incident view share (all)", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_SHARE, PssPermissionRelationship.ALL),
	INCIDENT_VIEW_SHARE_OWNED(226, "Incident view share (owned)", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_SHARE, PssPermissionRelationship.OWNED),
	INCIDENT_VIEW_SHARE_SHARED(227, "Incident view share (shared)", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_SHARE, PssPermissionRelationship.SHARED),
	INCIDENT_VIEW_SHARE_SUPERVISED(228, "Incident view share (supervised)", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_SHARE, PssPermissionRelationship.SUPERVISED),

	// incident clip
	INCIDENTCLIP_AI_REDACT_CLONED(229, "Incidentclip AI redact cloned", PssPermissionCategory.INCIDENT_CLIP),
	INCIDENTCLIP_AI_REDACT_EXISTING(230, "Incidentclip AI redact existing", PssPermissionCategory.INCIDENT_CLIP),
	INCIDENTCLIP_AI_REDACT_NEW(231, "Incidentclip AI redact new", PssPermissionCategory.INCIDENT_CLIP),
	INCIDENTCLIP_DELETE_CLONED(232, "Incidentclip delete cloned", PssPermissionCategory.INCIDENT_CLIP),
	INCIDENTCLIP_DELETE_EXISTING(233, "Incidentclip delete existing", PssPermissionCategory.INCIDENT_CLIP),
	INCIDENTCLIP_EDIT_BOOKMARKS_CLONED(234, "Incidentclip edit bookmarks cloned", PssPermissionCategory.INCIDENT_CLIP),
	INCIDENTCLIP_EDIT_BOOKMARKS_EXISTING(235, "Incidentclip edit bookmarks existing", PssPermissionCategory.INCIDENT_CLIP),
	INCIDENTCLIP_EDIT_BOOKMARKS_NEW(236, "Incidentclip edit bookmarks new", PssPermissionCategory.INCIDENT_CLIP),
	INCIDENTCLIP_EDIT_BOUNDS_CLONED(237, "Incidentclip edit bounds cloned", PssPermissionCategory.INCIDENT_CLIP),
	INCIDENTCLIP_EDIT_BOUNDS_EXISTING(238, "Incidentclip edit bounds existing", PssPermissionCategory.INCIDENT_CLIP),
	INCIDENTCLIP_EDIT_BOUNDS_NEW(239, "Incidentclip edit bounds new", PssPermissionCategory.INCIDENT_CLIP),
	INCIDENTCLIP_EDIT_NOTES_CLONED(240, "Incidentclip edit notes cloned", PssPermissionCategory.INCIDENT_CLIP),
	INCIDENTCLIP_EDIT_NOTES_EXISTING(241, "Incidentclip edit notes existing", PssPermissionCategory.INCIDENT_CLIP),
	INCIDENTCLIP_EDIT_NOTES_NEW(242, "Incidentclip edit notes new", PssPermissionCategory.INCIDENT_CLIP),
	INCIDENTCLIP_REDACT_CLONED(243, "Incidentclip redact cloned", PssPermissionCategory.INCIDENT_CLIP),
	INCIDENTCLIP_REDACT_EXISTING(244, "Incidentclip redact existing", PssPermissionCategory.INCIDENT_CLIP),
	INCIDENTCLIP_REDACT_NEW(245, "Incidentclip redact new", PssPermissionCategory.INCIDENT_CLIP),
	INCIDENTCLIP_SELECT_STREAM_CLONED(246, "Incidentclip select stream cloned", PssPermissionCategory.INCIDENT_CLIP),
	INCIDENTCLIP_SELECT_STREAM_EXISTING(247, "Incidentclip select stream existing", PssPermissionCategory.INCIDENT_CLIP),
	INCIDENTCLIP_SELECT_STREAM_NEW(248, "Incidentclip select stream new", PssPermissionCategory.INCIDENT_CLIP),

	// computer analysis
	INCIDENT_EDIT_ASSISTED_TRANSCRIPTION_ALL(249, "Incident edit assisted transcription (all)", PssPermissionCategory.COMPUTER_ANALYSIS, PssPermissionAction.EDIT_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.ALL),
	INCIDENT_EDIT_ASSISTED_TRANSCRIPTION_OWNED(250, "Incident edit assisted transcription (owned)", PssPermissionCategory.COMPUTER_ANALYSIS, PssPermissionAction.EDIT_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.OWNED),
	INCIDENT_EDIT_ASSISTED_TRANSCRIPTION_SHARED(251, "Incident edit assisted transcription (shared)", PssPermissionCategory.COMPUTER_ANALYSIS, PssPermissionAction.EDIT_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.SHARED),
	INCIDENT_EDIT_ASSISTED_TRANSCRIPTION_SUPERVISED(252, "Incident edit assisted transcription (supervised)", PssPermissionCategory.COMPUTER_ANALYSIS, PssPermissionAction.EDIT_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.SUPERVISED),
	INCIDENT_SEARCH_ASSISTED_TRANSCRIPTION(253, "Incident search assisted transcription", PssPermissionCategory.COMPUTER_ANALYSIS),
	INCIDENT_SUBMIT_ASSISTED_TRANSCRIPTION_ALL(254, "Incident submit assisted transcription (all)", PssPermissionCategory.COMPUTER_ANALYSIS, PssPermissionAction.SUBMIT_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.ALL),
	INCIDENT_SUBMIT_ASSISTED_TRANSCRIPTION_OWNED(255, "Incident submit assisted transcription (owned)", PssPermissionCategory.COMPUTER_ANALYSIS, PssPermissionAction.SUBMIT_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.OWNED),
	INCIDENT_SUBMIT_ASSISTED_TRANSCRIPTION_SHARED(256, "Incident submit assisted transcription (shared)", PssPermissionCategory.COMPUTER_ANALYSIS, PssPermissionAction.SUBMIT_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.SHARED),
	INCIDENT_SUBMIT_ASSISTED_TRANSCRIPTION_SUPERVISED(257, "Incident submit assisted transcription (supervised)", PssPermissionCategory.COMPUTER_ANALYSIS, PssPermissionAction.SUBMIT_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.SUPERVISED),
	INCIDENT_VERIFY_ASSISTED_TRANSCRIPTION_ALL(258, "Incident verify assisted transcription (all)", PssPermissionCategory.COMPUTER_ANALYSIS, PssPermissionAction.VERIFY_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.ALL),
	INCIDENT_VERIFY_ASSISTED_TRANSCRIPTION_OWNED(259, "Incident verify assisted transcription (owned)", PssPermissionCategory.COMPUTER_ANALYSIS, PssPermissionAction.VERIFY_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.OWNED),
	INCIDENT_VERIFY_ASSISTED_TRANSCRIPTION_SHARED(260, "Incident verify assisted transcription (shared)", PssPermissionCategory.COMPUTER_ANALYSIS, PssPermissionAction.VERIFY_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.SHARED),
	INCIDENT_VERIFY_ASSISTED_TRANSCRIPTION_SUPERVISED(261, "Incident verify assisted transcription (supervised)", PssPermissionCategory.COMPUTER_ANALYSIS, PssPermissionAction.VERIFY_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.SUPERVISED),
	INCIDENT_VIEW_ASSISTED_TRANSCRIPTION_ALL(262, "Incident view assisted transcription (all)", PssPermissionCategory.COMPUTER_ANALYSIS, PssPermissionAction.VIEW_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.ALL),
	INCIDENT_VIEW_ASSISTED_TRANSCRIPTION_OWNED(263, "Incident view assisted transcription (owned)", PssPermissionCategory.COMPUTER_ANALYSIS, PssPermissionAction.VIEW_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.OWNED),
	INCIDENT_VIEW_ASSISTED_TRANSCRIPTION_SHARED(264, "Incident view assisted transcription (shared)", PssPermissionCategory.COMPUTER_ANALYSIS, PssPermissionAction.VIEW_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.SHARED),
	INCIDENT_VIEW_ASSISTED_TRANSCRIPTION_SUPERVISED(265, "Incident view assisted transcription (supervised)", PssPermissionCategory.COMPUTER_ANALYSIS, PssPermissionAction.VIEW_ASSISTED_TRANSCRIPTION, PssPermissionRelationship.SUPERVISED),

	// custom fields
	GROUP_FIELDS_VIEW_1(266, "Group fields view 1", PssPermissionCategory.CUSTOM_FIELDS),
	GROUP_FIELDS_VIEW_10(267, "Group fields view 10", PssPermissionCategory.CUSTOM_FIELDS),
	GROUP_FIELDS_VIEW_11(268, "Group fields view 11", PssPermissionCategory.CUSTOM_FIELDS),
	GROUP_FIELDS_VIEW_12(269, "Group fields view 12", PssPermissionCategory.CUSTOM_FIELDS),
	GROUP_FIELDS_VIEW_13(270, "Group fields view 13", PssPermissionCategory.CUSTOM_FIELDS),
	GROUP_FIELDS_VIEW_14(271, "Group fields view 14", PssPermissionCategory.CUSTOM_FIELDS),
	GROUP_FIELDS_VIEW_15(272, "Group fields view 15", PssPermissionCategory.CUSTOM_FIELDS),
	GROUP_FIELDS_VIEW_16(273, "Group fields view 16", PssPermissionCategory.CUSTOM_FIELDS),
	GROUP_FIELDS_VIEW_17(274, "Group fields view 17", PssPermissionCategory.CUSTOM_FIELDS),
	GROUP_FIELDS_VIEW_18(275, "Group fields view 18", PssPermissionCategory.CUSTOM_FIELDS),
	GROUP_FIELDS_VIEW_19(276, "Group fields view 19", PssPermissionCategory.CUSTOM_FIELDS),
	GROUP_FIELDS_VIEW_2(277, "Group fields view 2", PssPermissionCategory.CUSTOM_FIELDS),
	GROUP_FIELDS_VIEW_20(278, "Group fields view 20", PssPermissionCategory.CUSTOM_FIELDS),
	GROUP_FIELDS_VIEW_3(279, "Group fields view 3", PssPermissionCategory.CUSTOM_FIELDS),
	GROUP_FIELDS_VIEW_4(280, "Group fields view 4", PssPermissionCategory.CUSTOM_FIELDS),
	GROUP_FIELDS_VIEW_5(281, "Group fields view 5", PssPermissionCategory.CUSTOM_FIELDS),
	GROUP_FIELDS_VIEW_6(282, "Group fields view 6", PssPermissionCategory.CUSTOM_FIELDS),
	GROUP_FIELDS_VIEW_7(283, "Group fields view 7", PssPermissionCategory.CUSTOM_FIELDS),
	GROUP_FIELDS_VIEW_8(284, "Group fields view 8", PssPermissionCategory.CUSTOM_FIELDS),
	GROUP_FIELDS_VIEW_9(285, "Group fields view 9", PssPermissionCategory.CUSTOM_FIELDS),

	// recorder
	DEVICE_AUDIT_LOGS_DOWNLOAD(286, "Device audit logs download", PssPermissionCategory.RECORDER),
	DEVICE_CONFIG_DOWNLOAD(287, "Device config download", PssPermissionCategory.RECORDER),
	DEVICE_CREATE_SAVED_SEARCH(288, "Device create saved search", PssPermissionCategory.RECORDER),
	DEVICE_DELETE_SAVED_SEARCH(289, "Device delete saved search", PssPermissionCategory.RECORDER),
	DEVICE_EDIT_SAVED_SEARCH(290, "Device edit saved search", PssPermissionCategory.RECORDER),
	DEVICE_REQUEST_STATE_CAPTURE(291, "Device request state capture", PssPermissionCategory.RECORDER),
	DEVICE_USE_SAVED_SEARCH(292, "Device use saved search", PssPermissionCategory.RECORDER),
	RECORDER_ASSIGN_ALL(293, "Recorder assign (all)", PssPermissionCategory.RECORDER, PssPermissionAction.ASSIGN, PssPermissionRelationship.ALL),
	RECORDER_ASSIGN_OWN(294, "Recorder assign (owned)", PssPermissionCategory.RECORDER, PssPermissionAction.ASSIGN, PssPermissionRelationship.OWNED),
	RECORDER_ASSIGN_SUPERVISED(295, "Recorder assign (supervised)", PssPermissionCategory.RECORDER, PssPermissionAction.ASSIGN, PssPermissionRelationship.SUPERVISED),
	RECORDER_BULK_EDIT(296, "Recorder bulk edit", PssPermissionCategory.RECORDER),
	RECORDER_CLEAR_SERVICE_REQUIRED(297, "Recorder clear service required", PssPermissionCategory.RECORDER),
	RECORDER_CONFIGURE_AUTO_UPGRADE(298, "Recorder configure auto upgrade", PssPermissionCategory.RECORDER),
	RECORDER_CONFIGURE_CUSTOM_STATUS(299, "Recorder configure custom status", PssPermissionCategory.RECORDER),
	RECORDER_CONFIGURE_FORCE_UNASSIGN(300, "Recorder configure force unassign", PssPermissionCategory.RECORDER),
	RECORDER_CONFIGURE_IP(301, "Recorder configure IP", PssPermissionCategory.RECORDER),
	RECORDER_CONFIGURE_NAME(302, "Recorder configure name", PssPermissionCategory.RECORDER),
	RECORDER_CONFIGURE_TOUCH_ASSIGN(303, "Recorder configure touch assign", PssPermissionCategory.RECORDER),
	RECORDER_CONFIGURE_WITH_QR_CODE(304, "Recorder configure with QR code", PssPermissionCategory.RECORDER),
	RECORDER_DELETE(305, "Recorder delete", PssPermissionCategory.RECORDER),
	RECORDER_MANUAL_ASSIGN_ALLOCATE(306, "Recorder manual assign allocate", PssPermissionCategory.RECORDER),
	RECORDER_MANUAL_ASSIGN_PERMANENT(307, "Recorder manual assign permanent", PssPermissionCategory.RECORDER),
	RECORDER_MANUAL_ASSIGN_SINGLE(308, "Recorder manual assign single", PssPermissionCategory.RECORDER),
	RECORDER_OPERATE(309, "Recorder operate", PssPermissionCategory.RECORDER),
	RECORDER_PRE_ASSIGN(310, "Recorder pre assign", PssPermissionCategory.RECORDER),
	RECORDER_REQUEST_RATF_ALL(311, "Recorder request RATF (all)", PssPermissionCategory.RECORDER, PssPermissionAction.REQUEST_RATF, PssPermissionRelationship.ALL),
	RECORDER_REQUEST_RATF_OWN(312, "Recorder request RATF (owned)", PssPermissionCategory.RECORDER, PssPermissionAction.REQUEST_RATF, PssPermissionRelationship.OWNED),
	RECORDER_REQUEST_RATF_SUPERVISED(313, "Recorder request RATF (supervised)", PssPermissionCategory.RECORDER, PssPermissionAction.REQUEST_RATF, PssPermissionRelationship.SUPERVISED),
	RECORDER_RESET(314, "Recorder reset", PssPermissionCategory.RECORDER),
	RECORDER_RETURN_ALL(315, "Recorder return (all)", PssPermissionCategory.RECORDER, PssPermissionAction.RETURN, PssPermissionRelationship.ALL),
	RECORDER_RETURN_OWN(316, "Recorder return (owned)", PssPermissionCategory.RECORDER, PssPermissionAction.RETURN, PssPermissionRelationship.OWNED),
	RECORDER_RETURN_SUPERVISED(317, "Recorder return (supervised)", PssPermissionCategory.RECORDER, PssPermissionAction.RETURN, PssPermissionRelationship.SUPERVISED),
	RECORDER_SELECT_DEVICE_PROFILE(318, "Recorder select device profile", PssPermissionCategory.RECORDER),
	RECORDER_SET_SERVICE_REQUIRED(319, "Recorder set service required", PssPermissionCategory.RECORDER),
	RECORDER_TOUCH_ASSIGN(320, "Recorder touch assign", PssPermissionCategory.RECORDER),
	RECORDER_TOUCH_ASSIGN_ALL(321, "Recorder touch assign all", PssPermissionCategory.RECORDER),
	RECORDER_TOUCH_ASSIGN_ALLOCATED(322, "Recorder touch assign allocated", PssPermissionCategory.RECORDER),
	RECORDER_TOUCH_ASSIGN_ALLOCATE_NEW_DEVICE(323, "Recorder touch assign allocate new device", PssPermissionCategory.RECORDER),
	RECORDER_TOUCH_ASSIGN_MULTI(324, "Recorder touch assign multi", PssPermissionCategory.RECORDER),
	RECORDER_UPGRADE_FIRMWARE(325, "Recorder upgrade firmware", PssPermissionCategory.RECORDER),
	RECORDER_VIEW_ALL_ASSIGNED(326, "Recorder view all assigned", PssPermissionCategory.RECORDER),
	RECORDER_VIEW_FORGOTTEN(327, "Recorder view forgotten", PssPermissionCategory.RECORDER),
	RECORDER_VIEW_LIVE_ALL(328, "Recorder view live (all)", PssPermissionCategory.RECORDER, PssPermissionAction.VIEW_LIVE, PssPermissionRelationship.ALL),
	RECORDER_VIEW_LIVE_OWNED(329, "Recorder view live (owned)", PssPermissionCategory.RECORDER, PssPermissionAction.VIEW_LIVE, PssPermissionRelationship.OWNED),
	RECORDER_VIEW_LIVE_SUPERVISED(330, "Recorder view live (supervised)", PssPermissionCategory.RECORDER, PssPermissionAction.VIEW_LIVE, PssPermissionRelationship.SUPERVISED),
	RECORDER_VIEW_ON_DASHBOARD_OWN(331, "Recorder view on dashboard (owned)", PssPermissionCategory.RECORDER, PssPermissionAction.VIEW_ON_DASHBOARD, PssPermissionRelationship.OWNED),
	RECORDER_VIEW_ON_DASHBOARD_SUPERVISED(332, "Recorder view on dashboard (supervised)", PssPermissionCategory.RECORDER, PssPermissionAction.VIEW_ON_DASHBOARD, PssPermissionRelationship.SUPERVISED),
	RECORDER_VIEW_OWN(333, "Recorder view (owned)", PssPermissionCategory.RECORDER, PssPermissionAction.VIEW, PssPermissionRelationship.OWNED),
	RECORDER_VIEW_REMOTE(334, "Recorder view remote", PssPermissionCategory.RECORDER),
	RECORDER_VIEW_RTSP_ALL(335, "Recorder view RTSP (all)", PssPermissionCategory.RECORDER, PssPermissionAction.VIEW_RTSP, PssPermissionRelationship.ALL),
	RECORDER_VIEW_RTSP_OWNED(336, "Recorder view RTSP (owned)", PssPermissionCategory.RECORDER, PssPermissionAction.VIEW_RTSP, PssPermissionRelationship.OWNED),
	RECORDER_VIEW_RTSP_SUPERVISED(337, "Recorder view RTSP (supervised)", PssPermissionCategory.RECORDER, PssPermissionAction.VIEW_RTSP, PssPermissionRelationship.SUPERVISED),
	RECORDER_VIEW_SUPERVISED(338, "Recorder view (supervised)", PssPermissionCategory.RECORDER, PssPermissionAction.VIEW, PssPermissionRelationship.SUPERVISED),
	RECORDER_VIEW_UNASSIGNED(339, "Recorder view unassigned", PssPermissionCategory.RECORDER),

	// dock controller
	DOCK_CONTROLLERS_BULK_EDIT(340, "Dock controllers bulk edit", PssPermissionCategory.DOCK_CONTROLLER),
	DOCK_CONTROLLERS_DELETE(341, "Dock controllers delete", PssPermissionCategory.DOCK_CONTROLLER),
	DOCK_CONTROLLERS_MANAGE(342, "Dock controllers manage", PssPermissionCategory.DOCK_CONTROLLER),
	DOCK_CONTROLLERS_VIEW(343, "Dock controllers view", PssPermissionCategory.DOCK_CONTROLLER),
	DOCK_CONTROLLER_CREATE_SAVED_SEARCH(344, "Dock controller create saved search", PssPermissionCategory.DOCK_CONTROLLER),
	DOCK_CONTROLLER_DELETE_SAVED_SEARCH(345, "Dock controller delete saved search", PssPermissionCategory.DOCK_CONTROLLER),
	DOCK_CONTROLLER_EDIT_SAVED_SEARCH(346, "Dock controller edit saved search", PssPermissionCategory.DOCK_CONTROLLER),
	DOCK_CONTROLLER_USE_SAVED_SEARCH(347, "Dock controller use saved search", PssPermissionCategory.DOCK_CONTROLLER),

	// vehicle
	VEHICLE_AUDIT_LOGS_DOWNLOAD(348, "Vehicle audit logs download", PssPermissionCategory.VEHICLE),
	VEHICLE_BULK_EDIT(349, "Vehicle bulk edit", PssPermissionCategory.VEHICLE),
	VEHICLE_CONFIG_DOWNLOAD(350, "Vehicle config download", PssPermissionCategory.VEHICLE),
	VEHICLE_DELETE(351, "Vehicle delete", PssPermissionCategory.VEHICLE),
	VEHICLE_EDIT(352, "Vehicle edit", PssPermissionCategory.VEHICLE),
	VEHICLE_OPERATE(353, "Vehicle operate", PssPermissionCategory.VEHICLE),
	VEHICLE_REQUEST_RATF_ALL(354, "Vehicle request RATF all", PssPermissionCategory.VEHICLE),
	VEHICLE_REQUEST_STATE_CAPTURE(355, "Vehicle request state capture", PssPermissionCategory.VEHICLE),
	VEHICLE_VIEW(356, "Vehicle view", PssPermissionCategory.VEHICLE),
	VEHICLE_VIEW_FORGOTTEN(357, "Vehicle view forgotten", PssPermissionCategory.VEHICLE),
	VEHICLE_VIEW_REMOTE(358, "Vehicle view remote", PssPermissionCategory.VEHICLE),

	// mobile app
	MOBILE_APP_ALLOWED(359, "Mobile app allowed", PssPermissionCategory.MOBILE_APP),
	MOBILE_APP_ALLOW_STREAMING(360, "Mobile app allow streaming", PssPermissionCategory.MOBILE_APP),
	MOBILE_APP_METADATA_VIEW_EDIT(361, "Mobile app metadata view edit", PssPermissionCategory.MOBILE_APP),
	MOBILE_APP_PLAY_VIDEOS(362, "Mobile app play videos", PssPermissionCategory.MOBILE_APP),
	MOBILE_APP_PROVISION_ALL(363, "Mobile app provision (all)", PssPermissionCategory.MOBILE_APP, PssPermissionAction.PROVISION, PssPermissionRelationship.ALL),
	MOBILE_APP_PROVISION_SELF(364, "Mobile app provision self", PssPermissionCategory.MOBILE_APP),
	MOBILE_APP_PROVISION_SUPERVISED(365, "Mobile app provision (supervised)", PssPermissionCategory.MOBILE_APP, PssPermissionAction.PROVISION, PssPermissionRelationship.SUPERVISED),
	MOBILE_APP_SYSTEM_VIEW(366, "Mobile app system view", PssPermissionCategory.MOBILE_APP),
	MOBILE_APP_VIEW_FINDER(367, "Mobile app view finder", PssPermissionCategory.MOBILE_APP),

	// ivr
	IVR_INCAR(368, "IVR incar", PssPermissionCategory.IVR),
	IVR_INCAR_ADMIN(369, "IVR incar admin", PssPermissionCategory.IVR),
	IVR_RECORDING_DELETE(370, "IVR recording delete", PssPermissionCategory.IVR),
	IVR_WIFI_EDIT(371, "IVR Wi-Fi edit", PssPermissionCategory.IVR),

	// tvm
	TVM_MODE(372, "TVM mode", PssPermissionCategory.TVM),
	TVM_WALL_UPDATE(373, "TVM wall update", PssPermissionCategory.TVM),
	TVM_WALL_VIEW(374, "TVM wall view", PssPermissionCategory.TVM),

	// export
	EXPORT_ANON_SHARE_ALL(375, "Export anon share (all)", PssPermissionCategory.EXPORT, PssPermissionAction.ANON_SHARE, PssPermissionRelationship.ALL),
	EXPORT_ANON_SHARE_OWN(376, "Export anon share (owned)", PssPermissionCategory.EXPORT, PssPermissionAction.ANON_SHARE, PssPermissionRelationship.OWNED),
	EXPORT_ANON_SHARE_SUPERVISED(377, "Export anon share (supervised)", PssPermissionCategory.EXPORT, PssPermissionAction.ANON_SHARE, PssPermissionRelationship.SUPERVISED),
	EXPORT_MANAGE_ALL(378, "Export manage (all)", PssPermissionCategory.EXPORT, PssPermissionAction.MANAGE, PssPermissionRelationship.ALL),
	EXPORT_MANAGE_OWN(379, "Export manage (owned)", PssPermissionCategory.EXPORT, PssPermissionAction.MANAGE, PssPermissionRelationship.OWNED),
	EXPORT_MANAGE_SUPERVISED(380, "Export manage (supervised)", PssPermissionCategory.EXPORT, PssPermissionAction.MANAGE, PssPermissionRelationship.SUPERVISED),
	EXPORT_VIEW_AUDIT_LOG_ALL(381, "Export view audit log (all)", PssPermissionCategory.EXPORT, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.ALL),
	EXPORT_VIEW_AUDIT_LOG_OWNED(382, "Export view audit log (owned)", PssPermissionCategory.EXPORT, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.OWNED),
	EXPORT_VIEW_AUDIT_LOG_SUPERVISED(383, "Export view audit log (supervised)", PssPermissionCategory.EXPORT, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.SUPERVISED),

	// asset management
	ASSET_IMPORT(384, "Asset import", PssPermissionCategory.ASSET_MANAGEMENT),
	ASSET_IMPORT_MANAGE_ALL(385, "Asset import manage (all)", PssPermissionCategory.ASSET_MANAGEMENT, PssPermissionAction.MANAGE, PssPermissionRelationship.ALL),
	ASSET_IMPORT_MANAGE_OWN(386, "Asset import manage (owned)", PssPermissionCategory.ASSET_MANAGEMENT, PssPermissionAction.MANAGE, PssPermissionRelationship.OWNED),
	ASSET_IMPORT_MANAGE_SUPERVISED(387, "Asset import manage (supervised)", PssPermissionCategory.ASSET_MANAGEMENT, PssPermissionAction.MANAGE, PssPermissionRelationship.SUPERVISED),

	// reports
	CANCEL_REPORTS(388, "Cancel reports", PssPermissionCategory.REPORTS),
	REPORTS_MANAGE(389, "Reports manage", PssPermissionCategory.REPORTS),
	REPORTS_VIEW(390, "Reports view", PssPermissionCategory.REPORTS),
	SCHEDULED_REPORTS_MANAGE(391, "Scheduled reports manage", PssPermissionCategory.REPORTS),
	SCHEDULED_REPORTS_VIEW(392, "Scheduled reports view", PssPermissionCategory.REPORTS),

	// audit
	AUDIT_VIEW_ALL(393, "Audit view all", PssPermissionCategory.AUDIT),
	DOWNLOAD_PDF_LOG(394, "Download PDF log", PssPermissionCategory.AUDIT),
	DOWNLOAD_SYSTEM_LOG(395, "Download system log", PssPermissionCategory.AUDIT),

	// user
	USER_ADD_NETWORK_ALL(396, "User add network (all)", PssPermissionCategory.USER, PssPermissionAction.ADD_NETWORK, PssPermissionRelationship.ALL),
	USER_ADD_NETWORK_SUPERVISED(397, "User add network (supervised)", PssPermissionCategory.USER, PssPermissionAction.ADD_NETWORK, PssPermissionRelationship.SUPERVISED),
	USER_ASSIGN_HIGHER_PRIVILEGE_ROLES(398, "User assign higher privilege roles", PssPermissionCategory.USER),
	USER_ASSIGN_SAME_TIER_ROLES(399, "User assign same tier roles", PssPermissionCategory.USER),
	USER_CHANGE_DISPLAY_NAME(400, "User change display name", PssPermissionCategory.USER),
	USER_CHANGE_PASSWORD_ALL(401, "User change password (all)", PssPermissionCategory.USER, PssPermissionAction.CHANGE_PASSWORD, PssPermissionRelationship.ALL),
	USER_CHANGE_PASSWORD_SUPERVISED(402, "User change password (supervised)", PssPermissionCategory.USER, PssPermissionAction.CHANGE_PASSWORD, PssPermissionRelationship.SUPERVISED),
	USER_CHANGE_TOUCH_ASSIGN_ALL(403, "User change touch assign (all)", PssPermissionCategory.USER, PssPermissionAction.CHANGE_TOUCH_ASSIGN, PssPermissionRelationship.ALL),
	USER_CHANGE_TOUCH_ASSIGN_SUPERVISED(404, "User change touch assign (supervised)", PssPermissionCategory.USER, PssPermissionAction.CHANGE_TOUCH_ASSIGN, PssPermissionRelationship.SUPERVISED),
	USER_CLEAR_DEVICE_AFFINITY_ALL(405, "User clear device affinity all", PssPermissionCategory.USER),
	USER_CREATE(406, "User create", PssPermissionCategory.USER),
	USER_DEFINED_FIELDS_CONFIG_EDIT(407, "User defined fields config edit", PssPermissionCategory.USER),
	USER_DEFINED_FIELDS_CONFIG_VIEW(408, "User defined fields config view", PssPermissionCategory.USER),
	USER_DELETE_ALL(409, "User delete (all)", PssPermissionCategory.USER, PssPermissionAction.DELETE, PssPermissionRelationship.ALL),
	USER_DELETE_SUPERVISED(410, "User delete (supervised)", PssPermissionCategory.USER, PssPermissionAction.DELETE, PssPermissionRelationship.SUPERVISED),
	USER_DISABLE_ALL(411, "User disable (all)", PssPermissionCategory.USER, PssPermissionAction.DISABLE, PssPermissionRelationship.ALL),
	USER_DISABLE_SUPERVISED(412, "User disable (supervised)", PssPermissionCategory.USER, PssPermissionAction.DISABLE, PssPermissionRelationship.SUPERVISED),
	USER_EDIT_2FA_ANY(413, "User edit 2FA (all)", PssPermissionCategory.USER, PssPermissionAction.EDIT_2FA, PssPermissionRelationship.ALL),
	USER_EDIT_2FA_SUPERVISED(414, "User edit 2FA (supervised)", PssPermissionCategory.USER, PssPermissionAction.EDIT_2FA, PssPermissionRelationship.SUPERVISED),
	USER_EDIT_AUTHENTICATION_ID_ALL(415, "User edit authentication ID (all)", PssPermissionCategory.USER, PssPermissionAction.EDIT_AUTHENTICATION_ID, PssPermissionRelationship.ALL),
	USER_EDIT_AUTHENTICATION_ID_SUPERVISED(416, "User edit authentication ID (supervised)", PssPermissionCategory.USER, PssPermissionAction.EDIT_AUTHENTICATION_ID, PssPermissionRelationship.SUPERVISED),
	USER_EDIT_DISPLAY_NAME_ALL(417, "User edit display name (all)", PssPermissionCategory.USER, PssPermissionAction.EDIT_DISPLAY_NAME, PssPermissionRelationship.ALL),
	USER_EDIT_DISPLAY_NAME_SUPERVISED(418, "User edit display name (supervised)", PssPermissionCategory.USER, PssPermissionAction.EDIT_DISPLAY_NAME, PssPermissionRelationship.SUPERVISED),
	USER_EDIT_EMAIL_ALL(419, "User edit email (all)", PssPermissionCategory.USER, PssPermissionAction.EDIT_EMAIL, PssPermissionRelationship.ALL),
	USER_EDIT_EMAIL_SUPERVISED(420, "User edit email (supervised)", PssPermissionCategory.USER, PssPermissionAction.EDIT_EMAIL, PssPermissionRelationship.SUPERVISED),
	USER_EDIT_EXTERNAL_APP_CONFIG_ALL(421, "User edit external app config (all)", PssPermissionCategory.USER, PssPermissionAction.EDIT_EXTERNAL_APP_CONFIG, PssPermissionRelationship.ALL),
	USER_EDIT_EXTERNAL_APP_CONFIG_SUPERVISED(422, "User edit external app config (supervised)", PssPermissionCategory.USER, PssPermissionAction.EDIT_EXTERNAL_APP_CONFIG, PssPermissionRelationship.SUPERVISED),
	USER_EDIT_GROUPS_ALL(423, "User edit groups (all)", PssPermissionCategory.USER, PssPermissionAction.EDIT_GROUPS, PssPermissionRelationship.ALL),
	USER_EDIT_GROUPS_SUPERVISED(424, "User edit groups (supervised)", PssPermissionCategory.USER, PssPermissionAction.EDIT_GROUPS, PssPermissionRelationship.SUPERVISED),
	USER_EDIT_HIGHER_TIER(425, "User edit higher tier", PssPermissionCategory.USER),
	USER_EDIT_MOBILE_ALL(426, "User edit mobile (all)", PssPermissionCategory.USER, PssPermissionAction.EDIT_MOBILE, PssPermissionRelationship.ALL),
	USER_EDIT_MOBILE_SUPERVISED(427, "User edit mobile (supervised)", PssPermissionCategory.USER, PssPermissionAction.EDIT_MOBILE, PssPermissionRelationship.SUPERVISED),
	USER_EDIT_NETWORK_ALL(428, "User edit network (all)", PssPermissionCategory.USER, PssPermissionAction.EDIT_NETWORK, PssPermissionRelationship.ALL),
	USER_EDIT_NETWORK_SUPERVISED(429, "User edit network (supervised)", PssPermissionCategory.USER, PssPermissionAction.EDIT_NETWORK, PssPermissionRelationship.SUPERVISED),
	USER_EDIT_ROLES_ALL(430, "User edit roles (all)", PssPermissionCategory.USER, PssPermissionAction.EDIT_ROLES, PssPermissionRelationship.ALL),
	USER_EDIT_ROLES_SUPERVISED(431, "User edit roles (supervised)", PssPermissionCategory.USER, PssPermissionAction.EDIT_ROLES, PssPermissionRelationship.SUPERVISED),
	USER_EDIT_SAME_TIER(432, "User edit same tier", PssPermissionCategory.USER),
	USER_EDIT_SHARING_ALL(433, "User edit sharing (all)", PssPermissionCategory.USER, PssPermissionAction.EDIT_SHARING, PssPermissionRelationship.ALL),
	USER_EDIT_SHARING_SUPERVISED(434, "User edit sharing (supervised)", PssPermissionCategory.USER, PssPermissionAction.EDIT_SHARING, PssPermissionRelationship.SUPERVISED),
	USER_EDIT_USER_PROPERTY_ALL(435, "User edit user property (all)", PssPermissionCategory.USER, PssPermissionAction.EDIT_USER_PROPERTY, PssPermissionRelationship.ALL),
	USER_EDIT_USER_PROPERTY_SUPERVISED(436, "User edit user property (supervised)", PssPermissionCategory.USER, PssPermissionAction.EDIT_USER_PROPERTY, PssPermissionRelationship.SUPERVISED),
	USER_ENABLE_ALL(437, "User enable (all)", PssPermissionCategory.USER, PssPermissionAction.ENABLE, PssPermissionRelationship.ALL),
	USER_ENABLE_SUPERVISED(438, "User enable (supervised)", PssPermissionCategory.USER, PssPermissionAction.ENABLE, PssPermissionRelationship.SUPERVISED),
	USER_ENFORCE_PASSWORD_CHANGE_ALL(439, "User enforce password change (all)", PssPermissionCategory.USER, PssPermissionAction.ENFORCE_PASSWORD_CHANGE, PssPermissionRelationship.ALL),
	USER_ENFORCE_PASSWORD_CHANGE_SUPERVISED(440, "User enforce password change (supervised)", PssPermissionCategory.USER, PssPermissionAction.ENFORCE_PASSWORD_CHANGE, PssPermissionRelationship.SUPERVISED),
	USER_REASSIGN(441, "User reassign", PssPermissionCategory.USER),
	USER_REMOVE_BLUETOOTH_PAIRING_ALL(442, "User remove bluetooth pairing all", PssPermissionCategory.USER),
	USER_REMOVE_NETWORK_ALL(443, "User remove network (all)", PssPermissionCategory.USER, PssPermissionAction.REMOVE_NETWORK, PssPermissionRelationship.ALL),
	USER_REMOVE_NETWORK_SUPERVISED(444, "User remove network (supervised)", PssPermissionCategory.USER, PssPermissionAction.REMOVE_NETWORK, PssPermissionRelationship.SUPERVISED),
	USER_SEARCH_ANALYTICS_TRACKING_ID(445, "User search analytics tracking ID", PssPermissionCategory.USER),
	USER_SET_PASSWORD_FOR_NEW(446, "User set password for new", PssPermissionCategory.USER),
	USER_TEST_EMAIL_NOTIFICATION_ALL(447, "User test email notification (all)", PssPermissionCategory.USER, PssPermissionAction.TEST_EMAIL_NOTIFICATION, PssPermissionRelationship.ALL),
	USER_TEST_EMAIL_NOTIFICATION_SUPERVISED(448, "User test email notification (supervised)", PssPermissionCategory.USER, PssPermissionAction.TEST_EMAIL_NOTIFICATION, PssPermissionRelationship.SUPERVISED),
	USER_TEST_MOBILE_NOTIFICATION_ALL(449, "User test mobile notification (all)", PssPermissionCategory.USER, PssPermissionAction.TEST_MOBILE_NOTIFICATION, PssPermissionRelationship.ALL),
	USER_TEST_MOBILE_NOTIFICATION_SUPERVISED(450, "User test mobile notification (supervised)", PssPermissionCategory.USER, PssPermissionAction.TEST_MOBILE_NOTIFICATION, PssPermissionRelationship.SUPERVISED),
	USER_UNENFORCE_PASSWORD_CHANGE_ALL(451, "User unenforce password change (all)", PssPermissionCategory.USER, PssPermissionAction.UNENFORCE_PASSWORD_CHANGE, PssPermissionRelationship.ALL),
	USER_UNENFORCE_PASSWORD_CHANGE_SUPERVISED(452, "User unenforce password change (supervised)", PssPermissionCategory.USER, PssPermissionAction.UNENFORCE_PASSWORD_CHANGE, PssPermissionRelationship.SUPERVISED),
	USER_VIEW_ALL(453, "User view (all)", PssPermissionCategory.USER, PssPermissionAction.VIEW, PssPermissionRelationship.ALL),
	USER_VIEW_BLUETOOTH_PAIRING_ALL(454, "User view bluetooth pairing all", PssPermissionCategory.USER),
	USER_VIEW_DEVICE_AFFINITY_ALL(455, "User view device affinity all", PssPermissionCategory.USER),
	USER_VIEW_PERM_REPORT_ALL(456, "User view perm report (all)", PssPermissionCategory.USER, PssPermissionAction.VIEW_PERM_REPORT, PssPermissionRelationship.ALL),
	USER_VIEW_PERM_REPORT_SUPERVISED(457, "User view perm report (supervised)", PssPermissionCategory.USER, PssPermissionAction.VIEW_PERM_REPORT, PssPermissionRelationship.SUPERVISED),
	USER_VIEW_SUPERVISED(458, "User view (supervised)", PssPermissionCategory.USER, PssPermissionAction.VIEW, PssPermissionRelationship.SUPERVISED),

	// user group
	USERS_GROUPS_EXPORT(459, "Users groups export", PssPermissionCategory.USER_GROUP),
	USERS_GROUPS_IMPORT(460, "Users groups import", PssPermissionCategory.USER_GROUP),
	USER_GROUP_ADD_NETWORK_ALL(461, "User group add network (all)", PssPermissionCategory.USER_GROUP, PssPermissionAction.ADD_NETWORK, PssPermissionRelationship.ALL),
	USER_GROUP_ADD_NETWORK_SUPERVISED(462, "User group add network (supervised)", PssPermissionCategory.USER_GROUP, PssPermissionAction.ADD_NETWORK, PssPermissionRelationship.SUPERVISED),
	USER_GROUP_CREATE(463, "User group create", PssPermissionCategory.USER_GROUP),
	USER_GROUP_DELETE_ALL(464, "User group delete (all)", PssPermissionCategory.USER_GROUP, PssPermissionAction.DELETE, PssPermissionRelationship.ALL),
	USER_GROUP_DELETE_SUPERVISED(465, "User group delete (supervised)", PssPermissionCategory.USER_GROUP, PssPermissionAction.DELETE, PssPermissionRelationship.SUPERVISED),
	USER_GROUP_EDIT_DISPLAY_NAME_ALL(466, "User group edit display name (all)", PssPermissionCategory.USER_GROUP, PssPermissionAction.EDIT_DISPLAY_NAME, PssPermissionRelationship.ALL),
	USER_GROUP_EDIT_DISPLAY_NAME_SUPERVISED(467, "User group edit display name (supervised)", PssPermissionCategory.USER_GROUP, PssPermissionAction.EDIT_DISPLAY_NAME, PssPermissionRelationship.SUPERVISED),
	USER_GROUP_EDIT_GROUPS_ALL(468, "User group edit groups (all)", PssPermissionCategory.USER_GROUP, PssPermissionAction.EDIT_GROUPS, PssPermissionRelationship.ALL),
	USER_GROUP_EDIT_GROUPS_SUPERVISED(469, "User group edit groups (supervised)", PssPermissionCategory.USER_GROUP, PssPermissionAction.EDIT_GROUPS, PssPermissionRelationship.SUPERVISED),
	USER_GROUP_EDIT_NETWORK_ALL(470, "User group edit network (all)", PssPermissionCategory.USER_GROUP, PssPermissionAction.EDIT_NETWORK, PssPermissionRelationship.ALL),
	USER_GROUP_EDIT_NETWORK_SUPERVISED(471, "User group edit network (supervised)", PssPermissionCategory.USER_GROUP, PssPermissionAction.EDIT_NETWORK, PssPermissionRelationship.SUPERVISED),
	USER_GROUP_EDIT_ROLES_ALL(472, "User group edit roles (all)", PssPermissionCategory.USER_GROUP, PssPermissionAction.EDIT_ROLES, PssPermissionRelationship.ALL),
	USER_GROUP_EDIT_ROLES_SUPERVISED(473, "User group edit roles (supervised)", PssPermissionCategory.USER_GROUP, PssPermissionAction.EDIT_ROLES, PssPermissionRelationship.SUPERVISED),
	USER_GROUP_EDIT_SHARING_ALL(474, "User group edit sharing (all)", PssPermissionCategory.USER_GROUP, PssPermissionAction.EDIT_SHARING, PssPermissionRelationship.ALL),
	USER_GROUP_EDIT_SHARING_SUPERVISED(475, "User group edit sharing (supervised)", PssPermissionCategory.USER_GROUP, PssPermissionAction.EDIT_SHARING, PssPermissionRelationship.SUPERVISED),
	USER_GROUP_REMOVE_NETWORK_ALL(476, "User group remove network (all)", PssPermissionCategory.USER_GROUP, PssPermissionAction.REMOVE_NETWORK, PssPermissionRelationship.ALL),
	USER_GROUP_REMOVE_NETWORK_SUPERVISED(477, "User group remove network (supervised)", PssPermissionCategory.USER_GROUP, PssPermissionAction.REMOVE_NETWORK, PssPermissionRelationship.SUPERVISED),
	USER_GROUP_VIEW_ALL(478, "User group view (all)", PssPermissionCategory.USER_GROUP, PssPermissionAction.VIEW, PssPermissionRelationship.ALL),
	USER_GROUP_VIEW_PERM_REPORT_ALL(479, "User group view perm report (all)", PssPermissionCategory.USER_GROUP, PssPermissionAction.VIEW_PERM_REPORT, PssPermissionRelationship.ALL),
	USER_GROUP_VIEW_PERM_REPORT_SUPERVISED(480, "User group view perm report (supervised)", PssPermissionCategory.USER_GROUP, PssPermissionAction.VIEW_PERM_REPORT, PssPermissionRelationship.SUPERVISED),
	USER_GROUP_VIEW_SUPERVISED(481, "User group view (supervised)", PssPermissionCategory.USER_GROUP, PssPermissionAction.VIEW, PssPermissionRelationship.SUPERVISED),

	// recording review
	COMPLIANCE_ADMIN(482, "Compliance admin", PssPermissionCategory.RECORDING_REVIEW),
	COMPLIANCE_ADMIN_ANY(483, "Compliance admin (all)", PssPermissionCategory.RECORDING_REVIEW, PssPermissionAction.ADMIN, PssPermissionRelationship.ALL),
	COMPLIANCE_ADMIN_SUPERVISED(484, "Compliance admin (supervised)", PssPermissionCategory.RECORDING_REVIEW, PssPermissionAction.ADMIN, PssPermissionRelationship.SUPERVISED),
	RANDOM_REVIEW(485, "Random review", PssPermissionCategory.RECORDING_REVIEW),
	RECORDING_REVIEW_GOALS_EDIT(486, "Recording review goals edit", PssPermissionCategory.RECORDING_REVIEW),
	RECORDING_REVIEW_GOALS_VIEW(487, "Recording review goals view", PssPermissionCategory.RECORDING_REVIEW),

	// sites
	VDS_SITE_ACCESS(488, "VDS site access", PssPermissionCategory.SITES),
	VDS_SITE_EDIT_NETWORK_CONFIG(489, "VDS site edit network config", PssPermissionCategory.SITES),
	VDS_SITE_GENERATE_NETWORK_CONFIG(490, "VDS site generate network config", PssPermissionCategory.SITES),
	VDS_SITE_LIST(491, "VDS site list", PssPermissionCategory.SITES),

	// dashboard notification
	DASHBOARD_NOTIFICATION_APPLICATION_WARNING(492, "Dashboard notification application warning", PssPermissionCategory.DASHBOARD_NOTIFICATION),
	DASHBOARD_NOTIFICATION_COMPLETED_EXPORTS(493, "Dashboard notification completed exports", PssPermissionCategory.DASHBOARD_NOTIFICATION),
	DASHBOARD_NOTIFICATION_COMPLETED_IMPORTS(494, "Dashboard notification completed imports", PssPermissionCategory.DASHBOARD_NOTIFICATION),
	DASHBOARD_NOTIFICATION_ESCALATIONS(495, "Dashboard notification escalations", PssPermissionCategory.DASHBOARD_NOTIFICATION),
	DASHBOARD_NOTIFICATION_INCIDENT_OWNERSHIP(496, "Dashboard notification incident ownership", PssPermissionCategory.DASHBOARD_NOTIFICATION),
	DASHBOARD_NOTIFICATION_INCIDENT_SHARE(497, "Dashboard notification incident share", PssPermissionCategory.DASHBOARD_NOTIFICATION),
	DASHBOARD_NOTIFICATION_LICENCE_BREACH(498, "Dashboard notification licence breach", PssPermissionCategory.DASHBOARD_NOTIFICATION),
	DASHBOARD_NOTIFICATION_LICENCE_WARNING(499, "Dashboard notification licence warning", PssPermissionCategory.DASHBOARD_NOTIFICATION),
	DASHBOARD_NOTIFICATION_RECORDING_REVIEW(500, "Dashboard notification recording review", PssPermissionCategory.DASHBOARD_NOTIFICATION),
	DASHBOARD_NOTIFICATION_VIDEO_DOWNLOADED(501, "Dashboard notification video downloaded", PssPermissionCategory.DASHBOARD_NOTIFICATION),
	DASHBOARD_NOTIFICATION_VIDEO_OWNERSHIP(502, "Dashboard notification video ownership", PssPermissionCategory.DASHBOARD_NOTIFICATION),
	DASHBOARD_NOTIFICATION_VIDEO_SHARE(503, "Dashboard notification video share", PssPermissionCategory.DASHBOARD_NOTIFICATION),

	// notification receive
	NOTIFICATION_FILESPACE_THRESHOLD(504, "Notification filespace threshold", PssPermissionCategory.NOTIFICATION_RECEIVE),
	NOTIFICATION_RECEIVE_DEVICE_RETURN_REMINDERS(505, "Notification receive device return reminders", PssPermissionCategory.NOTIFICATION_RECEIVE),
	NOTIFICATION_RECEIVE_ESCALATION_ME(506, "Notification receive escalation me", PssPermissionCategory.NOTIFICATION_RECEIVE),
	NOTIFICATION_RECEIVE_ESCALATION_SUPERVISED(507, "Notification receive escalation supervised", PssPermissionCategory.NOTIFICATION_RECEIVE),
	NOTIFICATION_RECEIVE_LOGIN_ANY(508, "Notification receive login any", PssPermissionCategory.NOTIFICATION_RECEIVE),
	NOTIFICATION_RECEIVE_STREAM_ME(509, "Notification receive stream me", PssPermissionCategory.NOTIFICATION_RECEIVE),
	NOTIFICATION_RECEIVE_STREAM_SUPERVISED(510, "Notification receive stream supervised", PssPermissionCategory.NOTIFICATION_RECEIVE),

	// settings
	ACCESSKEY_EDIT(511, "Accesskey edit", PssPermissionCategory.SETTINGS),
	ACCESSKEY_EXPORT(512, "Accesskey export", PssPermissionCategory.SETTINGS),
	ACCESSKEY_VIEW(513, "Accesskey view", PssPermissionCategory.SETTINGS),
	ACCOUNT_WIFI_NETWORKS_EDIT(514, "Account Wi-Fi networks edit", PssPermissionCategory.SETTINGS),
	ACCOUNT_WIFI_NETWORKS_VIEW(515, "Account Wi-Fi networks view", PssPermissionCategory.SETTINGS),
	ADVANCED_SETTINGS_FILE_EDIT(516, "Advanced settings file edit", PssPermissionCategory.SETTINGS),
	ADVANCED_SETTINGS_FILE_VIEW(517, "Advanced settings file view", PssPermissionCategory.SETTINGS),
	AI_REDACTION_SETTINGS_EDIT(518, "AI redaction settings edit", PssPermissionCategory.SETTINGS),
	AI_REDACTION_SETTINGS_VIEW(519, "AI redaction settings view", PssPermissionCategory.SETTINGS),
	ANTIVIRUS_POLICY_EDIT(520, "Antivirus policy edit", PssPermissionCategory.SETTINGS),
	ANTIVIRUS_POLICY_VIEW(521, "Antivirus policy view", PssPermissionCategory.SETTINGS),
	API_KEY_BEARER_SETTINGS_EDIT(522, "API key bearer settings edit", PssPermissionCategory.SETTINGS),
	API_KEY_BEARER_SETTINGS_VIEW(523, "API key bearer settings view", PssPermissionCategory.SETTINGS),
	API_KEY_MANAGEMENT_EDIT(524, "API key management edit", PssPermissionCategory.SETTINGS),
	API_KEY_MANAGEMENT_VIEW(525, "API key management view", PssPermissionCategory.SETTINGS),
	APN_EDIT(526, "APN edit", PssPermissionCategory.SETTINGS),
	APN_VIEW(527, "APN view", PssPermissionCategory.SETTINGS),
	ASSISTED_TRANSCRIPTION_SETTINGS_EDIT(528, "Assisted transcription settings edit", PssPermissionCategory.SETTINGS),
	ASSISTED_TRANSCRIPTION_SETTINGS_VIEW(529, "Assisted transcription settings view", PssPermissionCategory.SETTINGS),
	AUDIT_LOG_LANGUAGE_EDIT(530, "Audit log language edit", PssPermissionCategory.SETTINGS),
	AUDIT_LOG_LANGUAGE_VIEW(531, "Audit log language view", PssPermissionCategory.SETTINGS),
	AUTHENTICATION_SETTINGS_VIEW(532, "Authentication settings view", PssPermissionCategory.SETTINGS),
	AUTO_FETCH_SETTINGS_EDIT(533, "Auto fetch settings edit", PssPermissionCategory.SETTINGS),
	AUTO_FETCH_SETTINGS_VIEW(534, "Auto fetch settings view", PssPermissionCategory.SETTINGS),
	AUTO_INCIDENT_CREATION_SETTINGS_EDIT(535, "Auto incident creation settings edit", PssPermissionCategory.SETTINGS),
	AUTO_INCIDENT_CREATION_SETTINGS_VIEW(536, "Auto incident creation settings view", PssPermissionCategory.SETTINGS),
	BACKUPS_SETTINGS_EDIT(537, "Backups settings edit", PssPermissionCategory.SETTINGS),
	BACKUPS_SETTINGS_INITIATE(538, "Backups settings initiate", PssPermissionCategory.SETTINGS),
	BACKUPS_SETTINGS_VIEW(539, "Backups settings view", PssPermissionCategory.SETTINGS),
	BANDWIDTH_RULES_EDIT(540, "Bandwidth rules edit", PssPermissionCategory.SETTINGS),
	BANDWIDTH_RULES_VIEW(541, "Bandwidth rules view", PssPermissionCategory.SETTINGS),
	BEACON_GROUPS_EDIT(542, "Beacon groups edit", PssPermissionCategory.SETTINGS),
	BEACON_GROUPS_VIEW(543, "Beacon groups view", PssPermissionCategory.SETTINGS),
	BOUNDARY_SERVICE_SETTINGS_EDIT(544, "Boundary service settings edit", PssPermissionCategory.SETTINGS),
	BOUNDARY_SERVICE_SETTINGS_VIEW(545, "Boundary service settings view", PssPermissionCategory.SETTINGS),
	CC_CONFIG_SETTINGS_VIEW(546, "CC config settings view", PssPermissionCategory.SETTINGS),
	CLEARANCE_SETTINGS_EDIT(547, "Clearance settings edit", PssPermissionCategory.SETTINGS),
	CLEARANCE_SETTINGS_VIEW(548, "Clearance settings view", PssPermissionCategory.SETTINGS),
	CLIENT_TRUST_ANCHOR_EDIT(549, "Client trust anchor edit", PssPermissionCategory.SETTINGS),
	CLIENT_TRUST_ANCHOR_VIEW(550, "Client trust anchor view", PssPermissionCategory.SETTINGS),
	COMPANION_APP_SETTINGS_EDIT(551, "Companion app settings edit", PssPermissionCategory.SETTINGS),
	COMPANION_APP_SETTINGS_VIEW(552, "Companion app settings view", PssPermissionCategory.SETTINGS),
	CONFIGURATION_REPLICATION_SETTINGS_EDIT(553, "Configuration replication settings edit", PssPermissionCategory.SETTINGS),
	CONFIGURATION_REPLICATION_SETTINGS_VIEW(554, "Configuration replication settings view", PssPermissionCategory.SETTINGS),
	CRYPTOGRAPHY_SETTINGS_EDIT(555, "Cryptography settings edit", PssPermissionCategory.SETTINGS),
	CRYPTOGRAPHY_SETTINGS_VIEW(556, "Cryptography settings view", PssPermissionCategory.SETTINGS),
	DELETION_POLICY_EDIT(557, "Deletion policy edit", PssPermissionCategory.SETTINGS),
	DELETION_POLICY_VIEW(558, "Deletion policy view", PssPermissionCategory.SETTINGS),
	DEVICE_FIRMWARE_SETTINGS_EDIT(559, "Device firmware settings edit", PssPermissionCategory.SETTINGS),
	DEVICE_FIRMWARE_SETTINGS_VIEW(560, "Device firmware settings view", PssPermissionCategory.SETTINGS),
	DEVICE_GROUPS_EDIT(561, "Device groups edit", PssPermissionCategory.SETTINGS),
	DEVICE_GROUPS_VIEW(562, "Device groups view", PssPermissionCategory.SETTINGS),
	DEVICE_IMAGES_EDIT(563, "Device images edit", PssPermissionCategory.SETTINGS),
	DEVICE_IMAGES_VIEW(564, "Device images view", PssPermissionCategory.SETTINGS),
	DEVICE_PROFILES_EDIT(565, "Device profiles edit", PssPermissionCategory.SETTINGS),
	DEVICE_PROFILES_VIEW(566, "Device profiles view", PssPermissionCategory.SETTINGS),
	DEVICE_PROFILE_EXPORT(567, "Device profile export", PssPermissionCategory.SETTINGS),
	DEVICE_PROFILE_IMPORT(568, "Device profile import", PssPermissionCategory.SETTINGS),
	DEVICE_SETTINGS_EDIT(569, "Device settings edit", PssPermissionCategory.SETTINGS),
	DEVICE_SETTINGS_VIEW(570, "Device settings view", PssPermissionCategory.SETTINGS),
	DEVICE_TIMECODE_TRACK_EDIT(571, "Device timecode track edit", PssPermissionCategory.SETTINGS),
	DEVICE_TIMECODE_TRACK_VIEW(572, "Device timecode track view", PssPermissionCategory.SETTINGS),
	DOCK_CONTROLLER_BAS_SETTINGS_EDIT(573, "Dock controller BAS settings edit", PssPermissionCategory.SETTINGS),
	DOCK_CONTROLLER_IMAGES_EDIT(574, "Dock controller images edit", PssPermissionCategory.SETTINGS),
	DOCK_CONTROLLER_IMAGES_VIEW(575, "Dock controller images view", PssPermissionCategory.SETTINGS),
	DOCK_CONTROLLER_SETTINGS_EDIT(576, "Dock controller settings edit", PssPermissionCategory.SETTINGS),
	DOCK_CONTROLLER_SETTINGS_VIEW(577, "Dock controller settings view", PssPermissionCategory.SETTINGS),
	EDGE_CONTROLLER_IMAGES_EDIT(578, "Edge controller images edit", PssPermissionCategory.SETTINGS),
	EDGE_CONTROLLER_IMAGES_VIEW(579, "Edge controller images view", PssPermissionCategory.SETTINGS),
	EDIT_RATF_SETTINGS(580, "Edit RATF settings", PssPermissionCategory.SETTINGS),
	EMAIL_PROPERTIES_EDIT(581, "Email properties edit", PssPermissionCategory.SETTINGS),
	EMAIL_PROPERTIES_VIEW(582, "Email properties view", PssPermissionCategory.SETTINGS),
	EXTERNAL_NOTIFICATIONS_EDIT(583, "External notifications edit", PssPermissionCategory.SETTINGS),
	EXTERNAL_NOTIFICATIONS_VIEW(584, "External notifications view", PssPermissionCategory.SETTINGS),
	FILESPACE_EXPORT_KEY(585, "Filespace export key", PssPermissionCategory.SETTINGS),
	FILE_EXPORTS_SETTINGS_EDIT(586, "File exports settings edit", PssPermissionCategory.SETTINGS),
	FILE_EXPORTS_SETTINGS_VIEW(587, "File exports settings view", PssPermissionCategory.SETTINGS),
	FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES_EDIT(588, "Footage signing certificate authorities edit", PssPermissionCategory.SETTINGS),
	FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES_VIEW(589, "Footage signing certificate authorities view", PssPermissionCategory.SETTINGS),
	GRID_CONFIG_EDIT(590, "Grid config edit", PssPermissionCategory.SETTINGS),
	GRID_CONFIG_VIEW(591, "Grid config view", PssPermissionCategory.SETTINGS),
	IMAGE_ANALYSIS_SETTINGS_EDIT(592, "Image analysis settings edit", PssPermissionCategory.SETTINGS),
	IMAGE_ANALYSIS_SETTINGS_VIEW(593, "Image analysis settings view", PssPermissionCategory.SETTINGS),
	IMPORT_EXPORT_CONFIG_EDIT(594, "Import export config edit", PssPermissionCategory.SETTINGS),
	IMPORT_EXPORT_CONFIG_EXPORT(595, "Import export config export", PssPermissionCategory.SETTINGS),
	IMPORT_EXPORT_CONFIG_IMPORT(596, "Import export config import", PssPermissionCategory.SETTINGS),
	IMPORT_EXPORT_CONFIG_VIEW(597, "Import export config view", PssPermissionCategory.SETTINGS),
	IMPORT_PROFILE_EDIT(598, "Import profile edit", PssPermissionCategory.SETTINGS),
	IMPORT_PROFILE_EXPORT(599, "Import profile export", PssPermissionCategory.SETTINGS),
	IMPORT_PROFILE_IMPORT(600, "Import profile import", PssPermissionCategory.SETTINGS),
	IMPORT_PROFILE_VIEW(601, "Import profile view", PssPermissionCategory.SETTINGS),
	INCIDENT_EXPORTS_SETTINGS_EDIT(602, "Incident exports settings edit", PssPermissionCategory.SETTINGS),
	INCIDENT_EXPORTS_SETTINGS_VIEW(603, "Incident exports settings view", PssPermissionCategory.SETTINGS),
	INCIDENT_UI_SETTINGS_EDIT(604, "Incident UI settings edit", PssPermissionCategory.SETTINGS),
	INCIDENT_UI_SETTINGS_VIEW(605, "Incident UI settings view", PssPermissionCategory.SETTINGS),
	IVR_SETTINGS_EDIT(606, "IVR settings edit", PssPermissionCategory.SETTINGS),
	IVR_SETTINGS_VIEW(607, "IVR settings view", PssPermissionCategory.SETTINGS),
	LANGUAGE_EDIT(608, "Language edit", PssPermissionCategory.SETTINGS),
	LANGUAGE_VIEW(609, "Language view", PssPermissionCategory.SETTINGS),
	LICENCES_EDIT(610, "Licences edit", PssPermissionCategory.SETTINGS),
	LICENCES_VIEW(611, "Licences view", PssPermissionCategory.SETTINGS),
	LOGIN_MODE_EDIT(612, "Login mode edit", PssPermissionCategory.SETTINGS),
	LOGIN_SETTINGS_EDIT(613, "Login settings edit", PssPermissionCategory.SETTINGS),
	LOGIN_SETTINGS_VIEW(614, "Login settings view", PssPermissionCategory.SETTINGS),
	MANAGE_CCE_EXPORT_VIEW(615, "Manage CCE export view", PssPermissionCategory.SETTINGS),
	MAPS_SETTINGS_EDIT(616, "Maps settings edit", PssPermissionCategory.SETTINGS),
	MAPS_SETTINGS_VIEW(617, "Maps settings view", PssPermissionCategory.SETTINGS),
	MESSAGES_SETTINGS_EDIT(618, "Messages settings edit", PssPermissionCategory.SETTINGS),
	MESSAGES_SETTINGS_VIEW(619, "Messages settings view", PssPermissionCategory.SETTINGS),
	MOBILE_APP_SETTINGS_EDIT(620, "Mobile app settings edit", PssPermissionCategory.SETTINGS),
	MOBILE_APP_SETTINGS_VIEW(621, "Mobile app settings view", PssPermissionCategory.SETTINGS),
	MSI_PORTAL_SETTINGS_EDIT(622, "MSI portal settings edit", PssPermissionCategory.SETTINGS),
	OIDC_ADMIN_EDIT(623, "OIDC admin edit", PssPermissionCategory.SETTINGS),
	OIDC_ADMIN_VIEW(624, "OIDC admin view", PssPermissionCategory.SETTINGS),
	PASSWORD_COMPLEXITY_EDIT(625, "Password complexity edit", PssPermissionCategory.SETTINGS),
	PASSWORD_COMPLEXITY_VIEW(626, "Password complexity view", PssPermissionCategory.SETTINGS),
	PENDO_ANALYTICS_ACCEPT_AGREEMENT(627, "Pendo analytics accept agreement", PssPermissionCategory.SETTINGS),
	PENDO_ANALYTICS_SETTINGS_EDIT(628, "Pendo analytics settings edit", PssPermissionCategory.SETTINGS),
	PENDO_ANALYTICS_SETTINGS_VIEW(629, "Pendo analytics settings view", PssPermissionCategory.SETTINGS),
	PLAYBACK_POLICY_SETTINGS_EDIT(630, "Playback policy settings edit", PssPermissionCategory.SETTINGS),
	PLAYBACK_POLICY_SETTINGS_VIEW(631, "Playback policy settings view", PssPermissionCategory.SETTINGS),
	RECORDING_REVIEW_SETTINGS_EDIT(632, "Recording review settings edit", PssPermissionCategory.SETTINGS),
	RECORDING_REVIEW_SETTINGS_VIEW(633, "Recording review settings view", PssPermissionCategory.SETTINGS),
	REPORTS_SETTINGS_EDIT(634, "Reports settings edit", PssPermissionCategory.SETTINGS),
	REPORTS_SETTINGS_VIEW(635, "Reports settings view", PssPermissionCategory.SETTINGS),
	RFID_SETTINGS_VIEW(636, "RFID settings view", PssPermissionCategory.SETTINGS),
	ROLES_EDIT(637, "Roles edit", PssPermissionCategory.SETTINGS),
	ROLES_VIEW(638, "Roles view", PssPermissionCategory.SETTINGS),
	SELF_SERVICE_SETTINGS_EDIT(639, "Self service settings edit", PssPermissionCategory.SETTINGS),
	SELF_SERVICE_SETTINGS_EXPORT(640, "Self service settings export", PssPermissionCategory.SETTINGS),
	SELF_SERVICE_SETTINGS_IMPORT(641, "Self service settings import", PssPermissionCategory.SETTINGS),
	SELF_SERVICE_SETTINGS_VIEW(642, "Self service settings view", PssPermissionCategory.SETTINGS),
	SERVER_TRUST_ANCHOR_EDIT(643, "Server trust anchor edit", PssPermissionCategory.SETTINGS),
	SERVER_TRUST_ANCHOR_VIEW(644, "Server trust anchor view", PssPermissionCategory.SETTINGS),
	SETTINGS_MANAGE(645, "Settings manage", PssPermissionCategory.SETTINGS),
	SETTINGS_MANAGE_ADVANCED(646, "Settings manage advanced", PssPermissionCategory.SETTINGS),
	SHARING_POLICY_EDIT(647, "Sharing policy edit", PssPermissionCategory.SETTINGS),
	SHARING_POLICY_VIEW(648, "Sharing policy view", PssPermissionCategory.SETTINGS),
	SITE_MANAGER_SETTINGS_EDIT(649, "Site manager settings edit", PssPermissionCategory.SETTINGS),
	SITE_MANAGER_SETTINGS_VIEW(650, "Site manager settings view", PssPermissionCategory.SETTINGS),
	STORAGE_CONFIG_EDIT(651, "Storage config edit", PssPermissionCategory.SETTINGS),
	STORAGE_CONFIG_VIEW(652, "Storage config view", PssPermissionCategory.SETTINGS),
	STREAMING_SERVER_EDIT(653, "Streaming server edit", PssPermissionCategory.SETTINGS),
	STREAMING_SERVER_VIEW(654, "Streaming server view", PssPermissionCategory.SETTINGS),
	STREAMING_SETTINGS_EDIT(655, "Streaming settings edit", PssPermissionCategory.SETTINGS),
	STREAMING_SETTINGS_VIEW(656, "Streaming settings view", PssPermissionCategory.SETTINGS),
	THEME_RESOURCES_EDIT(657, "Theme resources edit", PssPermissionCategory.SETTINGS),
	THEME_RESOURCES_VIEW(658, "Theme resources view", PssPermissionCategory.SETTINGS),
	THUMBNAIL_EDIT(659, "Thumbnail edit", PssPermissionCategory.SETTINGS),
	THUMBNAIL_VIEW(660, "Thumbnail view", PssPermissionCategory.SETTINGS),
	TRUSTED_TIMESTAMP_CA_POLICY_EDIT(661, "Trusted timestamp CA policy edit", PssPermissionCategory.SETTINGS),
	TRUSTED_TIMESTAMP_CA_POLICY_VIEW(662, "Trusted timestamp CA policy view", PssPermissionCategory.SETTINGS),
	TVM_SETTINGS_EDIT(663, "TVM settings edit", PssPermissionCategory.SETTINGS),
	TVM_SETTINGS_VIEW(664, "TVM settings view", PssPermissionCategory.SETTINGS),
	TWO_FACTOR_AUTHENTICATION_SETTINGS_EDIT(665, "Two factor authentication settings edit", PssPermissionCategory.SETTINGS),
	TWO_FACTOR_AUTHENTICATION_SETTINGS_VIEW(666, "Two factor authentication settings view", PssPermissionCategory.SETTINGS),
	UI_SETTINGS_EDIT(667, "UI settings edit", PssPermissionCategory.SETTINGS),
	USB_TRANSFER_SETTINGS_EDIT(668, "USB transfer settings edit", PssPermissionCategory.SETTINGS),
	USB_TRANSFER_SETTINGS_EXPORT(669, "USB transfer settings export", PssPermissionCategory.SETTINGS),
	USB_TRANSFER_SETTINGS_VIEW(670, "USB transfer settings view", PssPermissionCategory.SETTINGS),
	USER_IMPORT_TOOL_SETTINGS_EDIT(671, "User import tool settings edit", PssPermissionCategory.SETTINGS),
	USER_IMPORT_TOOL_SETTINGS_VIEW(672, "User import tool settings view", PssPermissionCategory.SETTINGS),
	VEHICLE_IMAGES_EDIT(673, "Vehicle images edit", PssPermissionCategory.SETTINGS),
	VEHICLE_IMAGES_VIEW(674, "Vehicle images view", PssPermissionCategory.SETTINGS),
	VEHICLE_NETWORK_PROFILES_EDIT(675, "Vehicle network profiles edit", PssPermissionCategory.SETTINGS),
	VEHICLE_NETWORK_PROFILES_VIEW(676, "Vehicle network profiles view", PssPermissionCategory.SETTINGS),
	VEHICLE_NETWORK_PROFILE_EXPORT(677, "Vehicle network profile export", PssPermissionCategory.SETTINGS),
	VEHICLE_NETWORK_PROFILE_IMPORT(678, "Vehicle network profile import", PssPermissionCategory.SETTINGS),
	VIDEO_LIST_SETTINGS_EDIT(679, "Video list settings edit", PssPermissionCategory.SETTINGS),
	VIDEO_LIST_SETTINGS_VIEW(680, "Video list settings view", PssPermissionCategory.SETTINGS),
	VMA_CERTIFICATE_AUTHORITIES_EDIT(681, "VMA certificate authorities edit", PssPermissionCategory.SETTINGS),
	VMA_CERTIFICATE_AUTHORITIES_VIEW(682, "VMA certificate authorities view", PssPermissionCategory.SETTINGS),
	VMA_CONFIGURATION_EDIT(683, "VMA configuration edit", PssPermissionCategory.SETTINGS),
	VMA_CONFIGURATION_VIEW(684, "VMA configuration view", PssPermissionCategory.SETTINGS),
	WEB_SERVER_SETTINGS_EDIT(685, "Web server settings edit", PssPermissionCategory.SETTINGS),
	WEB_SERVER_SETTINGS_VIEW(686, "Web server settings view", PssPermissionCategory.SETTINGS),
	WIFI_PASSWORD_VIEW(687, "Wi-Fi password view", PssPermissionCategory.SETTINGS),
	WIFI_PROFILES_EDIT(688, "Wi-Fi profiles edit", PssPermissionCategory.SETTINGS),
	WIFI_PROFILES_VIEW(689, "Wi-Fi profiles view", PssPermissionCategory.SETTINGS),
	WIFI_PROFILE_EXPORT(690, "Wi-Fi profile export", PssPermissionCategory.SETTINGS),
	WIFI_PROFILE_IMPORT(691, "Wi-Fi profile import", PssPermissionCategory.SETTINGS),

	// system
	ABOUT_LEGAL_VIEW(692, "About legal view", PssPermissionCategory.SYSTEM),
	AUDIT_LOG_LANGUAGE_SELECT(693, "Audit log language select", PssPermissionCategory.SYSTEM),
	DATABASE_EXPORT(694, "Database export", PssPermissionCategory.SYSTEM),
	ESIM_PROVISION(695, "ESIM provision", PssPermissionCategory.SYSTEM),
	GRID_STATUS_VIEW(696, "Grid status view", PssPermissionCategory.SYSTEM),
	LANGUAGE_SELECT(697, "Language select", PssPermissionCategory.SYSTEM),
	OPENAPI_ACCESS(698, "OPENAPI access", PssPermissionCategory.SYSTEM),
	PLATFORM_CHANGE_REQUEST_SUBMIT(699, "Platform change request submit", PssPermissionCategory.SYSTEM),
	REDACTOR_PLAYBACK_WATERMARK_TOGGLE(700, "Redactor playback watermark toggle", PssPermissionCategory.SYSTEM),
	SERVER_RESTART(701, "Server restart", PssPermissionCategory.SYSTEM),
	SYSTEM_EVENTS_VIEW(702, "System events view", PssPermissionCategory.SYSTEM),
	SYSTEM_STATUS_VIEW(703, "System status view", PssPermissionCategory.SYSTEM),
	SYSTEM_TIME_ZONE_VIEW(704, "System time zone view", PssPermissionCategory.SYSTEM),
	VIEW_ANON_LINKS(705, "View anon links", PssPermissionCategory.SYSTEM),
	VIEW_PRERECORDINGS(706, "View prerecordings", PssPermissionCategory.SYSTEM),
	WEB_UI_COPY(707, "Web UI copy", PssPermissionCategory.SYSTEM),
	WEB_UI_PRINT(708, "Web UI print", PssPermissionCategory.SYSTEM),

	// internal
	VIEW_LIVE_STATS(709, "View live stats", PssPermissionCategory.INTERNAL),

	// agent special
	AUDIT_ADD_MIDDLEWARE_EVENT(710, "Audit add middleware event", PssPermissionCategory.AGENT_SPECIAL),
	BAS_AGENT_CONNECT(711, "BAS agent connect", PssPermissionCategory.AGENT_SPECIAL),
	BAS_BOOTSTRAP(712, "BAS bootstrap", PssPermissionCategory.AGENT_SPECIAL),
	CCVAULT_CONFIG_REFRESH(713, "CCVAULT config refresh", PssPermissionCategory.AGENT_SPECIAL),
	DEMS_MIGRATION(714, "DEMS migration", PssPermissionCategory.AGENT_SPECIAL),
	EXPORT_DMZ_POST_AUDIT_EVENTS(715, "Export DMZ post audit events", PssPermissionCategory.AGENT_SPECIAL),
	EXPORT_DMZ_RETRIEVE(716, "Export DMZ retrieve", PssPermissionCategory.AGENT_SPECIAL),
	EXTERNAL_AGENT_CONNECT(717, "External agent connect", PssPermissionCategory.AGENT_SPECIAL),
	MOBILE_APP_CONFIG_UPDATE(718, "Mobile app config update", PssPermissionCategory.AGENT_SPECIAL),
	NATIVE_USER_AUTHENTICATE(719, "Native user authenticate", PssPermissionCategory.AGENT_SPECIAL),
	PUSH_NOTIFICATION_DEVICE(720, "Push notification device", PssPermissionCategory.AGENT_SPECIAL),
	VIDEO_EDGE_NVR(721, "Video edge NVR", PssPermissionCategory.AGENT_SPECIAL),

	// removed
	XXX_BOUNDARY_SERVICE_SETTINGS_EDIT(722, "Boundary service settings edit", PssPermissionCategory.REMOVED),
	XXX_BOUNDARY_SERVICE_SETTINGS_VIEW(723, "Boundary service settings view", PssPermissionCategory.REMOVED),
	XXX_DEVICE_CREATE_CONFIG_FILE(724, "Device create config file", PssPermissionCategory.REMOVED),
	XXX_INCIDENT_ADD_CLIPS_ALL(725, "Incident add clips all", PssPermissionCategory.REMOVED),
	XXX_INCIDENT_ADD_CLIPS_OWNED(726, "Incident add clips owned", PssPermissionCategory.REMOVED),
	XXX_INCIDENT_ADD_CLIPS_SHARED(727, "Incident add clips shared", PssPermissionCategory.REMOVED),
	XXX_INCIDENT_ADD_CLIPS_SUPERVISED(728, "Incident add clips supervised", PssPermissionCategory.REMOVED),
	XXX_INCIDENT_CREATE(729, "Incident create", PssPermissionCategory.REMOVED),
	XXX_INCIDENT_DELETE_CLIPS_ALL(730, "Incident delete clips all", PssPermissionCategory.REMOVED),
	XXX_INCIDENT_DELETE_CLIPS_OWNED(731, "Incident delete clips owned", PssPermissionCategory.REMOVED),
	XXX_INCIDENT_DELETE_CLIPS_SHARED(732, "Incident delete clips shared", PssPermissionCategory.REMOVED),
	XXX_INCIDENT_DELETE_CLIPS_SUPERVISED(733, "Incident delete clips supervised", PssPermissionCategory.REMOVED),
	XXX_INCIDENT_EDIT_CLIPS_ALL(734, "Incident edit clips all", PssPermissionCategory.REMOVED),
	XXX_INCIDENT_EDIT_CLIPS_OWNED(735, "Incident edit clips owned", PssPermissionCategory.REMOVED),
	XXX_INCIDENT_EDIT_CLIPS_SHARED(736, "Incident edit clips shared", PssPermissionCategory.REMOVED),
	XXX_INCIDENT_EDIT_CLIPS_SUPERVISED(737, "Incident edit clips supervised", PssPermissionCategory.REMOVED),
	XXX_INCIDENT_REDACT_CLIPS_ALL(738, "Incident redact clips all", PssPermissionCategory.REMOVED),
	XXX_INCIDENT_REDACT_CLIPS_OWNED(739, "Incident redact clips owned", PssPermissionCategory.REMOVED),
	XXX_INCIDENT_REDACT_CLIPS_SHARED(740, "Incident redact clips shared", PssPermissionCategory.REMOVED),
	XXX_INCIDENT_REDACT_CLIPS_SUPERVISED(741, "Incident redact clips supervised", PssPermissionCategory.REMOVED),
	XXX_IVR_FULL_SCREEN(742, "IVR full screen", PssPermissionCategory.REMOVED),
	XXX_IVR_INCAR(743, "IVR incar", PssPermissionCategory.REMOVED),
	XXX_IVR_MANUAL_RECORD(744, "IVR manual record", PssPermissionCategory.REMOVED),
	XXX_IVR_SETTINGS_EDIT(745, "IVR settings edit", PssPermissionCategory.REMOVED),
	XXX_IVR_SETTINGS_VIEW(746, "IVR settings view", PssPermissionCategory.REMOVED),
	XXX_IVR_SWITCH_VIEW(747, "IVR switch view", PssPermissionCategory.REMOVED),
	XXX_LOGIN_VAULT_WEBSITE(748, "Login vault website", PssPermissionCategory.REMOVED),
	XXX_PLAYER_SETTINGS_EDIT(749, "Player settings edit", PssPermissionCategory.REMOVED),
	XXX_PLAYER_SETTINGS_VIEW(750, "Player settings view", PssPermissionCategory.REMOVED),
	XXX_RUN_MANAGER_SERVICE(751, "Run %MGR% service", PssPermissionCategory.REMOVED),
	XXX_SILOS_EDIT(752, "Silos edit", PssPermissionCategory.REMOVED),
	XXX_SILOS_VIEW(753, "Silos view", PssPermissionCategory.REMOVED),
	XXX_THUMBNAIL_SETTINGS_EDIT(754, "Thumbnail settings edit", PssPermissionCategory.REMOVED),
	XXX_THUMBNAIL_SETTINGS_VIEW(755, "Thumbnail settings view", PssPermissionCategory.REMOVED),
	XXX_TVM_SETTINGS_EDIT(756, "TVM settings edit", PssPermissionCategory.REMOVED),
	XXX_TVM_SETTINGS_VIEW(757, "TVM settings view", PssPermissionCategory.REMOVED),
	XXX_USER_CONFIGURE_VAULT(758, "User configure vault", PssPermissionCategory.REMOVED),
	XXX_WEBSTREAM_CREATE_DELETE(759, "Webstream create delete", PssPermissionCategory.REMOVED),
	XXX_WEBSTREAM_LIST_IN_SCOPE(760, "Webstream list in scope", PssPermissionCategory.REMOVED),
	XXX_WEBSTREAM_UPLOAD(761, "Webstream upload", PssPermissionCategory.REMOVED);
	/**
	 * Keyed by permission, each value a test over a set of permissions. A LinkedHashMap keeps
	 * insertion order, so iterating it gives entries in the order they were added. It is declared
	 * above the static block, and static initializers run in source order, so it already exists
	 * when the block runs; enum constructors run earlier and cannot refer to it.
	 */
	private static final Map<PssPermission, Predicate<Set<PssPermission>>> AUTO_GRANT_PERMISSIONS = new LinkedHashMap<>();

	/**
	 * Assigned once in the static block to a HashMap that holds null values, so a null from get()
	 * cannot tell a listed permission with no related permission from one not listed; use
	 * containsKey to test membership. The field is public and not final, so any caller can replace
	 * it or change its contents after class initialisation.
	 */
	public static Map<PssPermission, PssPermission> PERMISSION_FOR_ADMIN_GRANT;

	/**
	 * Built in the static block. It holds the first eleven keys of PERMISSION_FOR_ADMIN_GRANT plus
	 * VEHICLE_OPERATE and further recorder, import, settings and login permissions. VIDEO_IMPORT
	 * appears only in that map and ASSET_IMPORT only in this set, so the two collections are not
	 * kept in step automatically.
	 */
	private static HashSet<PssPermission> NON_RECORDER_ADMIN_PERMISSIONS;

	/**
	 * The first ten hex digits of an MD5 over the sorted database ids. It changes whenever a
	 * permission is added or removed or gets a different dbOrdinal, and it is unaffected by
	 * declaration order.
	 */
	public static String PERMISSIONS_HASH;

	/**
	 * Orders by description, ignoring case, so two permissions whose descriptions differ only in
	 * case compare as equal. A sorted set built with this comparator keeps only one of them.
	 */
	public static final Comparator<PssPermission> COMPARE_NAME = (o1, o2) -> o1.getDescription().compareToIgnoreCase(o2.getDescription());

	/**
	 * Persistent id for the permission, independent of the enum's position. It must be unique
	 * across all constants: the static block throws an Error on the first repeat.
	 */
	public final int dbOrdinal;

	/**
	 * Together with action and relationship this forms an identity key. When action is non-null,
	 * no two constants may share all three values, and the static block enforces that rule.
	 */
	private final PssPermissionCategory category;

	private final PssPermissionAction action;

	private final PssPermissionRelationship relationship;

	/**
	 * Reverse index from dbOrdinal to constant, filled for every constant by the static block. It
	 * is complete only once class initialisation has finished.
	 */
	private static final HashMap<Integer, PssPermission> DB_ORDINAL_TO_PERMISSION = new HashMap<>();

	static {
		// Each call names the permission being registered first and the permission or permissions
		// it is tied to after it. Here the separate add, delete and redact clip permissions at
		// each scope are tied back to the single edit-clips permission of the same scope, so one
		// edit permission maps onto three narrower ones.
		splitFrom(XXX_INCIDENT_ADD_CLIPS_OWNED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(XXX_INCIDENT_ADD_CLIPS_SHARED, XXX_INCIDENT_EDIT_CLIPS_SHARED);
		splitFrom(XXX_INCIDENT_ADD_CLIPS_SUPERVISED, XXX_INCIDENT_EDIT_CLIPS_SUPERVISED);
		splitFrom(XXX_INCIDENT_ADD_CLIPS_ALL, XXX_INCIDENT_EDIT_CLIPS_ALL);
		splitFrom(XXX_INCIDENT_DELETE_CLIPS_OWNED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(XXX_INCIDENT_DELETE_CLIPS_SHARED, XXX_INCIDENT_EDIT_CLIPS_SHARED);
		splitFrom(XXX_INCIDENT_DELETE_CLIPS_SUPERVISED, XXX_INCIDENT_EDIT_CLIPS_SUPERVISED);
		splitFrom(XXX_INCIDENT_DELETE_CLIPS_ALL, XXX_INCIDENT_EDIT_CLIPS_ALL);
		splitFrom(XXX_INCIDENT_REDACT_CLIPS_OWNED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(XXX_INCIDENT_REDACT_CLIPS_SHARED, XXX_INCIDENT_EDIT_CLIPS_SHARED);
		splitFrom(XXX_INCIDENT_REDACT_CLIPS_SUPERVISED, XXX_INCIDENT_EDIT_CLIPS_SUPERVISED);
		splitFrom(XXX_INCIDENT_REDACT_CLIPS_ALL, XXX_INCIDENT_EDIT_CLIPS_ALL);
		// Both incident creation permissions are tied to the one create permission.
		splitFrom(INCIDENT_CREATE_FROM_EVIDENCE, XXX_INCIDENT_CREATE);
		splitFrom(INCIDENT_CREATE_EMPTY, XXX_INCIDENT_CREATE);
		// Order matters in this pair. INCIDENT_USE_VIDEO_AS_EVIDENCE is registered from any of the
		// four add-to-incident scopes, and the next call then uses it as the source for the
		// recording permission, forming a two-step chain.
		addIfAny(INCIDENT_USE_VIDEO_AS_EVIDENCE, VIDEO_ADD_TO_INCIDENT_ALL, VIDEO_ADD_TO_INCIDENT_OWNED, VIDEO_ADD_TO_INCIDENT_SUPERVISED, VIDEO_ADD_TO_INCIDENT_SHARED);
		splitFrom(INCIDENT_USE_RECORDING_AS_EVIDENCE, INCIDENT_USE_VIDEO_AS_EVIDENCE);
		// The per-clip bounds, redact, delete, notes and bookmark permissions for new, existing
		// and cloned clips are each tied only to the owned-scope edit, redact or delete
		// permission, never to the shared, supervised or all variants.
		splitFrom(INCIDENTCLIP_EDIT_BOUNDS_NEW, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_EDIT_BOUNDS_EXISTING, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_EDIT_BOUNDS_CLONED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_REDACT_NEW, XXX_INCIDENT_REDACT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_REDACT_EXISTING, XXX_INCIDENT_REDACT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_REDACT_CLONED, XXX_INCIDENT_REDACT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_DELETE_EXISTING, XXX_INCIDENT_DELETE_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_DELETE_CLONED, XXX_INCIDENT_DELETE_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_EDIT_NOTES_NEW, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_EDIT_NOTES_EXISTING, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_EDIT_NOTES_CLONED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_EDIT_BOOKMARKS_NEW, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_EDIT_BOOKMARKS_EXISTING, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		splitFrom(INCIDENTCLIP_EDIT_BOOKMARKS_CLONED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
		
		// cloning needs both creating incidents from evidence and access to the incident
		addIfAll(INCIDENT_CLONE_OWNED, INCIDENT_CREATE_FROM_EVIDENCE, INCIDENT_ACCESS_OWNED);
		addIfAll(INCIDENT_CLONE_SHARED, INCIDENT_CREATE_FROM_EVIDENCE, INCIDENT_ACCESS_SHARED);
		addIfAll(INCIDENT_CLONE_SUPERVISED, INCIDENT_CREATE_FROM_EVIDENCE, INCIDENT_ACCESS_SUPERVISED);
		addIfAll(INCIDENT_CLONE_ALL, INCIDENT_CREATE_FROM_EVIDENCE, INCIDENT_ACCESS_ALL);

		// INCIDENT_ADD_CLIPS is tied to the owned add-clips permission, which was itself tied to
		// the owned edit permission at the top, so this is another chain.
		splitFrom(INCIDENT_ADD_CLIPS,XXX_INCIDENT_ADD_CLIPS_OWNED);

		splitFrom(RECORDER_TOUCH_ASSIGN_MULTI, RECORDER_TOUCH_ASSIGN); 

		// List permissions follow access at the same scope. There is no all-scope list entry in
		// this group, and none in the incident group below.
		splitFrom(VIDEO_LIST_OWNED, VIDEO_ACCESS_OWNED);
		splitFrom(VIDEO_LIST_SHARED, VIDEO_ACCESS_SHARED);
		splitFrom(VIDEO_LIST_SUPERVISED, VIDEO_ACCESS_SUPERVISED);
		
		splitFrom(INCIDENT_LIST_OWNED, INCIDENT_ACCESS_OWNED);
		splitFrom(INCIDENT_LIST_SHARED, INCIDENT_ACCESS_SHARED);
		splitFrom(INCIDENT_LIST_SUPERVISED, INCIDENT_ACCESS_SUPERVISED);
		
		// addIfAny takes a variable number of sources. Quality control accepts any playback
		// permission, for video or for incident clips, at any scope. The same source list is used
		// again further down for screenshots.
		addIfAny(VIDEO_CONTROL_QUALITY, VIDEO_PLAY_ALL, VIDEO_PLAY_OWNED, VIDEO_PLAY_SHARED, VIDEO_PLAY_SUPERVISED,
				 INCIDENT_PLAY_CLIPS_ALL, INCIDENT_PLAY_CLIPS_OWNED, INCIDENT_PLAY_CLIPS_SHARED, INCIDENT_PLAY_CLIPS_SUPERVISED );
		
		// existing reports managers can also see and schedule reports
		splitFrom(SCHEDULED_REPORTS_MANAGE, REPORTS_MANAGE);
		splitFrom(SCHEDULED_REPORTS_VIEW, REPORTS_MANAGE);
		splitFrom(REPORTS_VIEW, REPORTS_MANAGE);

		splitFrom(DOCK_CONTROLLERS_BULK_EDIT, RECORDER_BULK_EDIT);
		
		// Every supervised and all-scope user-management action, plus user creation, is tied to
		// SETTINGS_MANAGE. One permission therefore backs this whole group.
		splitFrom(USER_VIEW_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_VIEW_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_CHANGE_TOUCH_ASSIGN_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_CHANGE_TOUCH_ASSIGN_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_ENABLE_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_ENABLE_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_DISABLE_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_DISABLE_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_EDIT_DISPLAY_NAME_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_EDIT_DISPLAY_NAME_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_ENFORCE_PASSWORD_CHANGE_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_ENFORCE_PASSWORD_CHANGE_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_UNENFORCE_PASSWORD_CHANGE_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_UNENFORCE_PASSWORD_CHANGE_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_ADD_NETWORK_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_ADD_NETWORK_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_EDIT_NETWORK_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_EDIT_NETWORK_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_REMOVE_NETWORK_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_REMOVE_NETWORK_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_CHANGE_PASSWORD_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_CHANGE_PASSWORD_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_EDIT_SHARING_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_EDIT_SHARING_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_EDIT_ROLES_SUPERVISED,  SETTINGS_MANAGE);
		splitFrom(USER_EDIT_ROLES_ALL,  SETTINGS_MANAGE);
		splitFrom(USER_CREATE,  SETTINGS_MANAGE);

		// RECORDER_VIEW_LIVE_ALL is granted from either recorder view permission, and LIVE_ALL is
		// then the source for both LIVE_OWNED and LIVE_SUPERVISED.
		addIfAny(RECORDER_VIEW_LIVE_ALL, RECORDER_VIEW_ALL_ASSIGNED, RECORDER_VIEW_SUPERVISED);
		splitFrom(RECORDER_VIEW_ON_DASHBOARD_OWN, RECORDER_VIEW_OWN);
		splitFrom(RECORDER_VIEW_LIVE_OWNED, RECORDER_VIEW_LIVE_ALL);
		splitFrom(RECORDER_VIEW_LIVE_SUPERVISED, RECORDER_VIEW_LIVE_ALL);

		// anyone with video access permission now has video search
		addIfAny(VIDEO_SEARCH, VIDEO_ACCESS_OWNED, VIDEO_ACCESS_SHARED, VIDEO_ACCESS_SUPERVISED, VIDEO_ACCESS_ALL);
		// Incident search mirrors the video search rule above, accepting any of the four incident
		// access scopes.
		addIfAny(INCIDENT_SEARCH, INCIDENT_ACCESS_OWNED, INCIDENT_ACCESS_SHARED, INCIDENT_ACCESS_SUPERVISED, INCIDENT_ACCESS_ALL);

		// The switch-view, full-screen and manual-record permissions all come from XXX_IVR_INCAR.
		splitFrom(XXX_IVR_SWITCH_VIEW, XXX_IVR_INCAR);
		splitFrom(XXX_IVR_FULL_SCREEN, XXX_IVR_INCAR);
		splitFrom(XXX_IVR_MANUAL_RECORD, XXX_IVR_INCAR);

		splitFrom(USER_EDIT_EMAIL_ALL, SETTINGS_MANAGE);
		splitFrom(USER_EDIT_EMAIL_SUPERVISED, SETTINGS_MANAGE);
		splitFrom(NOTIFICATION_RECEIVE_LOGIN_ANY, SETTINGS_MANAGE);
		splitFrom(NOTIFICATION_RECEIVE_STREAM_ME, SETTINGS_MANAGE);
		splitFrom(NOTIFICATION_RECEIVE_STREAM_SUPERVISED, SETTINGS_MANAGE);
		splitFrom(USER_EDIT_EXTERNAL_APP_CONFIG_SUPERVISED, SETTINGS_MANAGE);
		splitFrom(USER_EDIT_EXTERNAL_APP_CONFIG_ALL, SETTINGS_MANAGE);
		splitFrom(USER_EDIT_2FA_ANY, SETTINGS_MANAGE);
		splitFrom(USER_EDIT_2FA_SUPERVISED, SETTINGS_MANAGE);
		splitFrom(USER_TEST_EMAIL_NOTIFICATION_ALL, SETTINGS_MANAGE);
		splitFrom(USER_TEST_EMAIL_NOTIFICATION_SUPERVISED, SETTINGS_MANAGE);
		splitFrom(USER_TEST_MOBILE_NOTIFICATION_ALL, SETTINGS_MANAGE);
		splitFrom(USER_TEST_MOBILE_NOTIFICATION_SUPERVISED, SETTINGS_MANAGE);
		splitFrom(USER_EDIT_MOBILE_ALL, SETTINGS_MANAGE);
		splitFrom(USER_EDIT_MOBILE_SUPERVISED, SETTINGS_MANAGE);
		// QR-code configuration is tied to the recorder reset permission, not to SETTINGS_MANAGE
		// like its neighbours.
		splitFrom(RECORDER_CONFIGURE_WITH_QR_CODE, RECORDER_RESET );
		
		splitFrom(ROLES_VIEW, SETTINGS_MANAGE);
		splitFrom(ROLES_EDIT, SETTINGS_MANAGE);

		splitFrom(LOGIN_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(LOGIN_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(VIDEO_LIST_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(VIDEO_LIST_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(MESSAGES_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(MESSAGES_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(THEME_RESOURCES_VIEW, SETTINGS_MANAGE);
		splitFrom(THEME_RESOURCES_EDIT, SETTINGS_MANAGE);
		splitFrom(XXX_PLAYER_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(XXX_PLAYER_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(LANGUAGE_VIEW, SETTINGS_MANAGE);
		splitFrom(LANGUAGE_EDIT, SETTINGS_MANAGE);
		splitFrom(MAPS_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(MAPS_SETTINGS_EDIT, SETTINGS_MANAGE);

		// All device, dock controller and edge controller image permissions, the view ones
		// included, come from DEVICE_IMAGES_EDIT rather than from a view permission.
		splitFrom(DEVICE_IMAGES_VIEW, DEVICE_IMAGES_EDIT);
		splitFrom(DOCK_CONTROLLER_IMAGES_VIEW, DEVICE_IMAGES_EDIT);
		splitFrom(DOCK_CONTROLLER_IMAGES_EDIT, DEVICE_IMAGES_EDIT);
		splitFrom(EDGE_CONTROLLER_IMAGES_VIEW, DEVICE_IMAGES_EDIT);
		splitFrom(EDGE_CONTROLLER_IMAGES_EDIT, DEVICE_IMAGES_EDIT);
		
		splitFrom(DEVICE_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(DEVICE_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(DEVICE_PROFILES_VIEW, SETTINGS_MANAGE);
		splitFrom(DEVICE_PROFILES_EDIT, SETTINGS_MANAGE);
		splitFrom(ACCESSKEY_VIEW, SETTINGS_MANAGE);
		splitFrom(ACCESSKEY_EDIT, SETTINGS_MANAGE);
		splitFrom(XXX_IVR_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(XXX_IVR_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(XXX_TVM_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(XXX_TVM_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(STREAMING_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(STREAMING_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(WIFI_PROFILES_VIEW, SETTINGS_MANAGE);
		splitFrom(WIFI_PROFILES_EDIT, SETTINGS_MANAGE);
		splitFrom(BANDWIDTH_RULES_VIEW, SETTINGS_MANAGE);
		splitFrom(BANDWIDTH_RULES_EDIT, SETTINGS_MANAGE);
		splitFrom(AUTO_FETCH_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(AUTO_FETCH_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(SITE_MANAGER_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(SITE_MANAGER_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(CLEARANCE_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(CLEARANCE_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(DELETION_POLICY_VIEW, SETTINGS_MANAGE);
		splitFrom(DELETION_POLICY_EDIT, SETTINGS_MANAGE);
		splitFrom(INCIDENT_EXPORTS_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(INCIDENT_EXPORTS_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(FILE_EXPORTS_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(FILE_EXPORTS_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(PASSWORD_COMPLEXITY_VIEW, SETTINGS_MANAGE);
		splitFrom(PASSWORD_COMPLEXITY_EDIT, SETTINGS_MANAGE);
		splitFrom(REPORTS_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(REPORTS_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(USER_DEFINED_FIELDS_CONFIG_VIEW, SETTINGS_MANAGE);
		splitFrom(USER_DEFINED_FIELDS_CONFIG_EDIT, SETTINGS_MANAGE);
		splitFrom(STORAGE_CONFIG_VIEW, SETTINGS_MANAGE);
		splitFrom(STORAGE_CONFIG_EDIT, SETTINGS_MANAGE);
		splitFrom(WEB_SERVER_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(WEB_SERVER_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(BACKUPS_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(BACKUPS_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(LICENCES_VIEW, SETTINGS_MANAGE);
		splitFrom(LICENCES_EDIT, SETTINGS_MANAGE);
		splitFrom(SERVER_RESTART, SETTINGS_MANAGE);
		splitFrom(XXX_SILOS_VIEW, SETTINGS_MANAGE);
		splitFrom(XXX_SILOS_EDIT, SETTINGS_MANAGE);
		// This is one of the few entries here that accepts either SETTINGS_MANAGE or
		// SETTINGS_MANAGE_ADVANCED. It is also the source for the application-warning dashboard
		// notification further down, which in turn feeds the licence-breach notification.
		addIfAny(SYSTEM_STATUS_VIEW, SETTINGS_MANAGE, SETTINGS_MANAGE_ADVANCED );
		splitFrom(DATABASE_EXPORT, SETTINGS_MANAGE);
		splitFrom(PLATFORM_CHANGE_REQUEST_SUBMIT, SETTINGS_MANAGE);
		
		// Grid status needs the advanced settings permission, unlike the rest of this block.
		splitFrom(GRID_STATUS_VIEW, SETTINGS_MANAGE_ADVANCED );
		splitFrom(UI_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(LOGIN_MODE_EDIT, SETTINGS_MANAGE);
		splitFrom(DEVICE_AUDIT_LOGS_DOWNLOAD, SETTINGS_MANAGE);
		splitFrom(ABOUT_LEGAL_VIEW, SETTINGS_MANAGE);

		// Setting a password for a new user is tied to the all-scope change-password permission,
		// which is itself tied to SETTINGS_MANAGE above, so this reaches SETTINGS_MANAGE in two
		// steps.
		splitFrom(USER_SET_PASSWORD_FOR_NEW, USER_CHANGE_PASSWORD_ALL);
		splitFrom(USER_REASSIGN, SETTINGS_MANAGE);
		
		splitFrom(DEVICE_FIRMWARE_SETTINGS_VIEW, SETTINGS_MANAGE);
		splitFrom(DEVICE_FIRMWARE_SETTINGS_EDIT, SETTINGS_MANAGE);
		splitFrom(XXX_DEVICE_CREATE_CONFIG_FILE, SETTINGS_MANAGE);
		splitFrom(IMPORT_PROFILE_VIEW, SETTINGS_MANAGE);
		splitFrom(IMPORT_PROFILE_EDIT, SETTINGS_MANAGE);
		
		addIfAny(VIDEO_TAKE_SCREENSHOT, VIDEO_PLAY_ALL, VIDEO_PLAY_OWNED, VIDEO_PLAY_SHARED, VIDEO_PLAY_SUPERVISED,
				 INCIDENT_PLAY_CLIPS_ALL, INCIDENT_PLAY_CLIPS_OWNED, INCIDENT_PLAY_CLIPS_SHARED, INCIDENT_PLAY_CLIPS_SUPERVISED );	

		// The manual-assign permissions accept any of the own, supervised or all assign scopes.
		splitFrom(RECORDER_TOUCH_ASSIGN_ALLOCATED, RECORDER_TOUCH_ASSIGN );
		addIfAny(RECORDER_MANUAL_ASSIGN_SINGLE, RECORDER_ASSIGN_OWN, RECORDER_ASSIGN_SUPERVISED, RECORDER_ASSIGN_ALL);
		addIfAny(RECORDER_MANUAL_ASSIGN_PERMANENT, RECORDER_ASSIGN_OWN, RECORDER_ASSIGN_SUPERVISED, RECORDER_ASSIGN_ALL);

		splitFrom(SHARING_POLICY_VIEW, SETTINGS_MANAGE);
		splitFrom(SHARING_POLICY_EDIT, SETTINGS_MANAGE);
		
		// These single-source calls give the two permission-report views their own rules. The
		// user-group report permissions further down are tied to these two, so they chain through
		// them.
		addIfAny(USER_VIEW_PERM_REPORT_SUPERVISED, USER_VIEW_SUPERVISED);
		addIfAny(USER_VIEW_PERM_REPORT_ALL, USER_VIEW_ALL);
		
		splitFrom(STREAMING_SERVER_VIEW, WIFI_PROFILES_VIEW);
		splitFrom(STREAMING_SERVER_EDIT, WIFI_PROFILES_EDIT);
		splitFrom(DEVICE_TIMECODE_TRACK_VIEW, DEVICE_PROFILES_VIEW);
		splitFrom(DEVICE_TIMECODE_TRACK_EDIT, DEVICE_PROFILES_EDIT);
		
		// Each user-group permission is tied to the user permission with the same action and
		// scope, so group rights follow user rights one for one.
		splitFrom(USER_GROUP_VIEW_ALL, USER_VIEW_ALL);
		splitFrom(USER_GROUP_VIEW_SUPERVISED, USER_VIEW_SUPERVISED);
		splitFrom(USER_GROUP_DELETE_ALL, USER_DELETE_ALL);
		splitFrom(USER_GROUP_DELETE_SUPERVISED, USER_DELETE_SUPERVISED);
		splitFrom(USER_GROUP_EDIT_DISPLAY_NAME_ALL, USER_EDIT_DISPLAY_NAME_ALL);
		splitFrom(USER_GROUP_EDIT_DISPLAY_NAME_SUPERVISED, USER_EDIT_DISPLAY_NAME_SUPERVISED);
		splitFrom(USER_GROUP_ADD_NETWORK_ALL, USER_ADD_NETWORK_ALL);
		splitFrom(USER_GROUP_ADD_NETWORK_SUPERVISED, USER_ADD_NETWORK_SUPERVISED);
		splitFrom(USER_GROUP_EDIT_NETWORK_ALL, USER_EDIT_NETWORK_ALL);
		splitFrom(USER_GROUP_EDIT_NETWORK_SUPERVISED, USER_EDIT_NETWORK_SUPERVISED);
		splitFrom(USER_GROUP_REMOVE_NETWORK_ALL, USER_REMOVE_NETWORK_ALL);
		splitFrom(USER_GROUP_REMOVE_NETWORK_SUPERVISED, USER_REMOVE_NETWORK_SUPERVISED);
		splitFrom(USER_GROUP_EDIT_SHARING_ALL, USER_EDIT_SHARING_ALL);
		splitFrom(USER_GROUP_EDIT_SHARING_SUPERVISED, USER_EDIT_SHARING_SUPERVISED);
		splitFrom(USER_GROUP_EDIT_ROLES_ALL, USER_EDIT_ROLES_ALL);
		splitFrom(USER_GROUP_EDIT_ROLES_SUPERVISED, USER_EDIT_ROLES_SUPERVISED);
		splitFrom(USER_GROUP_EDIT_GROUPS_ALL, USER_EDIT_GROUPS_ALL);
		splitFrom(USER_GROUP_EDIT_GROUPS_SUPERVISED, USER_EDIT_GROUPS_SUPERVISED);
		splitFrom(USER_GROUP_CREATE, USER_CREATE);
		splitFrom(USER_GROUP_VIEW_PERM_REPORT_SUPERVISED, USER_VIEW_PERM_REPORT_SUPERVISED);
		splitFrom(USER_GROUP_VIEW_PERM_REPORT_ALL, USER_VIEW_PERM_REPORT_ALL);
		
		// Derestricting an incident is tied to restricting at the same scope.
		splitFrom(INCIDENT_DERESTRICT_ALL, INCIDENT_RESTRICT_ALL);
		splitFrom(INCIDENT_DERESTRICT_OWNED, INCIDENT_RESTRICT_OWNED);
		splitFrom(INCIDENT_DERESTRICT_SHARED, INCIDENT_RESTRICT_SHARED);
		splitFrom(INCIDENT_DERESTRICT_SUPERVISED, INCIDENT_RESTRICT_SUPERVISED);
	
		// Configuration replication follows the auto-fetch settings permissions, which are
		// themselves tied to SETTINGS_MANAGE, so it reaches SETTINGS_MANAGE indirectly.
		splitFrom(CONFIGURATION_REPLICATION_SETTINGS_VIEW, AUTO_FETCH_SETTINGS_VIEW);
		splitFrom(CONFIGURATION_REPLICATION_SETTINGS_EDIT, AUTO_FETCH_SETTINGS_EDIT);
		
		// Mobile app settings follow device settings, view to view and edit to edit.
		splitFrom(MOBILE_APP_SETTINGS_VIEW, DEVICE_SETTINGS_VIEW);
		splitFrom(MOBILE_APP_SETTINGS_EDIT, DEVICE_SETTINGS_EDIT);
		
		// Viewing shares at each scope is tied to sharing at that scope, for videos here and for
		// incidents below.
		splitFrom(VIDEO_VIEW_SHARE_ALL, VIDEO_SHARE_ALL);
		splitFrom(VIDEO_VIEW_SHARE_OWNED, VIDEO_SHARE_OWNED);
		splitFrom(VIDEO_VIEW_SHARE_SHARED, VIDEO_SHARE_SHARED);
		splitFrom(VIDEO_VIEW_SHARE_SUPERVISED, VIDEO_SHARE_SUPERVISED);
		splitFrom(INCIDENT_VIEW_SHARE_ALL, INCIDENT_SHARE_ALL);
		splitFrom(INCIDENT_VIEW_SHARE_OWNED, INCIDENT_SHARE_OWNED);
		splitFrom(INCIDENT_VIEW_SHARE_SHARED, INCIDENT_SHARE_SHARED);
		splitFrom(INCIDENT_VIEW_SHARE_SUPERVISED, INCIDENT_SHARE_SUPERVISED);
		
		// The name, service-required flag, auto-upgrade, IP, touch-assign and force-unassign
		// configuration permissions are all tied to RECORDER_CONFIGURE_CUSTOM_STATUS.
		splitFrom(RECORDER_CONFIGURE_NAME, RECORDER_CONFIGURE_CUSTOM_STATUS);
		splitFrom(RECORDER_SET_SERVICE_REQUIRED, RECORDER_CONFIGURE_CUSTOM_STATUS);
		splitFrom(RECORDER_CLEAR_SERVICE_REQUIRED, RECORDER_CONFIGURE_CUSTOM_STATUS);
		splitFrom(RECORDER_CONFIGURE_AUTO_UPGRADE, RECORDER_CONFIGURE_CUSTOM_STATUS);
		splitFrom(RECORDER_CONFIGURE_IP, RECORDER_CONFIGURE_CUSTOM_STATUS);
		splitFrom(RECORDER_CONFIGURE_TOUCH_ASSIGN, RECORDER_CONFIGURE_CUSTOM_STATUS);
		splitFrom(RECORDER_CONFIGURE_FORCE_UNASSIGN, RECORDER_CONFIGURE_CUSTOM_STATUS);
		
		// Grid config follows the advanced settings file permission of the same kind.
		splitFrom(GRID_CONFIG_VIEW, ADVANCED_SETTINGS_FILE_VIEW);
		splitFrom(GRID_CONFIG_EDIT, ADVANCED_SETTINGS_FILE_EDIT);

		// The large, gallery and list views, and the map view further down, accept video search or
		// any list scope. The VIDEO_SEARCH used here is the one registered above from the four
		// access scopes.
		addIfAny(VIDEO_LARGE_VIEW, VIDEO_SEARCH, VIDEO_LIST_OWNED, VIDEO_LIST_SHARED, VIDEO_LIST_SUPERVISED);
		addIfAny(VIDEO_GALLERY_VIEW, VIDEO_SEARCH, VIDEO_LIST_OWNED, VIDEO_LIST_SHARED, VIDEO_LIST_SUPERVISED);
		addIfAny(VIDEO_LIST_VIEW, VIDEO_SEARCH, VIDEO_LIST_OWNED, VIDEO_LIST_SHARED, VIDEO_LIST_SUPERVISED);

		splitFrom(VIDEO_SEARCH_BOOKMARKED, VIDEO_SEARCH);

		// The same-tier edit permission accepts any one of the all-scope user and user-group edit
		// permissions listed. USER_ASSIGN_SAME_TIER_ROLES then takes it as its only source.
		addIfAny(USER_EDIT_SAME_TIER, USER_EDIT_ROLES_ALL, USER_EDIT_GROUPS_ALL, USER_ADD_NETWORK_ALL, USER_EDIT_NETWORK_ALL, 
				USER_REMOVE_NETWORK_ALL, USER_EDIT_SHARING_ALL, USER_EDIT_DISPLAY_NAME_ALL, USER_EDIT_EMAIL_ALL, USER_EDIT_MOBILE_ALL, USER_EDIT_AUTHENTICATION_ID_ALL,
				USER_EDIT_EXTERNAL_APP_CONFIG_ALL, USER_CHANGE_TOUCH_ASSIGN_ALL, USER_DISABLE_ALL, USER_ENABLE_ALL, USER_ENFORCE_PASSWORD_CHANGE_ALL, USER_UNENFORCE_PASSWORD_CHANGE_ALL, 
				USER_REMOVE_BLUETOOTH_PAIRING_ALL, USER_CHANGE_PASSWORD_ALL, USER_GROUP_EDIT_NETWORK_ALL, USER_GROUP_EDIT_ROLES_ALL, USER_GROUP_EDIT_SHARING_ALL, USER_GROUP_EDIT_DISPLAY_NAME_ALL, USER_GROUP_EDIT_GROUPS_ALL);
		addIfAny(USER_ASSIGN_SAME_TIER_ROLES, USER_EDIT_SAME_TIER);
		
		// Each dashboard notification is tied to the access, export, import, licence or status
		// permission that matches its subject. The export and import notifications use the
		// own-scope manage permissions.
		splitFrom(DASHBOARD_NOTIFICATION_VIDEO_SHARE, VIDEO_ACCESS_SHARED);
		splitFrom(DASHBOARD_NOTIFICATION_VIDEO_OWNERSHIP, VIDEO_ACCESS_OWNED);
		splitFrom(DASHBOARD_NOTIFICATION_VIDEO_DOWNLOADED, VIDEO_ACCESS_OWNED);
		splitFrom(DASHBOARD_NOTIFICATION_INCIDENT_SHARE, INCIDENT_ACCESS_SHARED);
		splitFrom(DASHBOARD_NOTIFICATION_INCIDENT_OWNERSHIP, INCIDENT_ACCESS_OWNED);
		splitFrom(DASHBOARD_NOTIFICATION_COMPLETED_EXPORTS, EXPORT_MANAGE_OWN);
		splitFrom(DASHBOARD_NOTIFICATION_COMPLETED_IMPORTS, ASSET_IMPORT_MANAGE_OWN);
		splitFrom(DASHBOARD_NOTIFICATION_LICENCE_WARNING , LICENCES_VIEW);
		splitFrom(DASHBOARD_NOTIFICATION_APPLICATION_WARNING, SYSTEM_STATUS_VIEW);

		// Stream selection for new, existing and cloned clips follows bounds editing for the same
		// kind of clip, which is tied to the owned edit-clips permission near the top.
		splitFrom(INCIDENTCLIP_SELECT_STREAM_NEW, INCIDENTCLIP_EDIT_BOUNDS_NEW );
		splitFrom(INCIDENTCLIP_SELECT_STREAM_EXISTING, INCIDENTCLIP_EDIT_BOUNDS_EXISTING);
		splitFrom(INCIDENTCLIP_SELECT_STREAM_CLONED, INCIDENTCLIP_EDIT_BOUNDS_CLONED);
		splitFrom(VEHICLE_NETWORK_PROFILES_EDIT, DEVICE_PROFILES_EDIT);
		splitFrom(VEHICLE_NETWORK_PROFILES_VIEW, DEVICE_PROFILES_VIEW);
		
		addIfAny(USER_EDIT_USER_PROPERTY_ALL, USER_EDIT_AUTHENTICATION_ID_ALL);
		addIfAny(USER_EDIT_USER_PROPERTY_SUPERVISED, USER_EDIT_AUTHENTICATION_ID_SUPERVISED);
		
		splitFrom(VEHICLE_NETWORK_PROFILE_IMPORT, DEVICE_PROFILE_IMPORT);
		splitFrom(VEHICLE_NETWORK_PROFILE_EXPORT, DEVICE_PROFILE_EXPORT);
		
		splitFrom(XXX_BOUNDARY_SERVICE_SETTINGS_EDIT, WEB_SERVER_SETTINGS_EDIT);
		splitFrom(XXX_BOUNDARY_SERVICE_SETTINGS_VIEW, WEB_SERVER_SETTINGS_VIEW);
		
		// This addIfAll call has a single source, DEVICE_IMAGES_VIEW, which is itself tied to
		// DEVICE_IMAGES_EDIT above.
		addIfAll(VEHICLE_IMAGES_VIEW, DEVICE_IMAGES_VIEW);
		addIfAll(VEHICLE_IMAGES_EDIT, DEVICE_IMAGES_EDIT);
		
		// The vehicle delete, forgotten, remote and bulk-edit permissions each mirror the recorder
		// permission of the same name.
		splitFrom(VEHICLE_DELETE, RECORDER_DELETE);
		splitFrom(VEHICLE_VIEW_FORGOTTEN, RECORDER_VIEW_FORGOTTEN);
		splitFrom(VEHICLE_VIEW_REMOTE, RECORDER_VIEW_REMOTE);
		splitFrom(VEHICLE_BULK_EDIT, RECORDER_BULK_EDIT);
		
		splitFrom(VEHICLE_AUDIT_LOGS_DOWNLOAD, DEVICE_AUDIT_LOGS_DOWNLOAD);
		splitFrom(DEVICE_REQUEST_STATE_CAPTURE, DEVICE_AUDIT_LOGS_DOWNLOAD);
		
		splitFrom(APN_VIEW, DEVICE_PROFILES_VIEW);
		splitFrom(APN_EDIT, DEVICE_PROFILES_EDIT);

		// The watermark toggle accepts redaction of new, existing or cloned clips.
		addIfAny(REDACTOR_PLAYBACK_WATERMARK_TOGGLE, INCIDENTCLIP_REDACT_NEW, INCIDENTCLIP_REDACT_EXISTING, INCIDENTCLIP_REDACT_CLONED);
		
		// The licence-breach notification accepts either of two notifications registered above,
		// which are tied to LICENCES_VIEW and SYSTEM_STATUS_VIEW.
		addIfAny(DASHBOARD_NOTIFICATION_LICENCE_BREACH, DASHBOARD_NOTIFICATION_APPLICATION_WARNING, DASHBOARD_NOTIFICATION_LICENCE_WARNING);
		
		addIfAny(VIDEO_MAP_VIEW, VIDEO_SEARCH, VIDEO_LIST_OWNED, VIDEO_LIST_SHARED, VIDEO_LIST_SUPERVISED);
		splitFrom(THUMBNAIL_VIEW, PLAYBACK_POLICY_SETTINGS_VIEW);
		splitFrom(THUMBNAIL_EDIT, PLAYBACK_POLICY_SETTINGS_EDIT);
		
		splitFrom(EXTERNAL_NOTIFICATIONS_VIEW, EMAIL_PROPERTIES_VIEW);
		splitFrom(EXTERNAL_NOTIFICATIONS_EDIT, EMAIL_PROPERTIES_EDIT);
		
		// Device return reminders accept any of the listed notification permissions, including the
		// filespace and escalation ones.
		addIfAny(NOTIFICATION_RECEIVE_DEVICE_RETURN_REMINDERS, NOTIFICATION_RECEIVE_LOGIN_ANY, NOTIFICATION_RECEIVE_STREAM_ME, NOTIFICATION_RECEIVE_STREAM_SUPERVISED
				, NOTIFICATION_FILESPACE_THRESHOLD, NOTIFICATION_RECEIVE_ESCALATION_ME, NOTIFICATION_RECEIVE_ESCALATION_SUPERVISED);

		// No source permission is passed, so the varargs array that addIfAny receives is empty.
		addIfAny(DASHBOARD_NOTIFICATION_RECORDING_REVIEW);
		
		// Cancelling reports accepts either manage permission. SCHEDULED_REPORTS_MANAGE is itself
		// tied to REPORTS_MANAGE above.
		addIfAny(CANCEL_REPORTS, REPORTS_MANAGE, SCHEDULED_REPORTS_MANAGE);
		
		// permissions granted along with the admin permission, each mapped to a related access permission or null
		PERMISSION_FOR_ADMIN_GRANT = new HashMap<PssPermission, PssPermission>() {{
			// Recorder operation and the touch-assign family have no related permission, so their
			// values are null.
			put(PssPermission.RECORDER_OPERATE, null);
			put(PssPermission.RECORDER_TOUCH_ASSIGN, null);	
			put(PssPermission.RECORDER_TOUCH_ASSIGN_MULTI, null);
			put(PssPermission.RECORDER_TOUCH_ASSIGN_ALLOCATED, null);
			put(PssPermission.RECORDER_TOUCH_ASSIGN_ALLOCATE_NEW_DEVICE, null);
			// Each list permission maps to the access permission at the same scope, matching the
			// rules above that tie list to access.
			put(PssPermission.VIDEO_LIST_OWNED, PssPermission.VIDEO_ACCESS_OWNED);
			put(PssPermission.VIDEO_LIST_SHARED, PssPermission.VIDEO_ACCESS_SHARED);
			put(PssPermission.VIDEO_LIST_SUPERVISED, PssPermission.VIDEO_ACCESS_SUPERVISED);
			put(PssPermission.INCIDENT_LIST_OWNED, PssPermission.INCIDENT_ACCESS_OWNED);
			put(PssPermission.INCIDENT_LIST_SHARED, PssPermission.INCIDENT_ACCESS_SHARED);
			put(PssPermission.INCIDENT_LIST_SUPERVISED, PssPermission.INCIDENT_ACCESS_SUPERVISED);
			
			// VIDEO_IMPORT and VEHICLE_OPERATE also map to null.
			put(PssPermission.VIDEO_IMPORT, null);
			put(PssPermission.VEHICLE_OPERATE, null);
		}};
		
		// Double-brace initialisation creates an anonymous HashSet subclass. Its contents are set
		// here, but the set itself stays mutable.
		NON_RECORDER_ADMIN_PERMISSIONS = new HashSet<PssPermission>() {{
			add(PssPermission.RECORDER_OPERATE);
			add(PssPermission.RECORDER_TOUCH_ASSIGN);
			add(PssPermission.RECORDER_TOUCH_ASSIGN_MULTI);
			add(PssPermission.RECORDER_TOUCH_ASSIGN_ALLOCATED);
			add(PssPermission.RECORDER_TOUCH_ASSIGN_ALLOCATE_NEW_DEVICE);
			add(PssPermission.VIDEO_LIST_OWNED);
			add(PssPermission.VIDEO_LIST_SHARED);
			add(PssPermission.VIDEO_LIST_SUPERVISED);
			add(PssPermission.INCIDENT_LIST_OWNED);
			add(PssPermission.INCIDENT_LIST_SHARED);
			add(PssPermission.INCIDENT_LIST_SUPERVISED);
			
			// Beyond the entries shared with PERMISSION_FOR_ADMIN_GRANT, the set adds the
			// all-scope touch assign, RTSP view at every scope and Wi-Fi password view.
			add(PssPermission.RECORDER_TOUCH_ASSIGN_ALL);
			add(PssPermission.RECORDER_VIEW_RTSP_ALL);
			add(PssPermission.RECORDER_VIEW_RTSP_OWNED); 
			add(PssPermission.RECORDER_VIEW_RTSP_SUPERVISED);
			add(PssPermission.WIFI_PASSWORD_VIEW);
			
			add(PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DASHBOARD);
			
			add(PssPermission.ASSET_IMPORT);
			
			add(PssPermission.VEHICLE_OPERATE);
			
			add(PssPermission.MSI_PORTAL_SETTINGS_EDIT);

			add(PssPermission.PENDO_ANALYTICS_ACCEPT_AGREEMENT);
			add(PssPermission.LOGIN_OIDC_PROVIDER);
		}};
		
		// Every constant's dbOrdinal is collected, duplicates included. The duplicate check comes
		// later, so the hash is computed even for an id list that is about to be rejected.
		List<Integer> ordinals = new ArrayList<>();
		for (PssPermission p : PssPermission.values()){
			ordinals.add(p.dbOrdinal);
		}
		
		// Sorting makes the hash depend only on the set of ids, not on declaration order: ids 7,
		// 2, 5 and 2, 5, 7 both hash as 2, 5, 7.
		Collections.sort(ordinals);
		// short fingerprint of the set of db ordinals
		PERMISSIONS_HASH = DigestUtils.md5Hex(StringUtil.cList(ordinals)).substring(0, 10);

		// A local map used only to detect a repeated category/action/relationship key; it is
		// discarded after the loop.
		HashMap<String, PssPermission> uniqueActionMap = new HashMap<String, PssPermission>();
		for (PssPermission permission : PssPermission.values()) {
			// HashMap.put returns the constant previously stored under the same id, so a non-null
			// result means two constants share a dbOrdinal.
			PssPermission old = DB_ORDINAL_TO_PERMISSION.put(permission.dbOrdinal, permission);
			if (old!=null) {
				// The message names both clashing constants and suggests the id returned by
				// findFreeOrdinal. An Error thrown from a static initializer is not wrapped, so
				// class initialisation fails and any later use of the enum throws
				// NoClassDefFoundError.
				int free = findFreeOrdinal(PssPermission.values());
				throw new Error("PssPermissions have duplicate db ordinals " + old+" & "+permission + " try? " + free);
			}
			
			// Constants with a null action are skipped, so any number of them may share a category
			// and relationship.
			if(permission.action != null) {
				// String concatenation turns null into "null", so a null relationship still yields
				// a key ending in "::null". Two constants with equal category and action and no
				// relationship therefore clash.
				String key = permission.category + "::" + permission.action + "::" + permission.relationship;
				old = uniqueActionMap.put(key, permission);
				// A repeated key means two constants describe the same action on the same category
				// and relationship, and the Error aborts class loading here as well.
				if(old != null) {
					throw new Error("PssPermissions have duplicate category/action/relationship combo '"+old+"' & '"+permission+"'");
				}
			}
		}
	}

    /**
     * Registers newPermission so that it is granted exactly to the users who already hold
     * oldPermission.
     */
    private static void splitFrom(PssPermission newPermission, PssPermission oldPermission) {
        // put returns the previous predicate, so a second registration for the same permission
        // trips the assert when assertions are enabled; without them, the later predicate silently
        // replaces the earlier one.
        Predicate<Set<PssPermission>> old = AUTO_GRANT_PERMISSIONS.put(newPermission, perms ->
                perms.contains(oldPermission));
        assert old == null : "Two definitions for permission " + newPermission;
    }

    /**
     * The new permission will be auto-granted to users who already have *any* of the specified permissions
     */
    private static void addIfAny(PssPermission newPermission, PssPermission... oldPermissions) {
        // With no old permissions given, anyMatch over an empty stream is false, so the new
        // permission is never auto-granted.
        Predicate<Set<PssPermission>> old = AUTO_GRANT_PERMISSIONS.put(newPermission, perms ->
                Stream.of(oldPermissions).anyMatch(perms::contains));
        assert old == null : "Two definitions for permission " + newPermission;
    }

    /**
     * The new permission will be auto-granted to users who already have *all* of the specified permissions
     */
    private static void addIfAll(PssPermission newPermission, PssPermission... oldPermissions) {
        // With no old permissions given, allMatch over an empty stream is true, so the new
        // permission is auto-granted to every user.
        Predicate<Set<PssPermission>> old = AUTO_GRANT_PERMISSIONS.put(newPermission, perms ->
                Stream.of(oldPermissions).allMatch(perms::contains));
        assert old == null : "Two definitions for permission " + newPermission;
    }

    public static Set<PssPermission> getLoginPermissions() {
        // A fresh mutable set is built on each call, so callers may add to or remove from it
        // without affecting later calls.
        return new HashSet<>(Arrays.asList(LOGIN_MANAGER_WEBSITE, LOGIN_SWING_UI));
    }

    /**
     * HashMap.get returns null for a number that no constant uses, so callers must handle an
     * unknown stored value.
     */
    public static PssPermission fromDbOrdinal(int dbOrdinal) {
        return DB_ORDINAL_TO_PERMISSION.get(dbOrdinal);
    }

    /**
     * The category list here is an exclusion list, so the result holds every permission outside
     * AGENT_SPECIAL and NOTIFICATION_RECEIVE, including INTERNAL and REMOVED ones, sorted by name.
     */
    public static List<PssPermission> getAdminPermissions() {
        List<PssPermission> permissions = getPermissions(CollectionUtil.list(new PssPermissionCategory[]{
                PssPermissionCategory.AGENT_SPECIAL, PssPermissionCategory.NOTIFICATION_RECEIVE}));
        permissions.removeAll(NON_RECORDER_ADMIN_PERMISSIONS);
        return permissions;
    }

    public static List<PssPermission> getCategoryPermissions(PssPermissionCategory... categories) {
        Collection<PssPermissionCategory> cats = Arrays.asList(categories);

        List<PssPermission> permissions = new ArrayList<>(values().length);
        // Filters the already-pruned visible list, so INTERNAL, AGENT_SPECIAL and REMOVED
        // permissions are never returned, even if those categories are requested.
        for (PssPermission perm : getPermissions()) {
            if (cats.contains(perm.category)) {
                permissions.add(perm);
            }
        }

        return permissions;
    }

    /**
     * Get all the permissions, sorted by name
     */
    public static List<PssPermission> getPermissions() {
        //Exclude internal non-visitable permissions by default
        List<PssPermissionCategory> vis = CollectionUtil.list(new PssPermissionCategory[]{
                PssPermissionCategory.INTERNAL, PssPermissionCategory.AGENT_SPECIAL, PssPermissionCategory.REMOVED});
        return getPermissions(vis);
    }

    /**
     * Walks all constants, keeps those whose category is not excluded, and sorts them with
     * COMPARE_NAME; an empty exclusion collection returns every constant.
     */
    private static List<PssPermission> getPermissions(Collection<PssPermissionCategory> excludedCategories) {
        List<PssPermission> permissions = new ArrayList<>(values().length);
        for (PssPermission perm : values()) {
            if (!excludedCategories.contains(perm.category)) {
                permissions.add(perm);
            }
        }
        permissions.sort(COMPARE_NAME);
        return permissions;
    }

    /**
     * Returns the registered auto-grant entries that come after the given dbOrdinal, in registry
     * order. For example, with entries 10, 11 and 12 and an argument of 11, entries 10 and 11 are
     * skipped and only 12 is returned. If no entry matches the number, the result is empty.
     */
    public static Map<PssPermission, Predicate<Set<PssPermission>>> getAutoGrantPermissionMap(int lastAutoGrantedPermissionId) {
        LinkedHashMap<PssPermission, Predicate<Set<PssPermission>>> result = new LinkedHashMap<>();
        // Zero means nothing has been applied yet, so the result starts from the first entry.
        boolean foundId = lastAutoGrantedPermissionId == 0;
        for (Map.Entry<PssPermission, Predicate<Set<PssPermission>>> entry : AUTO_GRANT_PERMISSIONS.entrySet()) {
            if (!foundId) {
                // The matching entry itself is skipped by the continue, because it was already
                // granted; only entries after it are collected.
                foundId = entry.getKey().dbOrdinal == lastAutoGrantedPermissionId;
                continue;
            }
            // An entry with a null predicate is left out of the result, but its key can still
            // serve as the starting point above.
            if (entry.getValue() != null) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    public static int getLatestAutoGrantPermissionId() {
        // reduce((a, b) -> b) keeps the last key in iteration order. Passing this number back to
        // getAutoGrantPermissionMap therefore yields an empty map. With an empty registry,
        // Optional.get throws NoSuchElementException.
        return AUTO_GRANT_PERMISSIONS.keySet().stream().reduce((a, b) -> b).get().dbOrdinal;
    }

    /**
     * SQL for a schema upgrade step: grants newPermission to every principal that holds any of
     * oldPermissions and does not hold newPermission yet.
     */
    public static String upgradeSql(PssPermission newPermission, List<PssPermission> oldPermissions) {
        StringBuilder sb = new StringBuilder();
        sb.append("insert into permission (id, version, permission, principal) ");
        sb.append("select " + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + ", 0, " + newPermission.dbOrdinal + ", principal ");
        sb.append("from ( select distinct p.principal from permission p where p.permission in (");
        String sep = "";
        for (PssPermission oldPermission : oldPermissions) {
            sb.append(sep);
            sep = ",";
            sb.append(oldPermission.dbOrdinal);
        }
        sb.append(") ) as x ");
        sb.append("where not exists ( select * from permission cp where cp.permission = " + newPermission.dbOrdinal + " and cp.principal = x.principal )");
        return sb.toString();
    }

    /**
     * Marks permissions as advanced-only according to which optional features are licensed
     */
    public static void setVisibilityBasedOnLicensedFeatures() {
        // SETTINGS_MANAGE_ADVANCED and WIFI_PASSWORD_VIEW are set advanced-only regardless of
        // licence; every other assignment below is recomputed from the licence, so a repeat call
        // can also clear the flag.
        SETTINGS_MANAGE_ADVANCED.advancedOnly = true;

        boolean notificationsLicensed = PssOptionalFeature.hasNotification();
        // Category-wide calls overwrite any earlier per-permission value for members of that
        // category, so the order of statements in this method decides the final flag.
        makePermissionInCategoryAdvancedOnly(PssPermissionCategory.NOTIFICATION_RECEIVE, !notificationsLicensed);

        USER_EDIT_EMAIL_ALL.advancedOnly = !notificationsLicensed;
        USER_EDIT_EMAIL_SUPERVISED.advancedOnly = !notificationsLicensed;
        USER_EDIT_MOBILE_ALL.advancedOnly = !notificationsLicensed;
        USER_EDIT_MOBILE_SUPERVISED.advancedOnly = !notificationsLicensed;
        USER_TEST_EMAIL_NOTIFICATION_ALL.advancedOnly = !notificationsLicensed;
        USER_TEST_EMAIL_NOTIFICATION_SUPERVISED.advancedOnly = !notificationsLicensed;
        USER_TEST_MOBILE_NOTIFICATION_ALL.advancedOnly = !notificationsLicensed;
        USER_TEST_MOBILE_NOTIFICATION_SUPERVISED.advancedOnly = !notificationsLicensed;

        boolean createCompositeClipsLicensed = PssOptionalFeature.hasCreateCompositeClips();
        INCIDENT_CREATE_COMPOSITE_CLONED.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_CREATE_COMPOSITE_EXISTING.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_CREATE_COMPOSITE_NEW.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_EDIT_COMPOSITE_CLONED.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_EDIT_COMPOSITE_EXISTING.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_EDIT_COMPOSITE_NEW.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_DELETE_COMPOSITE_CLONED.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_DELETE_COMPOSITE_EXISTING.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_DELETE_COMPOSITE_NEW.advancedOnly = !createCompositeClipsLicensed;

        boolean devicesLicensed = PssOptionalFeature.hasDevices();
        DEVICE_TIMECODE_TRACK_EDIT.advancedOnly = !devicesLicensed;
        DEVICE_TIMECODE_TRACK_VIEW.advancedOnly = !devicesLicensed;

        boolean streamingLicenced = PssOptionalFeature.hasStreaming();
        STREAMING_SETTINGS_VIEW.advancedOnly = !streamingLicenced;
        STREAMING_SETTINGS_EDIT.advancedOnly = !streamingLicenced;
        // Streaming-server permissions stay hidden unless both streaming and devices are licensed.
        STREAMING_SERVER_VIEW.advancedOnly = !streamingLicenced || !devicesLicensed;
        STREAMING_SERVER_EDIT.advancedOnly = !streamingLicenced || !devicesLicensed;

        boolean clearanceLicenced = PssOptionalFeature.hasClearance();
        // Clearance settings need both the clearance and the streaming features.
        CLEARANCE_SETTINGS_VIEW.advancedOnly = !clearanceLicenced || !streamingLicenced;
        CLEARANCE_SETTINGS_EDIT.advancedOnly = !clearanceLicenced || !streamingLicenced;

        boolean centralManagerLicenced = PssOptionalFeature.hasCentralManager();
        EDGE_CONTROLLER_IMAGES_VIEW.advancedOnly = !centralManagerLicenced;
        EDGE_CONTROLLER_IMAGES_EDIT.advancedOnly = !centralManagerLicenced;
        VIDEO_FETCH_OWNED.advancedOnly = !centralManagerLicenced;
        VIDEO_FETCH_SHARED.advancedOnly = !centralManagerLicenced;
        VIDEO_FETCH_SUPERVISED.advancedOnly = !centralManagerLicenced;
        VIDEO_FETCH_ALL.advancedOnly = !centralManagerLicenced;
        VIDEO_FETCH_LARGE_UPLOAD.advancedOnly = !centralManagerLicenced;

        boolean mediaFieldsLicensed = PssOptionalFeature.hasMediaProps();
        VIDEO_EDIT_CUSTOM_FIELD_ALL.advancedOnly = !mediaFieldsLicensed;
        VIDEO_EDIT_CUSTOM_FIELD_OWNED.advancedOnly = !mediaFieldsLicensed;
        VIDEO_EDIT_CUSTOM_FIELD_SUPERVISED.advancedOnly = !mediaFieldsLicensed;
        VIDEO_EDIT_CUSTOM_FIELD_SHARED.advancedOnly = !mediaFieldsLicensed;
        // These two flags are overwritten below once the incidents licence is known, so their
        // final value needs both incidents and media fields.
        AUTO_INCIDENT_CREATION_SETTINGS_VIEW.advancedOnly = !mediaFieldsLicensed;
        AUTO_INCIDENT_CREATION_SETTINGS_EDIT.advancedOnly = !mediaFieldsLicensed;

        boolean assetImportLicensed = PssOptionalFeature.hasAssetImport();
        IMPORT_PROFILE_VIEW.advancedOnly = !assetImportLicensed;
        IMPORT_PROFILE_EDIT.advancedOnly = !assetImportLicensed;
        IMPORT_PROFILE_IMPORT.advancedOnly = !assetImportLicensed;
        IMPORT_PROFILE_EXPORT.advancedOnly = !assetImportLicensed;
        makePermissionInCategoryAdvancedOnly(PssPermissionCategory.ASSET_MANAGEMENT, !assetImportLicensed);

        boolean childIncidentsLicensed = PssOptionalFeature.hasNestedIncident();
        INCIDENT_CREATE_FROM_INCIDENT.advancedOnly = !childIncidentsLicensed;
        INCIDENT_ADD_TO_EXISTING_INCIDENT.advancedOnly = !childIncidentsLicensed;
        INCIDENT_ADD_TO_INCIDENT_OWNED.advancedOnly = !childIncidentsLicensed;
        INCIDENT_ADD_TO_INCIDENT_SHARED.advancedOnly = !childIncidentsLicensed;
        INCIDENT_ADD_TO_INCIDENT_SUPERVISED.advancedOnly = !childIncidentsLicensed;
        INCIDENT_ADD_TO_INCIDENT_ALL.advancedOnly = !childIncidentsLicensed;

        boolean tvmLicensed = PssOptionalFeature.hasTvm();
        TVM_SETTINGS_VIEW.advancedOnly = !tvmLicensed;
        TVM_SETTINGS_EDIT.advancedOnly = !tvmLicensed;
        makePermissionInCategoryAdvancedOnly(PssPermissionCategory.TVM, !tvmLicensed);

        boolean selfServiceLicensed = PssOptionalFeature.hasSelfService();
        // Self-service settings need the notifications feature as well as self service.
        SELF_SERVICE_SETTINGS_VIEW.advancedOnly = !selfServiceLicensed || !notificationsLicensed;
        SELF_SERVICE_SETTINGS_EDIT.advancedOnly = !selfServiceLicensed || !notificationsLicensed;
        SELF_SERVICE_SETTINGS_IMPORT.advancedOnly = !selfServiceLicensed || !notificationsLicensed;
        SELF_SERVICE_SETTINGS_EXPORT.advancedOnly = !selfServiceLicensed || !notificationsLicensed;

        boolean onvifPssAuthLicensed = PssOptionalFeature.hasOnvifPssAuth();
        RECORDER_VIEW_RTSP_OWNED.advancedOnly = !onvifPssAuthLicensed;
        RECORDER_VIEW_RTSP_SUPERVISED.advancedOnly = !onvifPssAuthLicensed;
        RECORDER_VIEW_RTSP_ALL.advancedOnly = !onvifPssAuthLicensed;

        boolean userImportToolLicensed = PssOptionalFeature.hasUserImportTool();
        USER_IMPORT_TOOL_SETTINGS_VIEW.advancedOnly = !userImportToolLicensed;
        USER_IMPORT_TOOL_SETTINGS_EDIT.advancedOnly = !userImportToolLicensed;

        boolean incidentsLicences = PssOptionalFeature.hasIncidents();
        AUTO_INCIDENT_CREATION_SETTINGS_VIEW.advancedOnly = !incidentsLicences || !mediaFieldsLicensed;
        AUTO_INCIDENT_CREATION_SETTINGS_EDIT.advancedOnly = !incidentsLicences || !mediaFieldsLicensed;

        WIFI_PASSWORD_VIEW.advancedOnly = true;

        boolean apiKeyBearerAuthLicensed = PssOptionalFeature.hasApiKeyBearerAuth();
        API_KEY_BEARER_SETTINGS_VIEW.advancedOnly = !apiKeyBearerAuthLicensed;
        API_KEY_BEARER_SETTINGS_EDIT.advancedOnly = !apiKeyBearerAuthLicensed;

        boolean fipsLicensed = PssOptionalFeature.hasFips();
        CRYPTOGRAPHY_SETTINGS_VIEW.advancedOnly = !fipsLicensed;
        CRYPTOGRAPHY_SETTINGS_EDIT.advancedOnly = !fipsLicensed;
        
        boolean cceRecordingsLicensed = PssOptionalFeature.hasCCEvidenceRecordings();
        MANAGE_CCE_EXPORT_VIEW.advancedOnly = !cceRecordingsLicensed;

        boolean companionAppLicensed = PssOptionalFeature.hasCompanionApp();
        // Mobile-app streaming is shown only when both devices and the companion app are licensed.
        MOBILE_APP_ALLOW_STREAMING.advancedOnly = !devicesLicensed || !companionAppLicensed;

        boolean aiTranscriptionLicensed = PssOptionalFeature.hasAiTranscription();
        ASSISTED_TRANSCRIPTION_SETTINGS_VIEW.advancedOnly = !aiTranscriptionLicensed;
        ASSISTED_TRANSCRIPTION_SETTINGS_EDIT.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_SUBMIT_ASSISTED_TRANSCRIPTION_ALL.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_SUBMIT_ASSISTED_TRANSCRIPTION_OWNED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_SUBMIT_ASSISTED_TRANSCRIPTION_SHARED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_SUBMIT_ASSISTED_TRANSCRIPTION_SUPERVISED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_EDIT_ASSISTED_TRANSCRIPTION_ALL.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_EDIT_ASSISTED_TRANSCRIPTION_OWNED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_EDIT_ASSISTED_TRANSCRIPTION_SHARED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_EDIT_ASSISTED_TRANSCRIPTION_SUPERVISED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_VIEW_ASSISTED_TRANSCRIPTION_ALL.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_VIEW_ASSISTED_TRANSCRIPTION_OWNED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_VIEW_ASSISTED_TRANSCRIPTION_SHARED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_VIEW_ASSISTED_TRANSCRIPTION_SUPERVISED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_VERIFY_ASSISTED_TRANSCRIPTION_ALL.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_VERIFY_ASSISTED_TRANSCRIPTION_OWNED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_VERIFY_ASSISTED_TRANSCRIPTION_SHARED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_VERIFY_ASSISTED_TRANSCRIPTION_SUPERVISED.advancedOnly = !aiTranscriptionLicensed;
        VIDEO_SEARCH_ASSISTED_TRANSCRIPTION.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_SUBMIT_ASSISTED_TRANSCRIPTION_ALL.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_SUBMIT_ASSISTED_TRANSCRIPTION_OWNED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_SUBMIT_ASSISTED_TRANSCRIPTION_SHARED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_SUBMIT_ASSISTED_TRANSCRIPTION_SUPERVISED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_EDIT_ASSISTED_TRANSCRIPTION_ALL.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_EDIT_ASSISTED_TRANSCRIPTION_OWNED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_EDIT_ASSISTED_TRANSCRIPTION_SHARED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_EDIT_ASSISTED_TRANSCRIPTION_SUPERVISED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_VIEW_ASSISTED_TRANSCRIPTION_ALL.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_VIEW_ASSISTED_TRANSCRIPTION_OWNED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_VIEW_ASSISTED_TRANSCRIPTION_SHARED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_VIEW_ASSISTED_TRANSCRIPTION_SUPERVISED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_VERIFY_ASSISTED_TRANSCRIPTION_ALL.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_VERIFY_ASSISTED_TRANSCRIPTION_OWNED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_VERIFY_ASSISTED_TRANSCRIPTION_SHARED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_VERIFY_ASSISTED_TRANSCRIPTION_SUPERVISED.advancedOnly = !aiTranscriptionLicensed;
        INCIDENT_SEARCH_ASSISTED_TRANSCRIPTION.advancedOnly = !aiTranscriptionLicensed;
    }

    /**
     * Applies one flag value to every constant in the category, whether or not it was set
     * individually earlier.
     */
    private static void makePermissionInCategoryAdvancedOnly(PssPermissionCategory category, boolean advancedOnly) {
        for (PssPermission p : PssPermission.values()) {
            if (p.category == category) {
                p.advancedOnly = advancedOnly;
            }
        }
    }

    /**
     * This is the text shown in the UI indicating what the permission is.
     */
    private final String description;

    /**
     * Defaults to dbOrdinal when no explicit value is given; getDisplayOrder only uses it for
     * permissions without an action.
     */
    public final double displayOrder;

    /**
     * Some permissions should only ever be visible if they are part of an advanced package. These are permissions
     * that should not be given to users in the majority of licenses.
     */
    private boolean advancedOnly;

    /**
     * Leaves action, relationship and displayOrder null, so displayOrder falls back to the
     * ordinal.
     */
    PssPermission(int ordinal, String description, PssPermissionCategory category) {
        this(ordinal, description, category, null, null, null);
    }

    PssPermission(int ordinal, String description, PssPermissionCategory category, double displayOrder) {
        this(ordinal, description, category, null, null, displayOrder);
    }

    PssPermission(int ordinal, String description, PssPermissionCategory category, PssPermissionAction action, PssPermissionRelationship relationship) {
        this(ordinal, description, category, action, relationship, null);
    }

    PssPermission(int ordinal, String description, PssPermissionCategory category, PssPermissionAction action, PssPermissionRelationship relationship, Double displayOrder) {
        // Action and relationship must be both set or both null, because getDisplayOrder uses
        // relationship whenever action is non-null; the check runs only with assertions enabled.
        assert (action != null) == (relationship != null) : "bad permissions " + ordinal + " " + description;
        this.dbOrdinal = ordinal;
        this.category = category;
        // Runs while the enum class initialises, so the manager name is substituted once for each
        // constant and is fixed from then on.
        this.description = description.replace("%MGR%", Brand.getManagerName());
        this.action = action;
        this.relationship = relationship;
        // For example, a constant built with ordinal 42 and no display order gets 42.0.
        this.displayOrder = displayOrder == null ? ordinal : displayOrder;
    }

    /**
     * Returns the lowest ordinal from 1 upwards that no value uses, or 0 if there is none
     */
    private static int findFreeOrdinal(PssPermission[] values) {
        // Uses dbOrdinal. For constants with ids 1, 2 and 4, the candidates 1 and 2 are present
        // and the loop returns 3.
        List<Integer> list = Stream.of(values).map(p -> p.dbOrdinal).toList();
        for (int i = 1; i < values.length + 1; i++) {
            if (!list.contains(i)) {
                return i;
            }
        }
        return 0;
    }

    public PssPermissionCategory getCategory() {
        return this.category;
    }

    public String getDescription() {
        return this.description;
    }

    public PssPermissionAction getAction() {
        return action;
    }

    public PssPermissionRelationship getRelationship() {
        return relationship;
    }

    /**
     * Builds an integer sort key: category first, then actionless permissions in a band after the
     * action-based ones. For example, category 2 with no action and a displayOrder of 5.5 gives
     * 2,000,000 + 900,550 = 2,900,550. Category 2 with action 3 and relationship 1 gives
     * 2,000,013.
     */
    public int getDisplayOrder() {
        int result = category.ordinal() * 1000000;
        if (this.action == null) {
            // The cast truncates, so display orders that differ by less than 0.01 can share a key.
            result += (int) (900000.0 + displayOrder * 100.0);
        } else {
            // Keys stay distinct between actions only while relationship ordinals are below 4, and
            // actioned keys stay under the 900000 band only while action*4+relationship is smaller
            // than that.
            result += action.ordinal() * 4 + relationship.ordinal();
        }
        return result;
    }

    /**
     * Allow them to be shown as a string
     */
    @Override
    public String toString() {
        // Lists and combo boxes therefore show the branded description; name() still gives the
        // constant name.
        return this.getDescription();
    }

    /**
     * Whether this permission is only shown as part of an advanced package
     */
    public boolean isAdvancedOnly() {
        // False until setVisibilityBasedOnLicensedFeatures sets it, and after that it holds the
        // value from the most recent call.
        return advancedOnly;
    }

}
