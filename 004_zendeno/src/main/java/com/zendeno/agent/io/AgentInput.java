package com.zendeno.agent.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the data that the agent writes with AgentOutput. A key is a long.
 */
public class AgentInput extends DataInputStream
{
    public AgentInput(InputStream in)
    {
        super(in);
    }

    public Long readKey() throws IOException
    {
        return readLong();
    }
}
