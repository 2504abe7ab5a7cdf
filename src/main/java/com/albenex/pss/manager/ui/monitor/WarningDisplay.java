/*
 * Renders one warning as an HTML page in a read-only editor pane inside a scroll pane, which
 * callers place via getDisplayComponent. Each setWarning call rebuilds the whole page, running
 * title and description through the Ui's formatString and escaping the title, description and
 * suggestions before they are inserted.
 */
package com.albenex.pss.manager.ui.monitor;

import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.ui.components.UiComponent;

import java.awt.Component;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * Shows the full report of one application status warning (title, level, dates, description and
 * suggestions) as HTML, or a message when no warning is selected.
 */
class WarningDisplay {

    private final UiComponent parent;
    private final JEditorPane pane = new JEditorPane("text/html", "");
    private final JScrollPane scrollPane = new JScrollPane(pane);
    /**
     * Empty until setEmptyWarningMessage is called, so a null warning then shows an empty italic
     * line.
     */
    private String emptyWarningMessage = "";

    WarningDisplay(UiComponent parent) {
        this.parent = parent;
        pane.setEditable(false);
    }

    void setEmptyWarningMessage(String message) {
        this.emptyWarningMessage = message;
    }

    Component getDisplayComponent() {
        return scrollPane;
    }

    /**
     * Shows the warning, or the empty-warning message for null.
     */
    void setWarning(Warning warning) {
        if (warning == null) {
            pane.setText("<html><body><i>" + escape(emptyWarningMessage) + "</i></body></html>");
            return;
        }
        StringBuilder html = new StringBuilder("<html><body>");
        html.append("<h3>").append(escape(parent.getUi().formatString(warning.getTitle()))).append("</h3>");
        html.append("<p><b>Level:</b> ").append(warning.getWarningLevel())
            .append("<br><b>Raised:</b> ").append(warning.getRaiseDate())
            .append("<br><b>Last seen:</b> ").append(warning.getLastReportedDate()).append("</p>");
        if (warning.getDescription() != null) {
            // Escaping happens before newlines become <br>, so the inserted tags survive while any
            // markup in the description is shown as text.
            html.append("<p>").append(escape(parent.getUi().formatString(warning.getDescription())).replace("\n", "<br>")).append("</p>");
        }
        List<String> suggestions = warning.getSuggestions();
        if (suggestions != null && !suggestions.isEmpty()) {
            html.append("<p><b>Suggestions:</b></p><ul>");
            for (String suggestion : suggestions) {
                html.append("<li>").append(escape(suggestion)).append("</li>");
            }
            html.append("</ul>");
        }
        pane.setText(html.append("</body></html>").toString());
        // Moves the caret to the start so the pane shows the top of the new report.
        pane.setCaretPosition(0);
    }

    private static String escape(String text) {
        // Only &, < and > are replaced, with & first so the entities added afterwards are not
        // escaped again; null becomes an empty string.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
