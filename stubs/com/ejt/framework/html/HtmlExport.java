// Stand-in for the maker's GUI framework (not available): writes a rendered label as HTML.
package com.ejt.framework.html;

import java.awt.Component;
import java.io.PrintWriter;

import javax.swing.JLabel;

public class HtmlExport {
    public static void writeComponent(Component component, PrintWriter writer) {
        String text = component instanceof JLabel ? ((JLabel) component).getText() : String.valueOf(component);
        writer.print(text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    }
}
