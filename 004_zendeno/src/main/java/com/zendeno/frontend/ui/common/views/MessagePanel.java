package com.zendeno.frontend.ui.common.views;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * A notice of a view that names the action to take in its text: "before [action] after", the
 * action as a button.
 *
 * @param <V> the view that shows it
 */
public class MessagePanel<V extends FrontendView<?>> extends ContentPanel {
    public MessagePanel(V view, Action action, String before, String after) {
        add(new JLabel(before + " "));
        add(new JButton(action));
        add(new JLabel(" " + after));
    }
}
