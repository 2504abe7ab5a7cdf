/*
 * Mapped superclass for entities whose ids come from hibernate_sequence2, allocated in blocks of
 * ALLOCATION_SIZE, with a version for optimistic locking. It also builds SQL fragments for taking
 * the next id directly in SQL, including the legacy formula on hibernate_sequence.
 */
package com.albenex.pss.database.hibernate;

import com.albenex.pss.database.service.DaoSqlDialect;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Version;
import jakarta.validation.constraints.NotNull;

@MappedSuperclass
public abstract class HibernateEntity extends HibernateEntityBase {
  public static final int ALLOCATION_SIZE = 20;

  @Override
  @Id
  @GeneratedValue(generator = "hibernate_generator", strategy = GenerationType.SEQUENCE)
  @SequenceGenerator(
      name = "hibernate_generator",
      sequenceName = "hibernate_sequence2",
      allocationSize = ALLOCATION_SIZE)
  public Long getId() {
    return id;
  }

  @Override
  @Version
  @NotNull
  public Long getVersion() {
    return version;
  }


  private static final DaoSqlDialect D = new DaoSqlDialect();

  
  public static final int LEGACY_ALLOCATION_SIZE = 11;
	
	/**
	 * Legacy ids are scaled from the old sequence. For example, a sequence value of 5 gives 5 * 11
	 * + 1 = 56.
	 */
	public static String LEGACY_NEXT_HIBERNATE_ID_SQL() { return D.nextSequenceValue("hibernate_sequence")+" * "+LEGACY_ALLOCATION_SIZE+" + 1"; }
	public static String NEXT_HIBERNATE_ID_SQL() { return D.nextSequenceValue("hibernate_sequence2"); }

}
