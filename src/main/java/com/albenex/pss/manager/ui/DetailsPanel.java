/*
 * Shows a link that toggles a read-only, monospaced, scrollable text area holding the given
 * details. Each toggle swaps the link text between show and hide and repacks the enclosing window
 * to fit.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.ui.components.UiComponent;
import com.albenex.pss.manager.ui.components.UiContainer;
import com.albenex.pss.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DetailsPanel extends UiContainer {
    private static final long serialVersionUID = -8264632349931130792L;
    
    private static final Font DETAILS_FONT = new Font("Monospaced", Font.PLAIN, 11);
    
    private String detail;
    private LinkLabel toggleButton;
    private JTextArea detailTextArea;
    private JScrollPane detailScrollPane;
    private boolean showing = false;

    public DetailsPanel(UiComponent parent, String details) {
        super(parent);
        this.detail = details;
        initialise();
    }

    public void initialise() {
        setLayout(new BorderLayout());
        toggleButton = new LinkLabel(showDetailText(), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleDisplay();
            }
        });
        // The text area and scroll pane are built once and only added or removed on each toggle,
        // so the scroll position survives hiding.
        detailTextArea = new JTextArea(detail, 20, 70);
        detailTextArea.setFont(DETAILS_FONT);
        detailTextArea.setEditable(false);
        detailScrollPane = new JScrollPane(detailTextArea);
        detailScrollPane.setPreferredSize(new Dimension(700, 300));
        add(toggleButton, BorderLayout.NORTH);
    }
    
    private void toggleDisplay() {
        showing = ! showing;
        if (showing) {
            toggleButton.setText(hideDetailText());
            add(detailScrollPane, BorderLayout.CENTER);
        } else {
            toggleButton.setText(showDetailText());
            remove(detailScrollPane);
        }
        // Repacking makes the window grow to show the 700×300 area, or shrink back when it is
        // hidden.
        UiUtil.packRoot(this);
    }
    
    private String showDetailText() {
        // Falls back to fixed English text when no ui is available for localized strings.
        return (ui == null) ? " >> Show detail" :
            ui.getString(UiBundle.Key.ShowDetail);
    }
    
    private String hideDetailText() {
        return (ui == null) ? " << Hide detail" : 
            ui.getString(UiBundle.Key.HideDetail);
    }
}
