/*
 * Shows only the latest line of messageArea in a label, with a check box that brings the full
 * scrolling area back. The area still holds every message: a document listener copies its last
 * line into the label after each insertion or removal, so the parent's message methods work
 * unchanged.
 */
package com.obdelio.guiutil;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A {@link ThreadMonitorDialog} which displays only the last message; the
 * list of all the messages is shown on demand ("Details").
 */
public class ThreadMonitorDialog2 extends ThreadMonitorDialog {
    private final JLabel lastMessageLabel;
    private final JScrollPane detailsPane;

    public ThreadMonitorDialog2(Component parent, String title,
                                String message, int rows, int columns,
                                boolean cancelable) {
        super(parent, title, message, rows, columns, cancelable);

        // The parent constructor wrapped messageArea in a JScrollPane placed at the center of
        // contentPanel. It is found and detached here, then re-added or removed by the toggle,
        // with pack resizing the dialog each time.
        detailsPane = (JScrollPane) SwingUtilities.getAncestorOfClass(
            JScrollPane.class, messageArea);
        contentPanel.remove(detailsPane);

        // A single space rather than empty text keeps the label one line high when the dialog is
        // packed.
        lastMessageLabel = new JLabel((message == null)? " " : message);

        JCheckBox detailsToggle = new JCheckBox(Msg.msg("TMD.details"));
        detailsToggle.addActionListener(e -> {
            if (detailsToggle.isSelected()) {
                contentPanel.add(detailsPane, BorderLayout.CENTER);
            } else {
                contentPanel.remove(detailsPane);
            }
            pack();
        });

        JPanel top = new JPanel(new BorderLayout(0, 5));
        top.add(lastMessageLabel, BorderLayout.CENTER);
        top.add(detailsToggle, BorderLayout.SOUTH);
        contentPanel.add(top, BorderLayout.NORTH);

        messageArea.getDocument().addDocumentListener(
            new javax.swing.event.DocumentListener() {
                public void insertUpdate(javax.swing.event.DocumentEvent e) {
                    update();
                }
                public void removeUpdate(javax.swing.event.DocumentEvent e) {
                    update();
                }
                public void changedUpdate(javax.swing.event.DocumentEvent e) {}
            });
    }

    private void update() {
        String text = messageArea.getText();
        // Takes the text after the last line break, so "a\nb" shows "b"; with no break, the whole
        // text is shown.
        int pos = text.lastIndexOf('\n');
        String last = (pos < 0)? text : text.substring(pos + 1);
        lastMessageLabel.setText(ShowStatus.shorten(last, 100));
    }
}
