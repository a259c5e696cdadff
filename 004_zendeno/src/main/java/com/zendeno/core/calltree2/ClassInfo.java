/*
 * Immutable record of one profiled class: id, name, modifier bits, source file, kind and hidden
 * flag, all set once in the constructor.
 */
package com.zendeno.core.calltree2;

import java.lang.reflect.Modifier;

/**
 * A class of the profiled JVM, as the method keys of a call tree refer to it.
 */
public class ClassInfo
{
    private final long id;

    private final String className;

    private final int modifiers;

    private final String sourceFile;

    private final ClassKind kind;

    private final boolean hidden;

    public ClassInfo(long id, String className, int modifiers, String sourceFile, ClassKind kind, boolean hidden)
    {
        this.id = id;
        this.className = className;
        this.modifiers = modifiers;
        this.sourceFile = sourceFile;
        this.kind = kind;
        this.hidden = hidden;
    }

    public long getId()
    {
        return id;
    }

    public String getClassName()
    {
        return className;
    }

    public int getModifiers()
    {
        return modifiers;
    }

    public String getSourceFile()
    {
        return sourceFile;
    }

    public ClassKind getKind()
    {
        return kind;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    /**
     * Reads the interface bit of the modifiers, which the constructor sets apart from the kind, so
     * the two are not kept in step here.
     */
    public boolean isInterface()
    {
        return Modifier.isInterface(modifiers);
    }

    /**
     * Returns only the class name, so places that print the object show the plain name.
     */
    public String toString()
    {
        return className;
    }
}
