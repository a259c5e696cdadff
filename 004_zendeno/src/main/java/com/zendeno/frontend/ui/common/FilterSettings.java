package com.zendeno.frontend.ui.common;

import com.ejt.framework.filter.FilterDefinition;

/**
 * The type filter of a view: the classes that its class filter leaves in. Fresh settings filter
 * nothing.
 */
public class FilterSettings implements FilterDefinition {
}
