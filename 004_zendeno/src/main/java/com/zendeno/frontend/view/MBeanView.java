/*
 * Shows a fixed note about MBean values and registers with the session controller as a trigger
 * listener, so that the session's periodic "mbeanData" request counts this view only while its tab
 * is on screen. The nested browser sends an MBean data request when it is asked to.
 */
package com.zendeno.frontend.view;

import com.zendeno.core.comm.mbean.MBeanDataParams;
import com.zendeno.frontend.FrontendController;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * The MBeans of the profiled JVM; its browser asks for their values while it is shown.
 */
public class MBeanView extends AbstractView implements TriggerListener {
    private final Browser browser = new Browser();

    public MBeanView(FrontendController frame) {
        super(frame);
        add(new JLabel("MBean values are read from the profiled JVM", JLabel.CENTER), BorderLayout.CENTER);
        frame.getSessionController().addListener(this);
    }

    @Override
    public String getTitle() {
        return "MBeans";
    }

    public Browser getBrowser() {
        return browser;
    }

    @Override
    public boolean acceptsTrigger(String triggerName) {
        // Testing isShowing keeps a hidden tab from asking for the periodic MBean data.
        return triggerName.equals("mbeanData") && isShowing();
    }

    public class Browser {
        public void refreshValues() {
            // Without a connection nothing is sent, so the call then has no effect.
            if (frame.getSessionController().isConnected()) {
                frame.getSessionController().requestMBeanData(new MBeanDataParams());
            }
        }
    }
}
