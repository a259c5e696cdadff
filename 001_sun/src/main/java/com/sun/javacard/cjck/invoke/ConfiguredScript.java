/*
 * Marks a script that receives the parsed configuration reader before it runs.
 */
package com.sun.javacard.cjck.invoke;

public interface ConfiguredScript extends JavaCardScript
{
    public void setConfigFileReader(ConfigFileReader configFile);

    public ConfigFileReader getConfigFileReader();

}
