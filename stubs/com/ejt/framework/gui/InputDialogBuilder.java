// Stand-in for the maker's GUI framework (not available): builds a text input dialog.
package com.ejt.framework.gui;

import java.awt.Window;

import javax.swing.JOptionPane;

public class InputDialogBuilder {
    private final Window owner;
    private String title = "";
    private String message = "";
    private String detail;

    private InputDialogBuilder(Window owner) {
        this.owner = owner;
    }

    public static InputDialogBuilder create(Window owner) {
        return new InputDialogBuilder(owner);
    }

    public InputDialogBuilder title(String title) {
        this.title = title;
        return this;
    }

    public InputDialogBuilder message(String message) {
        this.message = message;
        return this;
    }

    public InputDialogBuilder detail(String detail) {
        this.detail = detail;
        return this;
    }

    /** @return the entered text, or null when cancelled */
    public String showAndGetInput() {
        Object text = detail == null ? message : message + "\n\n" + detail;
        return JOptionPane.showInputDialog(owner, text, title, JOptionPane.QUESTION_MESSAGE);
    }
}
