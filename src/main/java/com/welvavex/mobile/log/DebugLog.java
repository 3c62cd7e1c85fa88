/*
 * Writes log output through static helpers. printDebug writes only when verbose is true, prefixing
 * the thread name and epoch milliseconds, for example "main debugWrite :<millis>: text".
 * printMessage and printLine write text unchanged to standard output. logException renders a stack
 * trace to a string and sends it through printLine, whereas logThrowable leaves the trace on
 * standard error.
 */
package com.welvavex.mobile.log;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class DebugLog {

	public synchronized static void print(String line) {
		printDebug(line, false);
	}

	/**
	 * Synchronized on the class, so print and printDebug write one line at a time across threads.
	 */
	public synchronized static void printDebug(String line, boolean verbose) {
		// Only written when verbose is set.
		if(verbose) {
		System.out.print(Thread.currentThread().getName() + " debugWrite :"
				+ System.currentTimeMillis() + ": " + line + "\n");
		}
	}

	public void printEnvironment() {
		print("*** Environment variables:");
		for (String key : System.getenv().keySet())
			print(key + " " + System.getenv(key));
	}

	public static void logThrowable(Throwable t) {
		t.printStackTrace();
	}
	
	public static void printMessage(String message) {
		System.out.println (message);
	}

	public static void printLine(String message)
	{
		System.out.println(message);
	}
	
	public static void logException(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		printLine(writer.toString());
	}

}
