/*
 * Shows a single large button that opens the manager's main web address in the system browser. The
 * button stays disabled until logicInitComplete is called.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.ui.components.UiButton;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.manager.ui.components.UiFramePanel;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;

import javax.swing.JPanel;

public class HomePanel extends UiFramePanel {
    private static final long serialVersionUID = 1L;
    private static final Log LOG = Log.makeLog();
    
    private UiButton launchWebButton;
    
    public HomePanel(UiFrame parentFrame, int listSize) {
        super(parentFrame, new BorderLayout());
        add(getLaunchWebPanel(listSize), BorderLayout.CENTER);
    }
    
    private Component getLaunchWebPanel(int listSize) {
        JPanel panel = new JPanel(new GridBagLayout());
        launchWebButton = new UiButton(this, "Launch " + Brand.getManagerName() + " web");
        launchWebButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                launchWebSite();
            }
        });
        launchWebButton.setMinimumSize(new Dimension(300, 100));
        launchWebButton.setPreferredSize(new Dimension(300, 100));
        // Enabled only by logicInitComplete, presumably because the server's web URI may not be
        // available before initialisation finishes.
        launchWebButton.setEnabled(false);
        panel.add(launchWebButton);
        return panel;
    }
    
    /**
     * An empty URI does nothing. An IOException from opening the browser gets its own error box.
     * Any other failure, such as the IllegalArgumentException URI.create throws for a malformed
     * string, goes to the generic ui.error handler.
     */
    protected void launchWebSite() {
        try {
            String uriStr = ui.getServer().getMainWebUri();
            if (StringUtil.isEmpty(uriStr)) return;
            URI uri = URI.create(uriStr);
            try { 
                LOG.info("Launching browser for URI: %s", uri);
                OsUtil.openBrowser(uri);
            } catch (IOException e) {
                ui.errorBox("Browser error", "Unable to open web browser for " + uri);
            }
        } catch (Throwable e) {
            ui.error(e);
        }
    }
    
    public void logicInitComplete() {
        launchWebButton.setEnabled(true);
    }
}
