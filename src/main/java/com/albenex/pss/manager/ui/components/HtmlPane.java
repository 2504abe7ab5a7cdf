package com.albenex.pss.manager.ui.components;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

/**
 * Read-only pane showing an HTML text in the label font; clicking a link opens it in the browser.
 */
public class HtmlPane extends JEditorPane {
    private static final long serialVersionUID = 1L;
    private static final Log LOG = Log.makeLog();

    public HtmlPane() {
        super("text/html", "");
        setEditable(false);
        // Use the look-and-feel font rather than the HTML default one.
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
                try {
                    OsUtil.openBrowser(e.getURL().toURI());
                } catch (Exception x) {
                    LOG.error(x, "Unable to open link %s", e.getURL());
                }
            }
        });
    }

    public HtmlPane(String html) {
        this();
        setText(html);
    }
}
