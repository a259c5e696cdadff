/*
 * Builds the options form of the call graph wizard: a label and field on each of three grid rows
 * for aggregation level, thread status and class filter, above a filler. The wizard reads the
 * chosen values through the getters, and reset restores METHOD grouping, ALL thread status, an
 * empty filter and a fresh RemoveConfig. Thread filtering and frame removal are fixed here: the
 * thread filter is Selection.NONE and the removed frames are an empty list, whatever the user
 * chooses.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.analysis.filter.CoreThreadStatus;
import com.zendeno.core.calltree2.ClassFilter;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.hotspot.RemoveConfig;
import com.zendeno.frontend.ui.common.selection.MethodSelection;
import com.zendeno.frontend.ui.common.selection.Selection;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The first step of the call graph wizard: grouping, thread status and class filter of the graph.
 * The graph is made of all methods and all threads, with no frames removed.
 */
class OptionsPanel extends JPanel {
    private final CallGraphWizard wizard;
    /**
     * Both combo boxes offer every constant of their enum, in declaration order.
     */
    private final JComboBox<GroupingMode> groupingBox = new JComboBox<GroupingMode>(GroupingMode.values());
    private final JComboBox<CoreThreadStatus> statusBox = new JComboBox<CoreThreadStatus>(CoreThreadStatus.values());
    private final JTextField filterField = new JTextField(30);
    /**
     * Not final because reset swaps in a new instance, dropping any earlier remove settings.
     */
    private RemoveConfig removeConfig = new RemoveConfig();

    OptionsPanel(CallGraphWizard wizard) {
        super(new GridBagLayout());
        this.wizard = wizard;
        addRow(0, "Aggregation level:", groupingBox);
        addRow(1, "Thread status:", statusBox);
        addRow(2, "Class filter:", filterField);
        // The filler in row 3 takes all spare height (weighty 1), so the three rows stay packed at
        // the top instead of spreading out vertically.
        GridBagConstraints filler = new GridBagConstraints();
        filler.gridy = 3;
        filler.weighty = 1;
        add(new JPanel(), filler);
    }

    private void addRow(int row, String label, javax.swing.JComponent field) {
        GridBagConstraints constraints = new GridBagConstraints();
        // The label is the first component added to this row, so it lands in column 0; the same
        // constraints object is then reused for the field, which works because GridBagLayout keeps
        // its own copy at each add.
        constraints.gridy = row;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(4, 4, 4, 4);
        add(new JLabel(label), constraints);
        constraints.gridx = 1;
        // Only the field column gets horizontal weight, so extra width goes to the fields and the
        // labels keep their preferred size.
        constraints.weightx = 1;
        add(field, constraints);
    }

    void reset() {
        groupingBox.setSelectedItem(GroupingMode.METHOD);
        statusBox.setSelectedItem(CoreThreadStatus.ALL);
        filterField.setText("");
        // Replaces rather than edits the config, so callers still holding the old instance are not
        // affected.
        removeConfig = new RemoveConfig();
    }

    void activate() {
        groupingBox.requestFocusInWindow();
    }

    void setNavigationEnabled(boolean enabled) {
        // Forwards to the wizard, which owns the navigation buttons.
        wizard.setNavigationEnabled(enabled);
    }

    MethodSelection getMethodSelection() {
        return new MethodSelection(null, getThreadFilter());
    }

    Object getThreadFilter() {
        return Selection.NONE;
    }

    GroupingMode getGroupingMode() {
        return (GroupingMode)groupingBox.getSelectedItem();
    }

    CoreThreadStatus getThreadStatus() {
        return (CoreThreadStatus)statusBox.getSelectedItem();
    }

    List<FrameKey> getRemovedFrames() {
        return Collections.emptyList();
    }

    RemoveConfig getRemoveConfig() {
        return removeConfig;
    }

    String getFilterText() {
        // Trimmed, so e.g. "  com.foo " becomes "com.foo" and input made only of spaces counts as
        // empty.
        return filterField.getText().trim();
    }

    /** Null when no filter is typed. */
    ClassFilter getClassFilter() {
        // Because the text is trimmed, input made only of spaces also yields null.
        return getFilterText().isEmpty() ? null : new ClassFilter(getFilterText());
    }
}
