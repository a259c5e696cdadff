// Stand-in for the maker's GUI framework (not available): a dialog that offers a list of command
// links and returns the result of the chosen one.
package com.ejt.framework.gui.commandlink;

import java.awt.Component;
import java.util.List;

import javax.swing.JOptionPane;

public class CommandLinkDialog {
    private final List<CommandLink> links;
    private String title = "";
    private String message = "";

    public CommandLinkDialog(List<CommandLink> links) {
        this.links = links;
    }

    public CommandLinkDialog withTitle(String title) {
        this.title = title;
        return this;
    }

    public CommandLinkDialog withMessage(String message) {
        this.message = message;
        return this;
    }

    public List<CommandLink> getLinks() {
        return links;
    }

    /**
     * @param cancellable whether closing the dialog without a choice is allowed
     * @return the chosen link's result, or null when the dialog was closed
     */
    public Object show(Component owner, boolean cancellable) {
        Object[] options = new Object[links.size()];
        Object initial = null;
        for (int i = 0; i < options.length; i++) {
            CommandLink link = links.get(i);
            options[i] = link.getDescription() == null ? link.getText()
                    : "<html><b>" + link.getText() + "</b><br>" + link.getDescription() + "</html>";
            if (link.isDefault()) {
                initial = options[i];
            }
        }
        int choice;
        do {
            choice = JOptionPane.showOptionDialog(owner, "<html>" + message + "</html>", title,
                    JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, initial);
        } while (choice < 0 && !cancellable);
        return choice < 0 ? null : links.get(choice).getResult();
    }
}
