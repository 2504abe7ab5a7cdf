package com.albenex.pss.manager.logic.recordingreview.recordingallocations.services;

import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.Map;
import java.util.Set;

/**
 * Record containing supervisors and supervisees and their supervision relations to each other.
 * The user and group lists are flattened meaning that supervision links are only maintained between a user
 * and a supervised individual user (e.g. they appear in the list of users supervised by a group the user
 * is part of). Group supervisors are treated as supervisors of their individual user constituents (members)
 * and not the group itself.
 */
public record SupervisorSuperviseeRelations(
	Map<PssUserOrGroup, Set<PssUserOrGroup>> supervisorsToSupervisees,
	Set<PssUserOrGroup> allFlattenedSupervisees,
	//Cache to map groups to their flattened members (i.e. just individual users).
	Map<PssUserOrGroup, Set<PssUserOrGroup>> groupToMembersCache
) {}
