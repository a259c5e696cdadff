/*
 * Asks, in a dialog modal to the whole application, whether to analyse a snapshot. The Analyse
 * button stores the general settings' analysis options and Skip Analysis stores null. Both buttons
 * only hide the dialog, so the caller reads getOptions after setVisible(true) returns.
 */
package com.zendeno.frontend;

import com.zendeno.config.GlobalConfig;
import com.zendeno.core.cpu.AnalysisOptions;

import java.awt.BorderLayout;
import java.awt.Dialog;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks whether a snapshot is analysed with the options of the general settings.
 */
public class AnalysisOptionsDialog extends JDialog {
    private AnalysisOptions options;

    public AnalysisOptionsDialog(FrontendController frame) {
        // APPLICATION_MODAL makes setVisible(true) block the caller until a button hides the
        // dialog.
        super(frame.getWindow(), "Snapshot Analysis", Dialog.ModalityType.APPLICATION_MODAL);
        JButton ok = new JButton("Analyse");
        ok.addActionListener(e -> {
            // The options are read when the button is pressed, so settings changed after the
            // dialog was built still count.
            options = GlobalConfig.getInstance().getAnalysisSettings().getOptions();
            setVisible(false);
        });
        JButton skip = new JButton("Skip Analysis");
        skip.addActionListener(e -> {
            options = null;
            setVisible(false);
        });
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(skip);
        getContentPane().add(new JLabel("Analyse the snapshot with the options of the general settings?"),
                BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(frame.getWindow());
    }

    /**
     * @return the options chosen, or null to skip the analysis
     */
    public AnalysisOptions getOptions() {
        // Before any button is pressed this is null, the same as Skip Analysis.
        return options;
    }
}
