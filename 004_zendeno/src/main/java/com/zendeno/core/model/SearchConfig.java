package com.zendeno.core.model;

/**
 * How a heap item is looked up: the text searched for and whether its case matters.
 */
public class SearchConfig implements java.io.Serializable {
}
