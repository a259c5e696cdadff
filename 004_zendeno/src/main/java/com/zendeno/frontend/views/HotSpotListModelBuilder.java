package com.zendeno.frontend.views;

/**
 * The view that lists the hot spots of the allocation data: it builds its list again when the
 * data changes and describes what it lists.
 */
public interface HotSpotListModelBuilder {
    /**
     * @param keepSelection whether the selected hot spot stays selected
     * @param refresh whether the data is asked for again first
     */
    void rebuild(boolean keepSelection, boolean refresh);

    Settings getSettings();

    /**
     * What the list shows.
     */
    interface Settings {
        String getDescription();
    }
}
