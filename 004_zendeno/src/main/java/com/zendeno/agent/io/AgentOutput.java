package com.zendeno.agent.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes data for AgentInput. A null key is written as 0.
 */
public class AgentOutput extends DataOutputStream
{
    public AgentOutput(OutputStream out)
    {
        super(out);
    }

    public void writeKey(Long key) throws IOException
    {
        writeLong(key == null ? 0L : key);
    }
}
