/*
 * Serializable, immutable description of a class keyed by a long id. UNKNOWN is a shared
 * placeholder, and toString gives only the class name.
 */
package com.zendeno.integrations.data;

import com.zendeno.integrations.commands.Serialize;

/**
 * A profiled class as the IDE sees it.
 */
@Serialize
public final class ClassDescriptor implements IdObject {
    /**
     * Id -1, no modifiers, no source file; its toString gives "<unknown>".
     */
    public static final ClassDescriptor UNKNOWN = new ClassDescriptor(-1, "<unknown>", 0, null);

    @Serialize
    private long id;
    @Serialize
    private String className;
    @Serialize
    private int modifiers;
    @Serialize
    private String sourceFile;

    /**
     * Leaves className and sourceFile null and both numbers zero.
     */
    private ClassDescriptor() {
    }

    public ClassDescriptor(long id, String className, int modifiers, String sourceFile) {
        this.id = id;
        this.className = className;
        this.modifiers = modifiers;
        this.sourceFile = sourceFile;
    }

    @Override
    public long getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public int getModifiers() {
        return modifiers;
    }

    public String getSourceFile() {
        return sourceFile;
    }

    @Override
    public String toString() {
        // Returns null when className was never set.
        return className;
    }
}
