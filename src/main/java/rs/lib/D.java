/*
 * Sends library errors to the "rs.lib" java.util.logging logger at SEVERE, with the message and
 * the stack trace.
 */
package rs.lib;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug log of the library.
 */
public class D {
    private static final Logger LOG = Logger.getLogger("rs.lib");

    public static void severe(Throwable e) {
        LOG.log(Level.SEVERE, e.getMessage(), e);
    }
}
