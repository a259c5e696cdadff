package com.sun.tck.bvtool.gp;

/**
 * The card of the tools of this layer, made from their options as
 * com.sun.tck.bvtool.etsi.gp.GSMCardConfigurator makes it.
 */
public class GSMCardConfigurator extends com.sun.tck.bvtool.etsi.gp.GSMCardConfigurator {
}
