package com.zendeno.frontend.views.calltree.hotspot.toolbar;

import com.zendeno.agent.probe.ProbeInfo;

import javax.swing.Icon;

/**
 * Settings of the view that hosts hot spots: the probe whose payloads a call tree without CPU
 * data shows, and the depth its nodes are loaded to.
 */
public class ViewSettings
{
    private final ProbeInfo probeInfo;

    public ViewSettings() {
        this(null);
    }

    /**
     * @param probeInfo the probe whose payloads are shown, or null
     */
    public ViewSettings(ProbeInfo probeInfo) {
        this.probeInfo = probeInfo;
    }

    public ProbeInfo getProbeInfo() {
        return probeInfo;
    }

    /**
     * @return the name of the probe whose payloads the call tree is made of, or null
     */
    public String getSampling() {
        return probeInfo == null ? null : probeInfo.getName();
    }

    /**
     * @return the depth down to which nodes are loaded, null for all
     */
    public Integer getDepth() {
        return null;
    }

    /**
     * @return the name as the view shows it: a probe's payloads under the probe's payload name
     */
    public String localize(String name) {
        return probeInfo != null && probeInfo.isPayload() && name.equals(probeInfo.getName()) ? probeInfo.getPayloadName() : name;
    }

    /**
     * @return the icon shown beside the name; the view shows none
     */
    public Icon iconFor(String name) {
        return null;
    }
}
