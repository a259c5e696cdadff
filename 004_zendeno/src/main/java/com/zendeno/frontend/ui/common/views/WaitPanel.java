package com.zendeno.frontend.ui.common.views;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * The card a view shows while its data is calculated: a message over a running progress bar.
 *
 * @param <V> the view that shows it
 */
public class WaitPanel<V extends FrontendView<?>> extends ContentPanel {
    public WaitPanel(V view, String message) {
        JPanel panel = new JPanel(new BorderLayout(0, 5));
        panel.add(new JLabel(message), BorderLayout.NORTH);
        JProgressBar progress = new JProgressBar();
        progress.setIndeterminate(true);
        panel.add(progress, BorderLayout.CENTER);
        add(panel);
    }
}
