package com.zendeno.frontend.views.shared.hotspots.parts;

/**
 * A part of a view's hot spot handling; views without hot spots have none.
 */
public interface HotSpotOptions {
}
