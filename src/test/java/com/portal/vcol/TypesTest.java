/*
 * Checks the verify_types and create_types jobs on a fresh database whose sample data holds one
 * name, /session/web, that verify_types reports. create_types is refused until verify_types has
 * run, and it clears what verify_types stored.
 */
package com.portal.vcol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The verify_types and create_types jobs on the stand-in database. */
class TypesTest
{
	private static final String NO_INVALID = "INFO: Validation completed successfully with no invalid object names";

	@Test
	void verifyTypesFindsMissingNamesAndCreateTypesAddsThem() throws Exception
	{
		StandIn db = new StandIn();
		StandIn.Result r = db.vcol("-gentasks", "create_types", "-execute");
		// create_types is refused until verify_types has run.
		assertEquals(1, r.exit(), r.out());
		assertTrue(r.out().contains("Must run \"pin_virtual_gen -gentasks verify_types -execute\" before this command"), r.out());

		r = db.vcol("-gentasks", "verify_types", "-execute");
		assertEquals(0, r.exit(), r.out());
		assertTrue(r.out().matches("(?s).*table\\s+partition\\s+column\\s+objectName\\n-+\\n\\s+EVENT_T\\s+SESSION_OBJ_TYPE\\s+/session/web\\n.*"), r.out());
		// The same finding is stored in vcolvalidation_t, with a null partition.
		assertEquals("EVENT_T|null|SESSION_OBJ_TYPE|/session/web", db.query("select * from vcolvalidation_t"));

		r = db.vcol("-gentasks", "create_types", "-execute");
		assertEquals(0, r.exit(), r.out());
		assertTrue(r.out().contains("INFO: Adding object: /session/web to dd_types_t"), r.out());
		// create_types adds the name and its parent /session to dd_types_t and empties
		// vcolvalidation_t, so the next verify finds nothing.
		assertEquals("/session|1\n/session/web|1", db.query("select name, status from dd_types_t order by obj_id0"));
		assertEquals("", db.query("select * from vcolvalidation_t"));

		r = db.vcol("-gentasks", "verify_types", "-execute");
		assertTrue(r.out().contains(NO_INVALID), r.out());
	}

	@Test
	void verifyTypesScansOnlyVirtualizedClassesOnceThereAreAny() throws Exception
	{
		StandIn db = new StandIn();
		db.vcol("-gentasks", "create", "-class", "/event/billing", "-execute");

		StandIn.Result r = db.vcol("-gentasks", "verify_types", "-execute");
		// With only /event/billing virtualized, verify_types leaves EVENT_T alone and no longer
		// reports /session/web.
		assertTrue(r.out().contains(NO_INVALID), r.out());
		assertFalse(r.out().contains("/session/web"), r.out());
	}
}
