package com.zendeno.elevation;

import java.io.IOException;

/**
 * Plain stand-in for the client of the elevated helper service. That service is a Windows service
 * started through a UAC prompt, and no such service exists here: every command fails with
 * ServiceAccessException, which the callers report as "run this tool as Administrator".
 */
public class ElevationClient {
    private static final ElevationClient INSTANCE = new ElevationClient();

    public static ElevationClient getInstance() {
        return INSTANCE;
    }

    /**
     * Calls off a pending elevation prompt; without the service no prompt is ever pending.
     */
    public static void cancel() {
    }

    public <T> T run(ElevationCommand<T> command) throws IOException, UacCancelledException, ServiceAccessException {
        HelperService.log("cannot run " + command);
        throw new ServiceAccessException("The elevated helper service is not available");
    }
}
