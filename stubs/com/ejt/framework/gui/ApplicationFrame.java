// Stand-in for the maker's GUI framework (not available): an application main frame that knows
// the last one activated.
package com.ejt.framework.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public class ApplicationFrame extends JFrame implements AppWindow {
    private static ApplicationFrame active;

    public ApplicationFrame(String title) {
        super(title);
        active = this;
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                active = ApplicationFrame.this;
            }
        });
    }

    private Object controller;

    /** The object that runs this window, as views of the window look it up. */
    public Object getController() {
        return controller;
    }

    public void setController(Object controller) {
        this.controller = controller;
    }

    public static ApplicationFrame getActive() {
        return active;
    }
}
