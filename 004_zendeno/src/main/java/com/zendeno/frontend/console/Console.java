package com.zendeno.frontend.console;

import java.awt.Font;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The output of a launched program, shown in the window.
 */
public class Console extends JTextArea {
    private volatile boolean closed;

    public Console() {
        setEditable(false);
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    }

    public void print(String text) {
        if (!closed) {
            SwingUtilities.invokeLater(() -> append(text));
        }
    }

    /**
     * Takes no more output.
     */
    public void close() {
        closed = true;
    }
}
