package com.albenex.pss.manager.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * A label drawn as a hyperlink (blue, underlined, hand cursor) that runs its action when clicked.
 */
public class LinkLabel extends JLabel {
    private static final long serialVersionUID = 1L;
    private static final Color LINK_COLOUR = new Color(0, 0, 204);

    private final transient ActionListener action;

    public LinkLabel(String text, ActionListener action) {
        super();
        this.action = action;
        setText(text);
        setForeground(LINK_COLOUR);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (isEnabled() && LinkLabel.this.action != null) {
                    LinkLabel.this.action.actionPerformed(new ActionEvent(LinkLabel.this, ActionEvent.ACTION_PERFORMED, getLinkText()));
                }
            }
        });
    }

    private String linkText;

    /**
     * Shows the text underlined (HTML special characters are escaped).
     */
    @Override
    public void setText(String text) {
        linkText = text;
        super.setText(text == null ? null : "<html><u>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</u></html>");
    }

    /**
     * The text as given, without the link markup.
     */
    public String getLinkText() {
        return linkText;
    }
}
