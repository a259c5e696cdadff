// Stand-in for the maker's GUI framework (not available): what the framework's dialogs ask of the
// application that uses them (messages, help, icons, product name).
package com.ejt.framework;

import java.awt.Component;
import java.awt.Image;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;

public abstract class DialogSupport {
    public abstract <E extends Enum<E>> E showChoiceDialog(Component parent, String title, String message, E firstChoice,
            E secondChoice, int defaultChoice);

    public abstract void showMessageDialog(Component component, String title, String message, int messageType);

    public abstract JButton createHelpButton(String helpId);

    public abstract void setComponentHelp(JComponent c, String helpId);

    public abstract void setRootHelp(JRootPane rootPane, String helpId);

    public abstract List<? extends Image> getIcons();

    public abstract String getProductName();

    public abstract void openHelp(String id);

    public abstract String getHelpPath();
}
