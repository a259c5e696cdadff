package com.zendeno.frontend;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * The window's status bar: connection state, elapsed time, progress, and short notices with an
 * optional action to open their details.
 */
public class StatusBar extends JPanel {
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_DISCONNECTED = 2;
    public static final int STATE_SNAPSHOT = 4;

    private final JLabel stateLabel = new JLabel("Not connected");
    private final JLabel timeLabel = new JLabel();
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JButton noticeButton = new JButton();

    public StatusBar() {
        super(new FlowLayout(FlowLayout.LEFT, 12, 2));
        setBorder(BorderFactory.createEtchedBorder());
        progressBar.setVisible(false);
        noticeButton.setBorderPainted(false);
        noticeButton.setContentAreaFilled(false);
        noticeButton.setVisible(false);
        add(stateLabel);
        add(timeLabel);
        add(progressBar);
        add(noticeButton);
    }

    /**
     * @param percentage the progress, or -1 to hide the bar
     */
    public void setProgress(int percentage) {
        progressBar.setVisible(percentage >= 0);
        progressBar.setValue(Math.max(percentage, 0));
    }

    /**
     * The session's start; the time shown comes with {@link #showElapsedTime(int)}.
     */
    public void setStartTime(long startTime) {
    }

    /**
     * @param state {@link #STATE_CONNECTED}, {@link #STATE_DISCONNECTED} or {@link #STATE_SNAPSHOT}
     */
    public void setConnectionState(int state) {
        stateLabel.setText(state == STATE_CONNECTED ? "Connected" : state == STATE_SNAPSHOT ? "Snapshot"
                : state == STATE_DISCONNECTED ? "Disconnected" : "Not connected");
    }

    public String getStateText() {
        return stateLabel.getText();
    }

    public void showElapsedTime(int seconds) {
        timeLabel.setText(String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
    }

    /**
     * Shows a notice; clicking it runs the action, whose icon it shows.
     */
    public void showNotification(String message, Action action) {
        showNotice(message, (Icon)action.getValue(Action.SMALL_ICON), action);
    }

    public void showError(String message, Action action) {
        showNotification(message, action);
    }

    /**
     * Shows a short notice for a few seconds.
     */
    public void show(String message, Icon icon) {
        showNotice(message, icon, null);
        Timer timer = new Timer(8000, e -> {
            if (message.equals(noticeButton.getText())) {
                noticeButton.setVisible(false);
            }
        });
        timer.setRepeats(false);
        timer.start();
    }

    private void showNotice(String message, Icon icon, Action action) {
        for (java.awt.event.ActionListener listener : noticeButton.getActionListeners()) {
            noticeButton.removeActionListener(listener);
        }
        if (action != null) {
            noticeButton.addActionListener(e -> action.actionPerformed(new ActionEvent(this, 0, "notice")));
        }
        noticeButton.setText(message);
        noticeButton.setIcon(icon);
        noticeButton.setVisible(true);
    }

    public String getNotice() {
        return noticeButton.isVisible() ? noticeButton.getText() : null;
    }
}
