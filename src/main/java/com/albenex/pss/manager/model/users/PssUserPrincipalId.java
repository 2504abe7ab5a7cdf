/*
 * Key pairing a user id with a principal id, compared by value through both fields.
 */
package com.albenex.pss.manager.model.users;

import java.io.Serializable;
import java.util.Objects;

/**
 * The composite key of PssUserPrincipal: the user's id and the principal's id.
 */
public class PssUserPrincipalId implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The field names match the userId and principalId attributes of PssUserPrincipal_.
	 */
	private Long userId;
	private Long principalId;

	public PssUserPrincipalId() {
	}

	public PssUserPrincipalId(Long userId, Long principalId) {
		this.userId = userId;
		this.principalId = principalId;
	}

	public Long getUserId() {
		return userId;
	}

	public Long getPrincipalId() {
		return principalId;
	}

	@Override
	public boolean equals(Object o) {
		// Null ids compare equal to null ids, so two unsaved keys are equal.
		return o instanceof PssUserPrincipalId that && Objects.equals(userId, that.userId)
				&& Objects.equals(principalId, that.principalId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(userId, principalId);
	}
}
