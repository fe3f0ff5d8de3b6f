/*
 * Checks the report options on a fresh database: -showtiminginfo before and after a job has run,
 * and which tasks -showtasks lists for no id, one id or two.
 */
package com.portal.vcol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** -showtiminginfo and -showtasks, which take no ids, one id or two. */
class ReportsTest
{
	@Test
	void showTimingInfoReportsTheExecutedJob() throws Exception
	{
		StandIn db = new StandIn();
		StandIn.Result r = db.vcol("-showtiminginfo");
		assertEquals(0, r.exit(), r.out());
		// With no task table yet, the tool reports this as INFO and still exits 0.
		assertTrue(r.out().contains("INFO: The table VCOLTASKS_T does not exist"), r.out());

		db.vcol("-gentasks", "create", "-execute");
		r = db.vcol("-showtiminginfo");
		assertEquals(0, r.exit(), r.out());
		// A full create completes 9 tasks; the pattern expects one line per thread and exactly
		// nine longest-task lines ending the output.
		assertTrue(r.out().matches("(?s).*Number of tasks completed: 9\\nTime spent: \\d+ minutes, \\d+ seconds\\n"
			+ "(Time spend in thread \\d+: \\d+ minutes, \\d+ seconds \\(\\d+%\\)\\n)+\\nLongest running tasks\\n"
			+ "(TaskId: \\d+, time spent: \\d+ minutes, \\d+ seconds \\n){9}"), r.out());
	}

	@Test
	void showTasksTakesNoIdsOrOneId() throws Exception
	{
		StandIn db = new StandIn();
		db.vcol("-gentasks", "create");

		String all = db.vcol("-showtasks").out();
		for (int id = 1; id <= 9; id++)
			assertTrue(all.contains("T:" + id + " S:0"), all);

		String one = db.vcol("-showtasks", "3").out();
		assertTrue(one.contains("T:3 S:0"), one);
		// [^3] stands for any single character other than 3 after T:, so no other task's header
		// may appear.
		assertFalse(one.matches("(?s).*T:[^3] .*"), one);

		// a second id that is not a number leaves the range open
		String rest = db.vcol("-showtasks", "8", "x").out();
		assertTrue(rest.contains("T:8 ") && rest.contains("T:9 "), rest);
		assertFalse(rest.matches("(?s).*T:[1-7] .*"), rest);

		// Three ids are not accepted: usage is printed, the exit code is still 0, and no task is
		// listed.
		StandIn.Result r = db.vcol("-showtasks", "1", "2", "3");
		assertEquals(0, r.exit(), r.out());
		assertTrue(r.out().contains("Usage:"), r.out());
		assertFalse(r.out().contains("T:1"), r.out());
	}
}
