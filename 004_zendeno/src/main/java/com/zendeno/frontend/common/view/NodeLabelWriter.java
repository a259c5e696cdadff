package com.zendeno.frontend.common.view;

import com.zendeno.core.calltree2.ClassInfo;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.ViewHost;

/**
 * Writes the label of a call tree node as its grouping shows it: package, class, or class and
 * method.
 */
public class NodeLabelWriter {
    /**
     * @param line the line number, or -1 for none
     * @param withSignature whether a method shows its signature
     * @param shortNames whether classes show without their package
     */
    public static void appendLabel(StringBuilder text, ClassInfo classInfo, MethodInfo methodInfo, int line, GroupingMode groupingMode, boolean withSignature, boolean shortNames, ViewHost viewHost) {
        String className = classInfo != null ? classInfo.getClassName() : methodInfo.getClassName();
        if (groupingMode == GroupingMode.PACKAGE) {
            int dot = className.lastIndexOf('.');
            text.append(dot < 0 ? "<default package>" : className.substring(0, dot));
            return;
        }
        text.append(shortNames ? className.substring(className.lastIndexOf('.') + 1) : className);
        if (groupingMode == GroupingMode.METHOD) {
            text.append('.').append(methodInfo.getMethodName());
            if (withSignature && methodInfo.getMethodSignature() != null) {
                text.append(methodInfo.getMethodSignature());
            }
        }
        if (line >= 0) {
            text.append(':').append(line);
        }
    }
}
