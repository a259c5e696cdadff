// Stand-in for the commercial JIDE combo box popup (not in jide-oss): the panel shown as the popup
// of an ExComboBox. Setting the selected object tells the combo box.
package com.jidesoft.combobox;

import javax.swing.JPanel;

public class PopupPanel extends JPanel {
    public static final String SELECTED_PROPERTY = "selectedObject";

    private Object selectedObject;

    public void setSelectedObject(Object selectedObject) {
        Object old = this.selectedObject;
        this.selectedObject = selectedObject;
        firePropertyChange(SELECTED_PROPERTY, old, selectedObject);
    }
}
