/*
 * Edits a server address as a host field, a port field and an SSL box in one left-aligned row with
 * 3-pixel gaps. setAddress fills the row, getInputError checks it, and getAsServerAddress turns it
 * into a ServerAddress only when that check passes, so an input dialog can validate first and read
 * afterwards.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.clientserver.ServerAddress;

import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Host, port and SSL choice of a network address, edited together.
 */
public class NetworkAddressField extends UiPanel implements InputDialogPanel.ValidatedField {
    private static final long serialVersionUID = 1L;

    private final JLabel hostLabel = new JLabel("Host:");
    private final JTextField hostField = new JTextField(15);
    private final JTextField portField = new JTextField(5);
    private final JCheckBox sslCheckBox = new JCheckBox("SSL");
    /**
     * False until setAllowEmptyHost(true) is called, so by default a blank host is an input error.
     */
    private boolean allowEmptyHost;

    public NetworkAddressField(UiComponent parent, ServerAddress address) {
        super(parent, new FlowLayout(FlowLayout.LEFT, 3, 0));
        add(hostLabel);
        add(hostField);
        add(new JLabel("Port:"));
        add(portField);
        add(sslCheckBox);
        setAddress(address);
    }

    /**
     * A null address, or a null host, leaves the host blank; a null address also blanks the port
     * and clears SSL, while an address with port 0 shows "0", which getInputError then rejects.
     */
    public void setAddress(ServerAddress address) {
        hostField.setText(address == null || address.host == null ? "" : address.host);
        portField.setText(address == null ? "" : Integer.toString(address.port));
        sslCheckBox.setSelected(address != null && address.useSsl);
    }

    public void setHostLabel(String text) {
        hostLabel.setText(text);
    }

    /**
     * Whether an empty host (any address) is accepted.
     */
    public void setAllowEmptyHost(boolean allowEmptyHost) {
        this.allowEmptyHost = allowEmptyHost;
    }

    public void setSslVisible(boolean visible) {
        sslCheckBox.setVisible(visible);
    }

    @Override
    public boolean isInputEmpty() {
        // The SSL box is ignored, so a row with only SSL ticked still counts as empty.
        return hostField.getText().trim().isEmpty() && portField.getText().trim().isEmpty();
    }

    @Override
    public String getInputError() {
        // The host is checked before the port, so when both are wrong only the host message is
        // returned.
        if (!allowEmptyHost && hostField.getText().trim().isEmpty()) {
            return "Please enter a host name or address.";
        }
        Integer port = parsePort();
        return port == null ? "The port must be a number from 1 to 65535." : null;
    }

    private Integer parsePort() {
        try {
            int port = Integer.parseInt(portField.getText().trim());
            // Surrounding spaces are trimmed first, so " 8080 " gives 8080, while "0", "65536" or
            // "abc" give null.
            return port >= 1 && port <= 65535 ? port : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The address entered; fails with the reason when it is not valid.
     */
    public ServerAddress getAsServerAddress() {
        String error = getInputError();
        if (error != null) {
            throw new IllegalArgumentException(error);
        }
        return new ServerAddress(hostField.getText().trim(), parsePort(), sslCheckBox.isSelected());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling the panel itself does not disable its children, so each one is switched here
        // too.
        super.setEnabled(enabled);
        hostField.setEnabled(enabled);
        portField.setEnabled(enabled);
        sslCheckBox.setEnabled(enabled);
    }
}
