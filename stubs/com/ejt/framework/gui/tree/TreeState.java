// Stand-in for the maker's GUI framework (not available): the expansion state of a tree view
// that a copied view context carries on; the views here keep no state in it.
package com.ejt.framework.gui.tree;

public class TreeState {
}
