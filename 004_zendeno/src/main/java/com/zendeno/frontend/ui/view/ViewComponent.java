package com.zendeno.frontend.ui.view;

import javax.swing.JPanel;

/**
 * The component that shows the result of an analysis.
 */
public class ViewComponent extends JPanel {
}
