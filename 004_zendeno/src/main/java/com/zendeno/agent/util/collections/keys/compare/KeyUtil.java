package com.zendeno.agent.util.collections.keys.compare;

public class KeyUtil
{
    /**
     * Two null keys are the same; a null key and a non-null key are not.
     */
    public static boolean same(Long a, Long b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
