/*
 * Gives criteria queries typed handles on the stored properties of a vehicle network profile, so
 * that a renamed or retyped property breaks the build rather than a query at run time. Each field
 * is a static volatile handle that the persistence provider sets; every one is null until the
 * persistence unit has started, and the handles of the base entity come from its metamodel
 * superclass.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.webserver.api.dto.VehicleNetworkProfileAdto;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;
import java.util.Date;
import java.util.UUID;

/**
 * JPA static metamodel for VehicleNetworkProfile, filled by the provider at startup.
 */
@StaticMetamodel(VehicleNetworkProfile.class)
public abstract class VehicleNetworkProfile_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<VehicleNetworkProfile, String> name;
	public static volatile SingularAttribute<VehicleNetworkProfile, Date> deletionTimeStamp;
	/**
	 * Typed by the enum of the API transfer object, so the entity keeps that same enum for its
	 * radio type.
	 */
	public static volatile SingularAttribute<VehicleNetworkProfile, VehicleNetworkProfileAdto.VNWirelessRadioType> wirelessRadioType;
	public static volatile SingularAttribute<VehicleNetworkProfile, String> wirelessRadioIPAddress;
	public static volatile SingularAttribute<VehicleNetworkProfile, String> wirelessRadioUsername;
	public static volatile SingularAttribute<VehicleNetworkProfile, String> wirelessRadioPassword;
	public static volatile SingularAttribute<VehicleNetworkProfile, Boolean> lanDhcpEnabled;
	public static volatile SingularAttribute<VehicleNetworkProfile, String> lanIPAddress;
	public static volatile SingularAttribute<VehicleNetworkProfile, String> lanGateway;
	public static volatile SingularAttribute<VehicleNetworkProfile, String> lanNetworkMask;
	public static volatile SingularAttribute<VehicleNetworkProfile, UUID> uuid;
	/**
	 * List handles name collections; a criteria query reaches their elements through a join rather
	 * than a plain path.
	 */
	public static volatile ListAttribute<VehicleNetworkProfile, VehicleWifiNetwork> networks;
	public static volatile ListAttribute<VehicleNetworkProfile, VehicleNetworkProfileIpCamera> ipCameras;
	/**
	 * The handle on the entity type itself, through which other attributes can also be looked up
	 * by name.
	 */
	public static volatile EntityType<VehicleNetworkProfile> class_;
}

