// Stand-in for the maker's GUI framework (not available): the items of a menu or tool bar, kept
// in named groups so that each view adds its items after those of the session.
package com.ejt.framework.gui.commands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

abstract class ItemGroups {
    public static final String RECORDING_GROUP = "recording";
    public static final String VIEW_GROUP = "view";

    /** Each group's actions in order; null stands for a separator. */
    private final Map<String, List<Action>> groups = new LinkedHashMap<String, List<Action>>();

    ItemGroups() {
        groups.put(RECORDING_GROUP, new ArrayList<Action>());
        groups.put(VIEW_GROUP, new ArrayList<Action>());
    }

    public void addItem(Action action, String group) {
        groups.get(group).add(action);
    }

    public void addSeparator(String group) {
        groups.get(group).add(null);
    }

    /** All actions of all groups in order, null for separators. */
    public List<Action> getItems() {
        List<Action> items = new ArrayList<Action>();
        for (List<Action> group : groups.values()) {
            items.addAll(group);
        }
        return items;
    }
}
