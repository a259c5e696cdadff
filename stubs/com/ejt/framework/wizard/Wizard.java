// Stand-in for the maker's GUI framework (not available): a modal dialog that leads through
// steps, one panel a step, with a sidebar of the step titles and Back, Next, Finish and Cancel.
// A subclass that is a StepListener is told of each step it enters.
package com.ejt.framework.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public abstract class Wizard extends JDialog {
    private final List<String> stepIds = new ArrayList<String>();
    private final List<JLabel> stepLabels = new ArrayList<JLabel>();
    private final List<JComponent> panels = new ArrayList<JComponent>();
    private final JButton backButton = new JButton("< Back");
    private final JButton nextButton = new JButton("Next >");
    private final JButton finishButton = new JButton("Finish");
    private final JButton cancelButton = new JButton("Cancel");
    private WizardContentPanel contentPanel;
    private int current = -1;
    private boolean navigationEnabled = true;

    protected Wizard(Window owner, String title) {
        super(owner, title, ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        backButton.addActionListener(e -> showStep(current - 1));
        nextButton.addActionListener(e -> showStep(current + 1));
        finishButton.addActionListener(e -> finish());
        cancelButton.addActionListener(e -> cancel());
        addSteps();
    }

    protected abstract void addSteps();

    protected void addStep(String identifier, String title) {
        stepIds.add(identifier);
        stepLabels.add(new JLabel((stepIds.size()) + ". " + title));
    }

    /** The panel of the next step that has none. */
    protected void addPanel(JComponent panel) {
        panels.add(panel);
    }

    protected int getMinimumWidth() {
        return 600;
    }

    protected int getMinimumHeight() {
        return 400;
    }

    protected int getSidebarWidth() {
        return 150;
    }

    public WizardContentPanel getContentPanel() {
        return contentPanel;
    }

    /** Builds the dialog from the steps and panels; runs the first time the wizard is shown. */
    protected void setupLayout() {
        contentPanel = new WizardContentPanel(getSidebarWidth());
        for (int i = 0; i < panels.size(); i++) {
            contentPanel.add(panels.get(i), stepIds.get(i));
        }
        JPanel sidebar = new JPanel();
        sidebar.setLayout(new javax.swing.BoxLayout(sidebar, javax.swing.BoxLayout.Y_AXIS));
        sidebar.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        sidebar.setPreferredSize(new Dimension(getSidebarWidth(), 0));
        for (JLabel label : stepLabels) {
            sidebar.add(label);
        }
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(backButton);
        buttons.add(nextButton);
        buttons.add(finishButton);
        buttons.add(cancelButton);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(sidebar, BorderLayout.WEST);
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setMinimumSize(new Dimension(getMinimumWidth(), getMinimumHeight()));
        pack();
    }

    /** Runs when the wizard closes, by Finish or Cancel. */
    protected void tearDown() {
    }

    /** Shows the wizard at its first step; returns when it is closed. */
    public void showFor(Window owner) {
        if (contentPanel == null) {
            setupLayout();
        }
        setLocationRelativeTo(owner);
        showStep(0);
        setVisible(true);
    }

    public void next() {
        showStep(current + 1);
    }

    private void showStep(int index) {
        if (index < 0 || index >= stepIds.size()) {
            return;
        }
        current = index;
        ((CardLayout)contentPanel.getLayout()).show(contentPanel, stepIds.get(index));
        for (int i = 0; i < stepLabels.size(); i++) {
            stepLabels.get(i).setEnabled(i == index);
        }
        updateButtons();
        if (this instanceof StepListener) {
            ((StepListener)this).stepActivated(stepIds.get(index));
        }
    }

    public void setNavigationEnabled(boolean enabled) {
        navigationEnabled = enabled;
        updateButtons();
    }

    private void updateButtons() {
        backButton.setEnabled(navigationEnabled && current > 0);
        nextButton.setEnabled(navigationEnabled && current < stepIds.size() - 1);
        finishButton.setEnabled(navigationEnabled && current == stepIds.size() - 1);
    }

    public void finish() {
        close();
    }

    public void cancel() {
        close();
    }

    private void close() {
        tearDown();
        setVisible(false);
    }
}
