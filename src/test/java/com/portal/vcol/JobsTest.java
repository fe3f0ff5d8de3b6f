/*
 * Runs the tool's jobs as child processes against a fresh database per test, then checks the
 * schema and data with direct queries. Each test builds its own StandIn, so tests share only the
 * H2 server and no tables. The helpers ok and refused check the exit code, and for refusals a
 * message in the combined output. The order of calls inside a test matters, since what a job
 * accepts or refuses depends on what earlier runs left behind.
 */
package com.portal.vcol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The create, pre_export, post_export and revert jobs, and stored tasks, on the stand-in database. */
class JobsTest
{
	/**
	 * Every virtual column as TABLE|COLUMN, sorted, so an empty string means there are none.
	 */
	private static final String VIRTUAL = "select table_name, column_name from user_tab_cols where virtual_column = 'YES' order by 1, 2";
	/**
	 * Classes with their virtual_flag in obj_id0 order, which the expected strings follow: /event,
	 * /event/billing, /account.
	 */
	private static final String FLAGS = "select name, virtual_flag from dd_objects_t order by obj_id0";
	private static final String COLUMNS = "select column_name from user_tab_columns where table_name = 'EVENT_T' order by 1";

	/**
	 * What a full create leaves, in the sorted form VIRTUAL returns: one virtual column on
	 * EVENT_BILLING_T and two on EVENT_T.
	 */
	private static final String CREATED = "EVENT_BILLING_T|ACCOUNT_OBJ_TYPE\nEVENT_T|POID_TYPE\nEVENT_T|SESSION_OBJ_TYPE";

	/**
	 * The output doubles as the failure message, so a failing run shows what the tool printed.
	 */
	private static StandIn.Result ok(StandIn.Result r)
	{
		assertEquals(0, r.exit(), r.out());
		return r;
	}

	/**
	 * A refusal is exit code 1 plus the given text somewhere in stdout and stderr together.
	 */
	private static void refused(StandIn.Result r, String message)
	{
		assertEquals(1, r.exit(), r.out());
		assertTrue(r.out().contains(message), r.out());
	}

	@Test
	void createVirtualizesEventAndItsSubclassOnce() throws Exception
	{
		StandIn db = new StandIn();
		ok(db.vcol("-gentasks", "create", "-execute"));

		assertEquals(CREATED, db.query(VIRTUAL));
		assertEquals("/event|1\n/event/billing|1\n/account|0", db.query(FLAGS));
		// POID_TYPE became POID_TYPE_NAME beside a new POID_TYPE_ID, while POID_TYPE itself now
		// exists only as a virtual column (see CREATED).
		assertTrue(db.query(COLUMNS).contains("POID_TYPE_ID\nPOID_TYPE_NAME"));
		assertEquals("/session/web", db.query("select session_obj_type from event_t where poid_id0 = 1002"));

		// The new row sets only the id, yet the virtual column reads id 2 back as /event/billing.
		db.update("insert into event_t (poid_db, poid_id0, poid_type_id, poid_rev) values (1, 1004, 2, 0)");
		assertEquals("/event/billing", db.query("select poid_type from event_t where poid_id0 = 1004"));

		// A second create is refused, so the job cannot be applied twice.
		refused(db.vcol("-gentasks", "create", "-execute"), "Virtual columns feature already enabled");
	}

	@Test
	void createWithClassTakesOnlyThatClassAndStopsOnAnUnknownOne() throws Exception
	{
		StandIn db = new StandIn();
		// The unknown class stops the job before any column changes, which the empty VIRTUAL
		// result confirms.
		refused(db.vcol("-gentasks", "create", "-class", "/nosuch", "-execute"), "object name: /nosuch does not appear in data dictionary");
		assertEquals("", db.query(VIRTUAL));

		ok(db.vcol("-gentasks", "create", "-class", "/event/billing", "-execute"));
		assertEquals("EVENT_BILLING_T|ACCOUNT_OBJ_TYPE", db.query(VIRTUAL));
		// Only the named class is flagged; /event stays at 0.
		assertEquals("/event|0\n/event/billing|1\n/account|0", db.query(FLAGS));
	}

	@Test
	void preExportDropsAndPostExportRestoresTheVirtualColumns() throws Exception
	{
		StandIn db = new StandIn();
		// pre_export needs create first and post_export needs pre_export, so each wrong order is
		// tried before the right one.
		refused(db.vcol("-gentasks", "pre_export", "-execute"), "Virtual columns feature is not enabled");
		ok(db.vcol("-gentasks", "create", "-execute"));
		refused(db.vcol("-gentasks", "post_export", "-execute"), "pre_export must be applied before post_export");

		ok(db.vcol("-gentasks", "pre_export", "-execute"));
		assertEquals("", db.query(VIRTUAL));
		// The trailing newline keeps POID_TYPE_ID and POID_TYPE_NAME from matching; POID_TYPE
		// sorts before them, so if it were present a newline would follow it.
		assertFalse(db.query(COLUMNS).contains("POID_TYPE\n"));
		refused(db.vcol("-gentasks", "pre_export", "-execute"), "pre_export has already been applied");

		String out = ok(db.vcol("-gentasks", "post_export", "-execute")).out();
		assertEquals(CREATED, db.query(VIRTUAL), out);
		assertEquals("/event/billing", db.query("select poid_type from event_t where poid_id0 = 1002"));
	}

	@Test
	void revertRestoresPlainTypeColumnsAndKeepsNamesReadThroughIds() throws Exception
	{
		StandIn db = new StandIn();
		refused(db.vcol("-gentasks", "revert", "-execute"), "Virtual columns feature already disabled");
		String before = db.query(COLUMNS);
		ok(db.vcol("-gentasks", "create", "-execute"));
		// Row 1004 sets only the id, so revert has to fill its plain POID_TYPE from that id.
		db.update("insert into event_t (poid_db, poid_id0, poid_type_id, poid_rev) values (1, 1004, 2, 0)");

		ok(db.vcol("-gentasks", "revert", "-execute"));
		assertEquals("", db.query(VIRTUAL));
		// The column list matches the one saved before create.
		assertEquals(before, db.query(COLUMNS));
		assertEquals("/event|0\n/event/billing|0\n/account|0", db.query(FLAGS));
		assertEquals("1001|/event\n1002|/event/billing\n1003|/event\n1004|/event/billing",
			db.query("select poid_id0, poid_type from event_t order by 1"));
	}

	@Test
	void storedTasksAreShownRunOneByOneAndReadBack() throws Exception
	{
		StandIn db = new StandIn();
		// Without -execute the tasks are only stored, so no virtual column exists yet.
		ok(db.vcol("-gentasks", "create"));
		assertEquals("", db.query(VIRTUAL));

		String shown = ok(db.vcol("-showtasks", "1", "100")).out();
		assertTrue(shown.contains("T:1 S:0 G:1 P:10 Desc:Consistency Check"), shown);
		assertTrue(shown.contains("sql[0] = update dd_objects_t set virtual_flag = 1 where name = '/event'"), shown);
		assertTrue(shown.contains("sql = ALTER TABLE EVENT_T rename column POID_TYPE to POID_TYPE_NAME"), shown);

		// task 2 updates the data dictionary, task 3 adds the _TYPE_ID columns of one table
		ok(db.vcol("-runtasks", "2", "3"));
		assertEquals("/event|1\n/event/billing|1\n/account|0", db.query(FLAGS));
		// Only one table has _TYPE_ID columns at this point.
		assertEquals("1", db.query("select count(distinct table_name) from user_tab_columns where column_name like '%_TYPE_ID'"));
		assertEquals("", db.query(VIRTUAL));

		// -readtasks runs the stored create job to the end, giving the full CREATED set.
		ok(db.vcol("-readtasks", "create", "-execute"));
		assertEquals(CREATED, db.query(VIRTUAL));
	}

	@Test
	void resumedRunSkipsCompletedTasksAndRechecksConsistency() throws Exception
	{
		StandIn db = new StandIn();
		ok(db.vcol("-gentasks", "create"));
		// Renaming a column the stored tasks expect makes the run fail partway.
		db.update("alter table event_billing_t rename column account_obj_type to account_obj_kind");
		String failed = db.vcol("-readtasks", "create", "-execute").out();
		assertTrue(failed.contains("failed in stage"), failed);
		refused(db.vcol("-gentasks", "create", "-execute"), "Previous run in inconsistent state");

		// After the failure, the stored tasks are refused under another job, and under a -class
		// list.
		refused(db.vcol("-readtasks", "pre_export", "-execute"), "ConsistencyCheck failed");
		refused(db.vcol("-readtasks", "create", "-class", "/event", "-class", "/account", "-execute"), "ConsistencyCheck failed");

		db.update("alter table event_billing_t rename column account_obj_kind to account_obj_type");
		// With the column restored, the resumed run rechecks consistency, skips the tasks that
		// finished and completes.
		String resumed = ok(db.vcol("-readtasks", "create", "-execute")).out();
		assertTrue(resumed.contains("INFO: Rerunning consistency check"), resumed);
		assertTrue(resumed.contains("tasks have already completed"), resumed);
		assertEquals(CREATED, db.query(VIRTUAL));
	}

	@Test
	void tasksWhoseWorkIsAlreadyDoneAreSkipped() throws Exception
	{
		StandIn db = new StandIn();
		ok(db.vcol("-gentasks", "create"));
		// Part of create's work is done by hand first: the _TYPE_ID columns of EVENT_T and the
		// rename on EVENT_BILLING_T.
		db.update("alter table event_t add (session_obj_type_id number(38), poid_type_id number(38))");
		db.update("alter table event_billing_t rename column account_obj_type to account_obj_type_name");
		String out = ok(db.vcol("-readtasks", "create", "-execute")).out();
		assertFalse(out.contains("ERROR"), out);
		assertEquals(CREATED, db.query(VIRTUAL));

		ok(db.vcol("-gentasks", "pre_export"));
		// The column pre_export would drop is already gone, and the job still runs without ERROR.
		db.update("alter table event_billing_t drop column account_obj_type");
		out = ok(db.vcol("-readtasks", "pre_export", "-execute")).out();
		assertFalse(out.contains("ERROR"), out);
		assertEquals("", db.query(VIRTUAL));
	}

	@Test
	void customTypeColumnsWithoutNameColumnReadTheirIdsAndGetOneOnRevert() throws Exception
	{
		String sessions = "select poid_id0, session_obj_type from event_t where poid_id0 < 1003 order by 1";
		StandIn db = new StandIn();
		ok(db.vcol("-gentasks", "create", "-execute"));
		// Row 1001 gets id 10 directly, which the query below reads as /session; row 1002 has no
		// session type and reads null.
		db.update("update event_t set session_obj_type_id = 10 where poid_id0 = 1001");
		ok(db.vcol("-gentasks", "pre_export", "-execute"));
		// With the name column gone, post_export has only the ids to build the virtual column
		// from.
		db.update("alter table event_t drop column session_obj_type_name");

		ok(db.vcol("-gentasks", "post_export", "-execute"));
		assertEquals(CREATED, db.query(VIRTUAL));
		assertEquals("1001|/session\n1002|null", db.query(sessions));

		// revert brings back a plain column with the same names.
		ok(db.vcol("-gentasks", "revert", "-execute"));
		assertEquals("", db.query(VIRTUAL));
		assertEquals("1001|/session\n1002|null", db.query(sessions));
	}
}
