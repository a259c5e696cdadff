/*
 * Keeps the hot spot selection, a list of frame keys, together with the removal configuration.
 * Both setters go through HotSpotEditor.applyChange with the old value, the new value and a
 * Runnable that stores the new value, so a field changes only when the editor runs that Runnable.
 * clear resets both fields directly, without the editor, and updates the view state and actions.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.core.calltree2.FrameKey;

import java.util.Collections;
import java.util.List;

public class HotSpotState implements Cloneable
{
    private List<FrameKey> nodes;
    private RemoveConfig removeConfig;

    public List<FrameKey> getNodes()
    {
        return nodes;
    }

    /**
     * Nulls are passed to the editor as empty lists, so a change from null to an empty list is
     * handed over as two empty lists.
     */
    public void setNodes(final List<FrameKey> nodes, HotSpotEditor editor)
    {
        editor.applyChange(orEmpty(this.nodes), orEmpty(nodes), new Runnable()
        {
            public void run()
            {
                HotSpotState.this.nodes = nodes;
            }
        });
    }

    private List<?> orEmpty(List<FrameKey> keys)
    {
        return keys == null ? Collections.emptyList() : keys;
    }

    /**
     * Deactivates the view's tree state only if a selection existed. The removal configuration is
     * cleared, and the actions refreshed, only when the context is also a HotSpotHost and a
     * configuration is set.
     */
    public void clear(HotSpotEditor editor)
    {
        HotSpotContext context = editor.getContext();
        if (nodes != null)
        {
            nodes = null;
            ((TreeViewState) context.getView().getState()).setActive(false);
        }

        if (context instanceof HotSpotHost && removeConfig != null)
        {
            removeConfig = null;
            context.getActions().refresh();
        }
    }

    /**
     * Object.clone copies fields shallowly, so the copy shares the same node list and RemoveConfig
     * instance; the checked exception is wrapped in a RuntimeException.
     */
    public HotSpotState copy()
    {
        try
        {
            return (HotSpotState) this.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }

    public RemoveConfig getRemoveConfig()
    {
        return removeConfig;
    }

    public void setRemoveConfig(final RemoveConfig removeConfig, HotSpotEditor editor)
    {
        editor.applyChange(orDefault(this.removeConfig), orDefault(removeConfig), new Runnable()
        {
            public void run()
            {
                HotSpotState.this.removeConfig = removeConfig;
            }
        });
    }

    /**
     * Substitutes a new empty RemoveConfig for null, so the editor is never handed a null
     * configuration.
     */
    private RemoveConfig orDefault(RemoveConfig removeConfig)
    {
        return removeConfig == null ? new RemoveConfig() : removeConfig;
    }
}
