/*
 * Serializable description of one probe: id, name, category and a built-in flag. All four are set
 * once by the public constructor and then only read through getters.
 */
package com.zendeno.integrations.commands;

/**
 * A payload probe of the session, offered to the IDE for probe graphs.
 */
@Serialize
public class ProbeDescriptor {
    @Serialize
    private String id;
    @Serialize
    private String name;
    @Serialize
    private String category;
    @Serialize
    private boolean builtIn;

    /**
     * Leaves every field at its default: null strings and false.
     */
    private ProbeDescriptor() {
    }

    public ProbeDescriptor(String id, String name, String category, boolean builtIn) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.builtIn = builtIn;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public boolean isBuiltIn() {
        return builtIn;
    }
}
