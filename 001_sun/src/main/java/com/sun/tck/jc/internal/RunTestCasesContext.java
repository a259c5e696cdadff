package com.sun.tck.jc.internal;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.util.SourcePositions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

class RunTestCasesContext {
    /** The starting offset of runTestCases method body. */
    public int startPosition = -1;
    /** The ending offset of runTestCases method body. */
    public int endPosition = -1;
    /** The map of import declarations. */
    public HashMap<String, String> importTable = new HashMap<String, String>();
    /** The collection of class variable names. */
    public LinkedHashMap<String, String> names = new LinkedHashMap<String, String>();
    /** This flag if true indicates that the class has getTestCases method. */
    public  boolean hasGetTestCases = false;
    /** This flag if true indicates that the class has executeTestCase method. */
    public  boolean hasExecuteTestCase = false;

    /** The source positions of the compilation unit. */
    private SourcePositions positions;
    /** The compilation unit tree. */
    private CompilationUnitTree tree;
    /** The group import list as: java.security.*, etc. */
    private ArrayList<String> groupImport = new ArrayList<String>();
    /** The set of full class names for adaption purpose. */
    private HashSet<String> classesSet = new HashSet<String>();

    public RunTestCasesContext(CompilationUnitTree tree,
            SourcePositions positions, HashSet<String> classesSet) {
        this.positions = positions;
        this.tree = tree;
        this.classesSet = classesSet;
    }

    /** Clears all collected information for the next adaptation. */
    public void clear() {
        names.clear();
    }

    /** Register the import declaration provided as full name. */
    public void registerImport(String decl) {
        // "java.util.*" adds "java.util" to groupImport, and "java.util.List" maps List to the
        // full name. Declarations with no dot or a leading dot are ignored.
        int pos = decl.lastIndexOf('.');
        if (pos > 0) {
            String packName = decl.substring(0, pos);
            String name = decl.substring(pos + 1);
            if (name.equals("*")) {
                groupImport.add(packName);
            } else {
                importTable.put(name, decl);
            }
        }
    }

    /** Gets the full class name from provided one using class imports. */
    public String getFullClassName(String name) {
        // Explicit imports win. For example, with javacard.framework.*, "APDU" becomes
        // "javacard.framework.APDU" only because that name is in classesSet. Names that are
        // qualified or unresolved are returned unchanged.
        if (name.indexOf('.') <= 0) {
            String retVal;
            if ((retVal = importTable.get(name)) != null) {
                return retVal;
            }
            for (String decl: groupImport) {
                String tryName = decl + "." + name;
                if (classesSet.contains(tryName)) {
                    return tryName;
                }
            }
        }
        return name;
    }

    /** Stores the body positions of the specified method. */
    public void setProcessMethod(MethodTree tree) {
        // The +1 skips the opening brace and the -1 the closing one, so the inserted text lands
        // inside the body.
        startPosition = (int) positions.getStartPosition(
                this.tree, tree.getBody()) + 1;
        endPosition = (int) positions.getEndPosition(
                this.tree, tree.getBody()) - 1;
    }
}
