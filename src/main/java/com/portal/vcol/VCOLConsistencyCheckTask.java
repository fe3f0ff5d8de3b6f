/*
 * Checks that the current run matches the one stored with this task. Vcol.objectList must equal
 * the stored classes in count and order, and Vcol.job must equal the stored job. The Oracle major
 * version read from PRODUCT_COMPONENT_VERSION must be at least MIN_DB_VERSION. Any mismatch is
 * logged with the task details and rethrown as a RuntimeException. On success, a task still at
 * stage 0 records stage 1 and commits.
 */
package com.portal.vcol;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

public class VCOLConsistencyCheckTask extends VCOLTask
{
	private static final long serialVersionUID = 1L;

	private static int MIN_DB_VERSION = 11;

	VCOLTaskGenerator.JobType	job;
	public String[]			classes;

	public static final String	ConsistencyCheck	= "Consistency Check";

	VCOLConsistencyCheckTask(int taskId, int groupId, int pr, int[] depNums, 
		VCOLTaskGenerator.JobType job, List <String> classList)
	{
		/* super constructor, init sql to null inside constructor */
		super(taskId, groupId, pr, depNums, null);

		desc = ConsistencyCheck;
		this.job = job;
		// The list is copied into an array, so later changes to classList don't reach the task. A
		// null list throws here.
		classes = classList.toArray(new String[0]);
	}

	@Override
	public void showTask(boolean isVerbose)
	{
		super.showTask(false);

		if (isVerbose) {
			Vcol.Info("job = " + job);
			if (classes != null) {
				for (int i = 0; i < classes.length; i++) {
					Vcol.Info("-class " + classes[i]);
				}
			}
		}
	}

	public void ExecTask()
	{
		try {
			/*
			 * Make sure base class list matches that read from database
			 */
			String[] classList = Vcol.objectList.toArray(new String[0]);
			// On a count mismatch, both lists are printed to standard error so they can be
			// compared side by side.
			if (classList.length != classes.length) {
				for (int i = 0; i < classList.length; i++) {
					System.err.println("invoked: -class " + classList[i]);
				}
				for (int i = 0; i < classes.length; i++) {
					System.err.println("stored: -class " + classes[i]);
				}
				throw new Exception("Inconsistent number of base classes specified");
			}

			// Order matters: the same classes given in a different order fail this check.
			for (int i = 0; i < classList.length; i++)
			{
				if (!classList[i].equals(classes[i])) {
					throw new Exception("base class inconsistency: " + classList[i] + " != " + classes[i]); 
				}
			}

			/*
			 * Make sure the same job type has been specified
			 */
			if (Vcol.job != job) {
				String jobStr = job.toString().substring(4).toLowerCase();
				throw new Exception("Error: You must specifify the same job type when reading from database (try \"pin_virtual_gen -readtasks " + jobStr + " -execute\")");
			}

			/*
			 * Right Oracle version?
			 */
			Connection conn = VCOLDatabase.getConnection();

			PreparedStatement pStmt = conn.prepareStatement("select version from PRODUCT_COMPONENT_VERSION where product like 'Oracle%'");
			ResultSet rs = pStmt.executeQuery();

			int majorVersion = 0;
			// Every matching row is checked, and majorVersion keeps the value from the last row.
			// For "19.3.0" the text before the first dot gives 19.
			while (rs.next()) {
				String dbVersion = rs.getString(1);
				int idx = dbVersion.indexOf('.');
				// An index of -1 means there is no dot, and 0 means a leading dot; both leave no
				// major number.
				if (idx <= 0)
					throw new Exception("unrecognized database version: " + dbVersion);

				// A non-numeric prefix throws NumberFormatException, which the catch below reports
				// like the other checks.
				majorVersion = Integer.valueOf(dbVersion.substring(0,idx));

				if (majorVersion < MIN_DB_VERSION)
					throw new Exception("unsupported database version: " + dbVersion);
			}
			pStmt.close();

			// The value is still zero only when no row was returned, because a parsed version
			// below MIN_DB_VERSION has already thrown.
			if (majorVersion == 0)
				throw new Exception("Could not determine database version");

			// A task already at stage 1 reruns all the checks but writes nothing.
			if (stage == 0) {
				updateStage(stage = 1);
				conn.commit();
			}
		}
		catch (Exception e) {
			Vcol.Error("ERROR: Task " + taskId + " failed in stage " + stage + " : " + e);
			showTask(true);
			throw new RuntimeException(e);
		}
	}

	VCOLConsistencyCheckTask() { super(); }
}
