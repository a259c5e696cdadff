/*
 * Picks a node's icon by grouping mode from the shared IconSet icons; of the arguments, only the
 * grouping mode and the class info affect the result.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.ClassInfo;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.ViewHost;
import com.zendeno.frontend.common.view.icons.IconSet;

import javax.swing.Icon;

/**
 * Picks the icon of a node by what it groups: a method, a class or a package.
 */
public class HotSpotIconFactory
{
    public Icon createIcon(ClassInfo classInfo, MethodInfo methodInfo, GroupingMode groupingMode, boolean filtered, short line, CallNode node, ViewHost viewHost)
    {
        switch (groupingMode)
        {
            case PACKAGE:
                return IconSet.PACKAGE;
            case CLASS:
                // Uses the interface icon only for known interfaces; a null classInfo gets the
                // class icon.
                return classInfo != null && classInfo.isInterface() ? IconSet.INTERFACE : IconSet.CLASS;
            // Covers METHOD and any other mode besides PACKAGE and CLASS.
            default:
                return IconSet.METHOD;
        }
    }
}
