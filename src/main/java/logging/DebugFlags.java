package logging;

/**
 * Switches of a debug build: with enabled set, the debug log file is kept without asking and the
 * storage permission is requested at start.
 */
public class DebugFlags {

    public static boolean enabled = false;
}
