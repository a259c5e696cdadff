package com.zendeno.cli;

/**
 * A -name or -name=VALUE option of a command-line tool, with the text its usage prints for it.
 */
public class CliOption {
    private final String name;
    private final String valueName;
    private final String description;
    private final boolean hidden;

    public CliOption(String name, String valueName, String description) {
        this(name, valueName, description, false);
    }

    /**
     * An option that is still accepted but not listed.
     */
    public CliOption(String name, boolean hidden) {
        this(name, null, "", hidden);
    }

    private CliOption(String name, String valueName, String description, boolean hidden) {
        this.name = name;
        this.valueName = valueName;
        this.description = description;
        this.hidden = hidden;
    }

    public String getName() {
        return name;
    }

    /**
     * Null for an option without a value.
     */
    public String getValueName() {
        return valueName;
    }

    public String getDescription() {
        return description;
    }

    public boolean isHidden() {
        return hidden;
    }
}
