// Stand-in for the maker's GUI framework (not available): one choice of a command link dialog.
package com.ejt.framework.gui.commandlink;

public class CommandLink {
    private final String text;
    private String description;
    private Object result;
    private boolean isDefault;

    public CommandLink(String text) {
        this.text = text;
    }

    public CommandLink withDescription(String description) {
        this.description = description;
        return this;
    }

    public CommandLink withResult(Object result) {
        this.result = result;
        return this;
    }

    public CommandLink withDefault(boolean isDefault) {
        this.isDefault = isDefault;
        return this;
    }

    public String getText() {
        return text;
    }

    public String getDescription() {
        return description;
    }

    public Object getResult() {
        return result;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
