package de.elroren.losthopelesstd.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Runs before any window or audio exists. GLFW on macOS needs the JVM's first thread, so there
 * the game is started again in a child JVM with -XstartOnFirstThread and this JVM only waits for
 * it. Every other start goes on untouched.
 */
public final class StartupGuard {
    /** Set in the child's environment, so the child never starts another one. */
    private static final String CHILD_MARKER = "LOST_HOPELESS_TD_FIRST_THREAD";

    private StartupGuard() {
    }

    /** True when a child JVM has run the game in this one's place, and main should return. */
    public static boolean shouldExit() {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")
                || "1".equals(System.getenv(CHILD_MARKER))) {
            return false;
        }
        ProcessHandle.Info info = ProcessHandle.current().info();
        if (info.command().isEmpty() || info.arguments().isEmpty()) {
            // The command line can't be read: start here and let GLFW report what it can't do.
            return false;
        }
        List<String> command = new ArrayList<>();
        command.add(info.command().get());
        command.add("-XstartOnFirstThread");
        command.addAll(Arrays.asList(info.arguments().get()));
        if (command.subList(2, command.size()).contains("-XstartOnFirstThread")) {
            return false;
        }
        try {
            ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
            builder.environment().put(CHILD_MARKER, "1");
            builder.start().waitFor();
            return true;
        } catch (Exception error) {
            Log.log("Could not restart on the first thread: " + error.getMessage());
            return false;
        }
    }
}
