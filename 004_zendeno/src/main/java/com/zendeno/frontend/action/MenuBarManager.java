package com.zendeno.frontend.action;

import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * The window's menu bar: a session menu and a profiling menu whose entries follow the session's
 * state.
 */
public class MenuBarManager {
    private final JMenuBar menuBar = new JMenuBar();
    private final JMenu sessionMenu = new JMenu("Session");
    private final JMenu profilingMenu = new JMenu("Profiling");

    public MenuBarManager(List<Action> sessionActions, List<Action> profilingActions) {
        for (Action action : sessionActions) {
            sessionMenu.add(action);
        }
        for (Action action : profilingActions) {
            profilingMenu.add(action);
        }
        menuBar.add(sessionMenu);
        menuBar.add(profilingMenu);
        profilingMenu.setEnabled(false);
    }

    public JMenuBar getMenuBar() {
        return menuBar;
    }

    /**
     * @param launchMode whether the session launches its JVM, which the session menu names
     */
    public void setLaunchMode(boolean launchMode) {
        sessionMenu.setText(launchMode ? "Session (launched)" : "Session");
    }

    public void connected() {
        profilingMenu.setEnabled(true);
    }

    public void disconnected() {
        profilingMenu.setEnabled(false);
    }

    public void setEnabled(boolean enabled) {
        sessionMenu.setEnabled(enabled);
    }
}
