// Stand-in for the commercial JIDE extended combo box (not in jide-oss): a combo box whose popup is
// a PopupPanel made by createPopupComponent instead of a list.
package com.jidesoft.combobox;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPopupMenu;

public class ExComboBox extends JComboBox<Object> implements PropertyChangeListener {
    private boolean popupVolatile;
    private boolean stretchToFit;
    private JPopupMenu popupMenu;
    private boolean firing = true;

    public ExComboBox(int style) {
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                customizeRendererComponent(c, value, index, isSelected, cellHasFocus);
                return c;
            }
        });
    }

    /** Any value may be selected (see setSelectedItem), so the type is not kept. */
    public void setType(Class<?> type) {
    }

    public void setPopupVolatile(boolean popupVolatile) {
        this.popupVolatile = popupVolatile;
    }

    public void setStretchToFit(boolean stretchToFit) {
        this.stretchToFit = stretchToFit;
    }

    public PopupPanel createPopupComponent() {
        return new PopupPanel();
    }

    public void customizeRendererComponent(Component comp, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
    }

    /** Selects the item; without fireEvents no action event is sent. */
    public void setSelectedItem(Object item, boolean fireEvents) {
        firing = fireEvents;
        try {
            setSelectedItem(item);
        } finally {
            firing = true;
        }
    }

    @Override
    protected void fireActionEvent() {
        if (firing) {
            super.fireActionEvent();
        }
    }

    /** Any value of the box's type may be selected; the model holds no list of items. */
    @Override
    public void setSelectedItem(Object item) {
        dataModel.setSelectedItem(item);
    }

    /** The popup panel's selection becomes the box's selection and closes the popup. */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (PopupPanel.SELECTED_PROPERTY.equals(evt.getPropertyName())) {
            setSelectedItem(evt.getNewValue());
            setPopupVisible(false);
        }
    }

    @Override
    public void setPopupVisible(boolean visible) {
        if (visible) {
            if (popupMenu == null || popupVolatile) {
                popupMenu = new JPopupMenu();
                popupMenu.add(createPopupComponent());
            }
            popupMenu.show(this, 0, getHeight());
            if (stretchToFit && popupMenu.getWidth() < getWidth()) {
                popupMenu.setPopupSize(getWidth(), popupMenu.getPreferredSize().height);
            }
        } else if (popupMenu != null) {
            popupMenu.setVisible(false);
        }
    }

    @Override
    public boolean isPopupVisible() {
        return popupMenu != null && popupMenu.isVisible();
    }
}
