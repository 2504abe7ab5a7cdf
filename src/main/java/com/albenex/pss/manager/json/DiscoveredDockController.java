/*
 * Data object for a dock controller's discovery report, filled from the PUT body by
 * JsonRequestParser. address is the one field set by code rather than from the payload, through
 * the one setter. The rest are read-only getters that return fields as stored. Boxed fields and
 * strings are null when the payload omits them.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerConfiguration;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.StaticNetworkOptions;

/**
 * JSON version of A dock controller device discovery response
 */
public class DiscoveredDockController {
	/**
	 * Being transient, it is left out of Java serialization and, under Gson's default rules, out
	 * of JSON, so the payload cannot set it; DiscoveryIcbHandler fills it from the connection.
	 */
	private transient String address;
	
	private String did;
	private String name;
	private String serialNumber;
	private String hardwareRevision;
	private DockControllerController.Mode mode;
	private String basestationUuid;
	private String basestationHost;

	private DockControllerConfiguration.NetworkingType networkType;
	private StaticNetworkOptions staticNetworkOptions;

	private String[] discoveryMessages;
	/**
	 * Boxed types let an absent value stay null instead of defaulting to 0 or false.
	 */
	private Integer svnRevision;
	private String svnUrlTail;
	private String imgUuid;

	private String agentId;
	
	private String apiHost;
	private Integer apiPort;
	private Boolean apiSsl;
	private String apiKey;
	
	
	public String getDid() {
		return did;
	}

	
	public String getAddress() {
		return address;
	}

	
	public String getName() {
		return name;
	}

	
	public String getSerialNumber() {
		return serialNumber;
	}

	
	public String getHardwareRevision() {
		return hardwareRevision;
	}

	
	public DockControllerController.Mode getMode() {
		return mode;
	}


	public String getBasestationUuid() {
		return basestationUuid;
	}
	
	
	public String getBasestationHost() {
		return basestationHost;
	}
	
	
	/**
	 * Only mutator; called after parsing and before the object is passed to discovery.
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	
	public DockControllerConfiguration.NetworkingType getNetworkType() {
		return networkType;
	}


	public StaticNetworkOptions getStaticNetworkOptions() {
		return staticNetworkOptions;
	}


	/**
	 * Returns the stored array itself, so changes a caller makes to it show up in this object.
	 */
	public String[] getDiscoveryMessages() {
		return discoveryMessages;
	}


	public Integer getSvnRevision() {
		return svnRevision;
	}


	public String getSvnUrlTail() {
		return svnUrlTail;
	}


	public String getImgUuid() {
		return imgUuid;
	}


	public String getAgentId() {
		return agentId;
	}


	public String getApiHost() {
		return apiHost;
	}

	
	public Integer getApiPort() {
		return apiPort;
	}


	public Boolean getApiSsl() {
		return apiSsl;
	}


	public String getApiKey() {
		return apiKey;
	}
}
