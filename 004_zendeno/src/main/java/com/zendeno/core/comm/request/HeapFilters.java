package com.zendeno.core.comm.request;

import java.io.Serializable;

/**
 * The filters a heap view applies to a heap request; none until a view sets some.
 */
public class HeapFilters implements Serializable {
}
