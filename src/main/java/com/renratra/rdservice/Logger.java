/*
 * Wraps android.util.Log behind one volatile switch that every method checks before logging. Each
 * message goes through String.valueOf, so a null message is logged as "null", and log behaves the
 * same as debug.
 */
package com.renratra.rdservice;

import android.util.Log;

/**
 * The app's log: forwards to android.util.Log while enabled (Locker switches it off at start).
 */
public final class Logger
{
	private static volatile boolean enabled = true;

	private Logger() {}

	public static void setEnabled(boolean on) { enabled = on; }

	public static void debug(String tag, String msg) { if (enabled) Log.d(tag, String.valueOf(msg)); }

	public static void info(String tag, String msg) { if (enabled) Log.i(tag, String.valueOf(msg)); }

	public static void error(String tag, String msg) { if (enabled) Log.e(tag, String.valueOf(msg)); }

	public static void verbose(String tag, String msg) { if (enabled) Log.v(tag, String.valueOf(msg)); }

	public static void log(String tag, String msg) { debug(tag, msg); }
}
