/*
 * Runs the tool in an empty directory with no Infranet.properties, so each case has to print usage
 * and exit 0 before any configuration is read.
 */
package com.portal.vcol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The usage job: the command line is parsed before any configuration or database is needed. */
class UsageTest
{
	@Test
	void helpEmptyLineAndUnknownOptionPrintUsageAndExitZero() throws Exception
	{
		Path dir = Files.createTempDirectory("vcol");
		// The cases are -help, no arguments, a job option with no job, and an unknown option.
		String[][] lines = { { "-help" }, { }, { "-gentasks" }, { "-gentasks", "create", "-bogus" } };
		StandIn.Result r = null;
		for (String[] args : lines) {
			r = StandIn.vcol(dir, args);
			assertEquals(0, r.exit(), r.out());
			assertTrue(r.out().contains("Usage:"), r.out());
		}
		// Only the last run names the bad option.
		assertTrue(r.out().contains("Unknown option: -bogus"), r.out());
	}
}
