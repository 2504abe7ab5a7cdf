package com.albenex.pss.manager.model;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;

import java.io.Serializable;
import java.util.Objects;

/**
 * A network of a Wi-Fi profile together with what devices may do on it. Stored as one row of
 * wifi_profile_network.
 */
@Embeddable
public class WifiNetworkWithBehaviour implements Serializable {
	private static final long serialVersionUID = 1L;

	private WifiNetwork network;
	private WifiNetworkBehaviour behaviour;

	protected WifiNetworkWithBehaviour() {
		this(new WifiNetwork(), new WifiNetworkBehaviour());
	}

	public WifiNetworkWithBehaviour(WifiNetwork network, WifiNetworkBehaviour behaviour) {
		this.network = network;
		this.behaviour = behaviour;
	}

	@Embedded
	public WifiNetwork getNetwork() {
		return network;
	}

	protected void setNetwork(WifiNetwork network) {
		this.network = network;
	}

	/** Never null: rows stored without behaviour columns allow everything. */
	@Embedded
	public WifiNetworkBehaviour getBehaviour() {
		if (behaviour == null)
			behaviour = new WifiNetworkBehaviour();
		return behaviour;
	}

	protected void setBehaviour(WifiNetworkBehaviour behaviour) {
		this.behaviour = behaviour;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof WifiNetworkWithBehaviour that && Objects.equals(network, that.network)
				&& Objects.equals(getBehaviour(), that.getBehaviour());
	}

	@Override
	public int hashCode() {
		return Objects.hash(network, getBehaviour());
	}

	@Override
	public String toString() {
		return String.valueOf(network);
	}
}
