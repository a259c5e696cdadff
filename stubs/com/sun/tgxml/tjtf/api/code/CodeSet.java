/*
 * Stand-in for the test generator host (not available here): the code of a test item: its base class,
 * its imports, its support code and the names of the source files it brings along.
 */
package com.sun.tgxml.tjtf.api.code;

import java.util.ArrayList;

public class CodeSet {
    private final String baseClass;
    private final ArrayList imports;
    private final SupportCode supportCode;
    private final ArrayList externalSources;

    public CodeSet(String baseClass, ArrayList imports, SupportCode supportCode, ArrayList externalSources) {
        this.baseClass = baseClass;
        this.imports = imports;
        this.supportCode = supportCode;
        this.externalSources = externalSources;
    }

    public String getBaseClass() { return baseClass; }
    public ArrayList getImports() { return imports; }
    public SupportCode getSupportCode() { return supportCode; }
    public ArrayList getExternalSources() { return externalSources; }
}
