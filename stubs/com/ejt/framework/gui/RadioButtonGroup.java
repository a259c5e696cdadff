// Stand-in for the maker's GUI framework (not available): one radio button per value, the first
// one selected to begin with.
package com.ejt.framework.gui;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class RadioButtonGroup<T> {
    private final ButtonGroup group = new ButtonGroup();
    private final List<JRadioButton> buttons = new ArrayList<>();
    private final List<T> values = new ArrayList<>();

    public RadioButtonGroup(T[] values) {
        for (T value : values) {
            JRadioButton button = new JRadioButton(String.valueOf(value));
            group.add(button);
            buttons.add(button);
            this.values.add(value);
        }
        if (!buttons.isEmpty()) {
            buttons.get(0).setSelected(true);
        }
    }

    public List<JRadioButton> getButtons() {
        return buttons;
    }

    public T getValue(JRadioButton button) {
        return values.get(buttons.indexOf(button));
    }

    public JRadioButton getButton(T value) {
        return buttons.get(values.indexOf(value));
    }

    public T getSelectedValue() {
        for (JRadioButton button : buttons) {
            if (button.isSelected()) {
                return getValue(button);
            }
        }
        return null;
    }

    public void setSelectedValue(T value) {
        getButton(value).setSelected(true);
    }

    public void addActionListener(ActionListener listener) {
        buttons.forEach(b -> b.addActionListener(listener));
    }

    public void addItemListener(ItemListener listener) {
        buttons.forEach(b -> b.addItemListener(listener));
    }
}
