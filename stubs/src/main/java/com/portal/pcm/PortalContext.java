/*
 * Stand-in for the maker's client library class com.portal.pcm.PortalContext, which cannot be had
 * here. Only what the tool calls: it keeps this machine's host name and the program name for the
 * log lines that DefaultLog writes.
 */
package com.portal.pcm;

import java.net.InetAddress;

public class PortalContext
{
	private static String hostname = "localhost";
	private static String programName = "default";

	public static void initHostnameAndProgramName(String program)
	{
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e) { /* keeps localhost */ }
		programName = program;
	}

	static String getHostname() { return hostname; }

	static String getProgramName() { return programName; }
}
