/*
 * Stand-in for the maker's client library class com.portal.pcm.DefaultLog, which cannot be had
 * here. Only what the tool calls: each message whose type is among the flags is appended, with
 * date, type, host and program name, to <program name>.log in the working directory.
 */
package com.portal.pcm;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class DefaultLog
{
	// every type is on until setFlags says otherwise: 2 error, 4 warning, 8 debug, 32 info
	private static int flags = 2 | 4 | 8 | 32;

	public static synchronized void setFlags(int f)
	{
		flags = f;
	}

	public static synchronized void log(int type, String msg)
	{
		if ((flags & type) == 0)
			return;

		String name = (type == 2) ? "ERROR" : (type == 4) ? "WARNING" : (type == 8) ? "DEBUG" : "INFO";
		try (FileWriter w = new FileWriter(PortalContext.getProgramName() + ".log", true)) {
			w.write(name + " " + new Date() + " " + PortalContext.getHostname() + " "
				+ PortalContext.getProgramName() + ": " + msg
				+ System.lineSeparator());
		}
		catch (IOException e) {
			System.err.println("DefaultLog: could not write log: " + e);
		}
	}
}
