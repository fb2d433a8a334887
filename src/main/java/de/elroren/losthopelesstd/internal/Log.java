/*
 * Prints a line to standard output and flushes at once, so each message appears immediately.
 */
package de.elroren.losthopelesstd.internal;

public final class Log {
    public static void log(String message) {
        System.out.println(message);
        System.out.flush();
    }
}
