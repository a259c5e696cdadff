package com.zendeno.integrations.commands;

/**
 * The class name filter of an allocation graph; null or empty for all classes.
 */
@Serialize
public class AllocSelection {
    @Serialize
    private String nameSelection;

    private AllocSelection() {
    }

    public AllocSelection(String nameSelection) {
        this.nameSelection = nameSelection;
    }

    public String getNameSelection() {
        return nameSelection;
    }
}
