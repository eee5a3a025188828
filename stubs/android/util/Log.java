/*
 * Stand-in for Android's logger, which the SDK's RobotLog writes to: the android jar on a plain JVM
 * only throws, so this prints each line to standard error instead.
 */
package android.util;

public final class Log {
    public static int println(int priority, String tag, String msg) { System.err.println(tag + " " + msg); return 0; }
}
