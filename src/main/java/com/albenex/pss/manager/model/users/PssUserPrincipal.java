/*
 * Maps one row of the pss_user_principals join table. Each row pairs a user with a principal, both
 * PssUserOrGroup rows, under a composite key of the two ids that PssUserPrincipalId describes.
 */
package com.albenex.pss.manager.model.users;

import com.albenex.pss.database.hibernate.HibernateJoinEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "pss_user_principals")
@IdClass(PssUserPrincipalId.class)
public class PssUserPrincipal implements HibernateJoinEntity {
	@Id
	@Column(name = "user_id")
	private Long userId;

	@Id
	@Column(name = "principal_id")
	private Long principalId;

	/**
	 * The user_id column backs both the id field and this relation. With insertable and updatable
	 * false, only the Long ids write the column, and the relation just loads the referenced
	 * entity.
	 */
	@ManyToOne
	@JoinColumn(name = "user_id", referencedColumnName = "id", insertable = false, updatable = false, foreignKey = @ForeignKey(name = "fk_pss_user_principals_user_id"))
	private PssUserOrGroup user;

	@ManyToOne
	@JoinColumn(name = "principal_id", referencedColumnName = "id", insertable = false, updatable = false, foreignKey = @ForeignKey(name = "fk_pss_user_principals_principal_id"))
	private PssUserOrGroup principal;

	public PssUserOrGroup getUser() {
		return user;
	}

	public PssUserOrGroup getPrincipal() {
		return principal;
	}
}
