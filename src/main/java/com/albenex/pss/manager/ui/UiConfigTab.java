/*
 * Builds the "UI" tab of the configuration dialog, where the operator picks how this Manager
 * service is reached: from this PC, over any network interface with or without SSL, or on a custom
 * host and port. The tab wraps a ServiceAddressPanel whose combo box is preset from the current
 * ServerAddress, and a NetworkAddressField that is shown only while the custom option is selected.
 * When the dialog validates, validateTab has the panel test-bind a changed address on a
 * ServerSocket and then ask the operator to confirm. If either step fails, the dialog is switched
 * back to this tab. getUpdatedServiceAddress rebuilds the address from the widgets on every call.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.InputDialogPanel2;
import com.albenex.pss.manager.ui.components.NetworkAddressField;
import com.albenex.pss.manager.ui.components.UiPanel;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class UiConfigTab extends InputDialogPanel2 {

	private static final long serialVersionUID = 1L;

	private static final Log LOG = Log.makeLog();

	/**
	 * Address in force when the tab was built; the panel uses it to preselect an option and to
	 * detect changes.
	 */
	private ServerAddress serviceAddress;

	private ServiceAddressPanel serviceAddressPanel;

	public UiConfigTab(final InputDialog dialog, ServerAddress serviceAddress) {
		// This tab (pane) will be shown in the tabs within the configuration dialog box.
		super(dialog, "UI", null);
		this.serviceAddress = serviceAddress;
		// Must run after serviceAddress is assigned, because the panel built here reads it
		// straight away.
		initialiseUi();
	}

	private void initialiseUi() {
		// service address
		InputDialogPanel servicesPanel = new InputDialogPanel(inputDialog, null, "Accessing this service");
		servicesPanel.addText(StringUtil.html("How can this Manager service be accessed?", 95));
		serviceAddressPanel = new ServiceAddressPanel(inputDialog, serviceAddress);
		servicesPanel.addComponent(serviceAddressPanel, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		addComponent(servicesPanel, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		addVerticalFiller();
	}

	@Override
	public boolean validateTab() {
		// validateField returns false for an unresolvable host or when the operator declines a
		// dialog; either way the dialog is brought to this tab so the field is in view.
		if (!serviceAddressPanel.validateField(this)) {
			inputDialog.setTab(this);
			return false;
		}
		return true;
	}

	public ServerAddress getUpdatedServiceAddress() {
		// Not cached: the address is rebuilt from the combo box or custom field each time, so it
		// reflects edits that are not yet saved.
		return serviceAddressPanel.getServiceAddress();
	}

	/**
	 * Shows the service access network addresses. Can be configured as local only, available on all existing network
	 * interfaces, or only available on a specific address.
	 * 
	 */
	private static class ServiceAddressPanel extends UiPanel {

		private static final long serialVersionUID = 1L;

		private static final String ADDRESS_LOCAL = "From this PC only";

		private static final String ADDRESS_EXTERNAL = "Over a network connection";

		private static final String ADDRESS_EXTERNAL_SSL = "Over a secure SSL network connection";

		private static final String ADDRESS_CUSTOM = "On a custom service address:";

		/**
		 * Order here is the order shown in the combo box; calculateAddressOption and
		 * getServiceAddress match on these exact strings, so they must stay in step.
		 */
		private static final String[] OPTIONS = { ADDRESS_LOCAL, ADDRESS_EXTERNAL, ADDRESS_EXTERNAL_SSL, ADDRESS_CUSTOM };

		/**
		 * Baseline for preselecting the option, seeding the custom field and deciding in
		 * validateField whether anything changed.
		 */
		private ServerAddress originalServiceAddress;

		private JComboBox<String> addressField;

		private NetworkAddressField customAddressField;

		public ServiceAddressPanel(InputDialog inputDialog, ServerAddress serviceAddress) {
			super(inputDialog);
			originalServiceAddress = serviceAddress;
			initialiseUi();
		}

		private void initialiseUi() {
			setLayout(new BorderLayout());

			// address choice
			addressField = new JComboBox<String>(OPTIONS);
			// The selection is set before the listener is attached, so it does not call
			// updateCustomFieldVisibility while customAddressField is still null.
			addressField.setSelectedItem(calculateAddressOption());
			addressField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					updateCustomFieldVisibility();
				}
			});
			add(addressField, BorderLayout.NORTH);

			// custom address field
			customAddressField = new NetworkAddressField(this, originalServiceAddress);
			customAddressField.setBorder(BorderFactory.createEmptyBorder(5, 0, 2, 0));
			customAddressField.setHostLabel("Custom host:");
			// An empty host is accepted so a custom entry can listen on all local addresses on a
			// non-default port.
			customAddressField.setAllowEmptyHost(true);
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(customAddressField, BorderLayout.EAST);
			add(panel, BorderLayout.SOUTH);
			
			// Syncs visibility with the preselected option, since no action event has fired for
			// it.
			updateCustomFieldVisibility();
		}

		@Override
		public Dimension getPreferredSize() {
			// BorderLayout skips hidden children, so the width is raised to the custom field's
			// width and the panel does not change width when that field is toggled.
			Dimension dim = super.getPreferredSize();
			int customWidth = customAddressField.getPreferredSize().width;
			if (customWidth > dim.width) {
				dim.width = customWidth;
			}
			return dim;
		}
		
		private void updateCustomFieldVisibility() {
			LOG.info("selectedItem=" + addressField.getSelectedItem() + ", =custom? = " + ADDRESS_CUSTOM.equals(addressField.getSelectedItem()));
			customAddressField.setVisible(ADDRESS_CUSTOM.equals(addressField.getSelectedItem()));
			// Relays out the panel so the dialog makes room for the field or reclaims its space.
			revalidate();
		}
		
		/**
		 * Any non-default port means custom, because the three fixed options all use the default
		 * port. Example: an empty host on the default port with SSL gives the SSL network option,
		 * while a local address with SSL falls through to custom, since the local option never
		 * uses SSL.
		 */
		private String calculateAddressOption() {
			if (originalServiceAddress.port != InitSettings.DEFAULT_PSS_SERVICE_PORT) {
				return ADDRESS_CUSTOM;
			}
			if (StringUtil.isEmpty(originalServiceAddress.host)) {
				return originalServiceAddress.useSsl ? ADDRESS_EXTERNAL_SSL : ADDRESS_EXTERNAL;
			}
			if (originalServiceAddress.isLocal() && !originalServiceAddress.useSsl) {
				return ADDRESS_LOCAL;
			}
			return ADDRESS_CUSTOM;
		}
		
		public boolean validateField(InputDialogPanel2 tab) {
			// check the new address can be resolved and bound
			ServerAddress newAddress = getServiceAddress();
			// Addresses that sameAddress reports as unchanged skip the bind test.
			if (!newAddress.sameAddress(originalServiceAddress, false)) {
				ServerSocket sock = null;
				try {
					// getByName throws UnknownHostException for a host that cannot be resolved;
					// that is reported below and rejects the address.
					InetAddress inetAddress = StringUtil.isEmpty(newAddress.host) ? null : InetAddress.getByName(newAddress.host);
					// Binding a ServerSocket shows that this host can listen on the address, and
					// the backlog of 50 does not matter. An empty host binds to all local
					// addresses.
					sock = new ServerSocket(newAddress.port, 50, inetAddress);
					// The short timeout makes accept end after 250 ms; a timeout or an accepted
					// connection both leave the address accepted.
					sock.setSoTimeout(250);
					sock.accept();
					// if this is successful then it is ok.
				} catch (UnknownHostException e) {
					tab.getInputDialog().errorBox(tab, "Server address", "The server address " + newAddress.host + " on port " + newAddress.port + " could not be resolved.");
					return false;
				} catch (SocketTimeoutException e) {
					// We expect this because we are accepting connections.
				} catch (IOException e) {
					// there was another exception, should ask if this is ok ...
					if (JOptionPane.showConfirmDialog(getWindow(), StringUtil.wrap(String.format("If you have specified an incorrect address then you may be left unable to connect to the service.\n \nAre you sure this is the correct address?"), 70), "Unable to verify service address", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
						// Other I/O failures, such as the port already being in use, can be
						// overridden by the operator; only an answer other than Yes rejects.
						return false;
					}
				} finally {
					if (sock != null) {
						try {
							// Releases the port so the service can bind it later; close errors are
							// ignored because the outcome is already decided.
							sock.close();
						} catch (Throwable th) {
						}
					}
				}
			}
			
			// check with the operator that they are OK to change these settings
			if (!newAddress.equals(originalServiceAddress)) {
				// This check uses equals rather than sameAddress, so it can ask for confirmation
				// even when the bind test was skipped.
				String listenString = "The Service will now start listening on ";
				if (newAddress.useSsl) {
					listenString += "a secure SSL connection on ";
				}
				listenString += "port " + newAddress.port + " on ";
				if (newAddress.isLocal()) {
					listenString += "the localhost address.";
				}
				else if (newAddress.isAnyAddress()) {
					listenString += "these addresses:\n \n";
					// For a listener on all addresses, each address from
					// ServerAddress.getAddresses is listed so the operator sees where clients can
					// connect.
					List<String> newAddresses = ServerAddress.getAddresses();
					for (String address : newAddresses) {
						listenString += "  " + address + "\n";
					}
					listenString += "\n";
				}
				else {
					listenString += newAddress.host + ".";
				}
				// Only OK accepts the change; Cancel or closing the box returns false and keeps
				// the old address.
				if (JOptionPane.showConfirmDialog(getWindow(), StringUtil.wrap(String.format("%s\n \nAny windows clients, including this one, will lose their current connection and will attempt to reconnect on the new address.", listenString), 70), "Change service address", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
					return false;
				}
			}
			return true;
		}
		
		public ServerAddress getServiceAddress() {
			Object selected = addressField.getSelectedItem();
			if (ADDRESS_LOCAL.equals(selected)) {
				// The fixed options ignore the custom field and use the default port; an empty
				// host means all interfaces, matching how calculateAddressOption reads them back.
				return new ServerAddress("127.0.0.1", InitSettings.DEFAULT_PSS_SERVICE_PORT, false);
			}
			if (ADDRESS_EXTERNAL.equals(selected)) {
				return new ServerAddress("", InitSettings.DEFAULT_PSS_SERVICE_PORT, false);
			}
			if (ADDRESS_EXTERNAL_SSL.equals(selected)) {
				return new ServerAddress("", InitSettings.DEFAULT_PSS_SERVICE_PORT, true);
			}
			else {
				// Reached only for the custom option, which takes its address from the custom
				// field.
				return customAddressField.getAsServerAddress();
			}
		}
		
	}

}
