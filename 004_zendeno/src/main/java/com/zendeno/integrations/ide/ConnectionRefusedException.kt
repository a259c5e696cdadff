package com.zendeno.integrations.ide

import java.io.IOException

/**
 * The two sides share no protocol version.
 */
class ConnectionRefusedException : IOException("the IDE integration and the profiler share no protocol version")
