// Stand-in for the kit's tool version table (the real one can't be had): only what the mask
// generator's Main calls. It names the tools by number and claims no real version.
package com.sun.javacard;

public class ToolsVersion {

    private static final String[] NAMES = {"converter", "verifier", "assembler", "scriptgen", "mask generator"};

    public static String getToolName(int tool) {
        return (tool >= 0 && tool < NAMES.length ? NAMES[tool] : "tool " + tool) + " (stand-in), version ";
    }

    public static String getVersion(int tool) {
        return "0.0";
    }

    public static String getCopyrightBanner() {
        return "Stand-in build of the kit's tools, for running the project's mask generator.";
    }
}
