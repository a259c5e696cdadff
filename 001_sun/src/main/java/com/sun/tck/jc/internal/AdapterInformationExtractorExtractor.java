/*
 * Scans a parsed Java source tree and feeds what it finds into a RunTestCasesContext. Each
 * non-static import is registered by its qualified name. A method of the form void process(APDU)
 * is passed to the context through setProcessMethod.
 */
package com.sun.tck.jc.internal;

import com.sun.source.tree.ImportTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import java.util.List;

class AdapterInformationExtractorExtractor extends TreeScanner<Void, RunTestCasesContext> {

    @Override
    public Void visitImport(ImportTree tree, RunTestCasesContext context) {

        // Static imports are skipped, so only type and package imports reach the context.
        if (!tree.isStatic()) {
            context.registerImport(tree.getQualifiedIdentifier().toString());
        }
        
        return null;
    }

    @Override
    public Void visitMethod(MethodTree tree, RunTestCasesContext context) {

        /**
         * Here we scan methods in original file in order to locate the process(APDU APDU method.
         */

        if (isProcessMethod(context,tree)) {
            context.setProcessMethod(tree);
        }

        // Returning null without calling super ends the scan at each method, so bodies and
        // anything nested inside a method are not visited.
        return null;
    }

    String toString(Object ob) {

        // A missing node becomes an empty string, so the name and type comparisons below never see
        // null.
        return ob==null?"":ob.toString();
    }

    private boolean isProcessMethod(RunTestCasesContext context, MethodTree tree) {
        //check for void process(APDU APDU)

        String type = toString(tree.getReturnType());
        String name = toString(tree.getName());

        if ("process".equals(name) && type.equals("void")) {

            List<? extends VariableTree> list = tree.getParameters();
            // A null parameter list counts as zero parameters, so the method is rejected.
            int paramLength = list == null ? 0 : list.size();

            if (paramLength == 1) {
                // check the argement type
                VariableTree param = list.get(0);
                String paramType = toString(param.getType());

                // The type as written, such as APDU, is resolved through the context so that it
                // can be matched against the full name javacard.framework.APDU.
                paramType = context.getFullClassName(paramType);

                return (paramType.equals("javacard.framework.APDU"));
            }
        }

        return false;
    }
}
