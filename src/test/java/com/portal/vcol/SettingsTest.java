/*
 * Overwrites Infranet.properties before each run to check how the tool connects and how
 * infranet.log.level filters messages. On a fresh database -showtiminginfo only has to connect and
 * report that the task table is missing, so finding NO_TABLE in the output shows the connection
 * worked.
 */
package com.portal.vcol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The ways to connect and the log levels that Infranet.properties sets. */
class SettingsTest
{
	private static final String NO_TABLE = "INFO: The table VCOLTASKS_T does not exist";
	private static final String NO_CONNECTION = "ERROR: Could not establish database connection.";

	private static StandIn.Result run(StandIn db, String props) throws Exception
	{
		// Replaces the file StandIn wrote, so only the lines in props are in effect.
		Files.writeString(db.dir.resolve("Infranet.properties"), props);
		return db.vcol("-showtiminginfo");
	}

	@Test
	void connectsThroughServiceNameOrDbnameAndSaysWhatIsMissing() throws Exception
	{
		StandIn db = new StandIn();
		String user = "infranet.vcol.userid = pin\ninfranet.vcol.password = pin\n";
		String where = "infranet.vcol.host = localhost\ninfranet.vcol.port = " + StandIn.port() + "\n";
		String address = "localhost:" + StandIn.port();

		// Each of these must connect: service_name alone, dbname as host:port/name even when sid
		// names no database, and dbname as host:port:name.
		for (String names : new String[] { "infranet.vcol.service_name = " + db.sid,
				"infranet.vcol.sid = nosuch\ninfranet.vcol.dbname = " + address + "/" + db.sid,
				"infranet.vcol.dbname = " + address + ":" + db.sid }) {
			StandIn.Result r = run(db, user + where + names);
			assertEquals(0, r.exit(), r.out());
			assertTrue(r.out().contains(NO_TABLE), r.out());
		}

		// Each entry pairs settings with the key the tool must report as missing; the last has no
		// sid, service_name or dbname, so dbname is reported.
		String[][] missing = { { "infranet.vcol.password = pin\ninfranet.vcol.sid = " + db.sid, "infranet.vcol.userid" },
			{ "infranet.vcol.userid = pin\ninfranet.vcol.sid = " + db.sid, "infranet.vcol.password" },
			{ user, "infranet.vcol.dbname" } };
		for (String[] m : missing) {
			StandIn.Result r = run(db, where + m[0]);
			assertEquals(1, r.exit(), r.out());
			assertTrue(r.out().contains("ERROR: Missing from Infranet.properties file: " + m[1] + "\n" + NO_CONNECTION), r.out());
		}
	}

	@Test
	void logLevelsChooseWhatReachesTheLogFileAndStderr() throws Exception
	{
		String[] types = { "ERROR", "INFO", "WARNING", "DEBUG" };
		for (int level = 1; level <= 3; level++) {
			StandIn db = new StandIn("infranet.log.level = " + level);
			db.vcol("-gentasks", "create");
			// the stored consistency check fails for another job, which the workers report
			StandIn.Result r = db.vcol("-readtasks", "pre_export", "-execute");
			List<String> log = Files.readAllLines(db.dir.resolve("Vcol.log"));

			for (int t = 0; t < types.length; t++) {
				String type = types[t];
				// For index t into types, level 1 logs ERROR and INFO, level 2 adds WARNING and
				// level 3 adds DEBUG.
				boolean logged = t < level + 1;
				assertEquals(logged, log.stream().anyMatch(l -> l.startsWith(type + " ")), "level " + level + ", " + type);
			}
			assertTrue(r.out().contains("ERROR: Task 1 failed in stage 0"), r.out());
			// The console follows the same levels: the task error shows at every level, the
			// warning from level 2 on and the shutdown line only at level 3.
			assertEquals(level >= 2, r.out().contains("WARNING: Not all tasks completed"), r.out());
			assertEquals(level >= 3, r.out().contains("Got shutdown task"), r.out());
			assertFalse(r.out().contains("showOutput"), r.out());
		}
	}
}
