package com.zendeno.frontend.common.view.icons;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Icons of call tree nodes, taken from the look and feel.
 */
public class IconSet {
    public static final Icon MARKER = UIManager.getIcon("Tree.openIcon");
    public static final Icon METHOD = UIManager.getIcon("Tree.leafIcon");
    public static final Icon CLASS = UIManager.getIcon("FileView.fileIcon");
    public static final Icon INTERFACE = UIManager.getIcon("FileView.fileIcon");
    public static final Icon PACKAGE = UIManager.getIcon("Tree.closedIcon");
}
