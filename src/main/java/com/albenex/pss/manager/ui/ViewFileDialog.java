/*
 * Modal dialog that shows text in a word-wrapping scrollable area, with Save As and Close buttons.
 * The byte-array constructors decode the bytes as ISO-8859-1 and record that charset. The log
 * constructor takes a String, treats null as empty and records no charset. Saving uses one file
 * chooser shared by all instances, asks before overwriting, and writes the content re-encoded with
 * the recorded charset, or the platform default when none was recorded.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.manager.ui.components.UiDialog;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ViewFileDialog extends UiDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Static so the last directory used carries over between dialogs; it is rebuilt when missing
     * or when its directory no longer exists.
     */
    private static JFileChooser fileChooser;

    private String fileName;
    private String content;
    /**
     * Null for log text. ISO-8859-1 maps each byte value 0 to 255 to one char and back, so saving
     * restores the original bytes exactly, even for binary files.
     */
    private String charset;

    public ViewFileDialog(UiDialog parent, String fileName, byte[] file) throws IOException {
        super(parent, fileName, true);
        init(fileName, file);
    }

    public ViewFileDialog(UiFrame parent, String fileName, byte[] file) throws IOException {
        super(parent, fileName, true);
        init(fileName, file);
    }

    public ViewFileDialog(UiFrame parent, String logName, String content) throws IOException {
        super(parent, logName, true);

        // Also the default save name: a log named "audit" is offered as "audit.log".
        this.fileName = logName + ".log";
        this.content = (content == null) ? "" : content;

        setContentPane(getContentPanel());
        pack();
        setLocationRelativeTo(getOwner());
    }

    private void init(String fileName, byte[] file) throws IOException {
        this.fileName = fileName;
        charset = "ISO-8859-1";
        content = new String(file, charset);

        setContentPane(getContentPanel());
        pack();
        setLocationRelativeTo(getOwner());
    }

    private Container getContentPanel() throws UnsupportedEncodingException, IOException {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(getTextPanel(), BorderLayout.CENTER);
        panel.add(getButtonPanel(), BorderLayout.SOUTH);
        return panel;
    }

    private Component getTextPanel() throws UnsupportedEncodingException, IOException {
        // The 20 rows by 70 columns set the preferred size, and pack() sizes the dialog from it.
        JTextArea text = new JTextArea(content, 20, 70);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        JScrollPane scrollPane = new JScrollPane(text);
        scrollPane
                .setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createBevelBorder(1)));
        return scrollPane;
    }

    private Component getButtonPanel() {

        JPanel panel = new JPanel(new BorderLayout());

        JPanel leftPanel = new JPanel();
        JPanel rightPanel = new JPanel();

        panel.add(leftPanel, BorderLayout.WEST);
        panel.add(rightPanel, BorderLayout.EAST);

        JButton saveButton = new JButton("Save As...");
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveButtonPressed();
            }
        });
        leftPanel.add(saveButton);

        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        rightPanel.add(closeButton);

        return panel;
    }

    protected void saveButtonPressed() {
        // The shared chooser is checked and created under a lock on the runtime class.
        synchronized(getClass()) {
            if (fileChooser == null || !fileChooser.getCurrentDirectory().exists()) {
                fileChooser = new JFileChooser(IoUtil.getSaveDirectory());
            }
        }
        // Preselects the file name in the chooser's current directory, so the user only needs to
        // confirm.
        fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory(), fileName));
        if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File selectedFile = fileChooser.getSelectedFile();
        // An existing file is overwritten only after Yes; No or closing the prompt cancels the
        // save.
        if (selectedFile.exists()
                && JOptionPane.showConfirmDialog(this, "File " + selectedFile.getPath() + " already exists. Overwite?", "Overwrite?",
                        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }

        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(selectedFile);
            // Bytes decoded in init() are encoded with the same charset; log text uses the
            // platform charset.
            IoUtil.writeOutputStream(charset == null ? content.getBytes() : content.getBytes(charset), fout);
        } catch (IOException e) {
            // A write failure is shown to the user, not thrown, and the dialog stays open.
            ErrorBox.show(this, e);
        } finally {
            // Runs on both success and failure, so the stream is closed even when the write
            // throws.
            IoUtil.close(fout);
        }
    }

}
