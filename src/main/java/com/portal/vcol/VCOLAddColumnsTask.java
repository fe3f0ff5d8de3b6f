/*
 * Builds and runs a single ALTER TABLE ... add statement that adds a list of typed columns to one
 * table, as a task that records its progress in the task table. ExecTask runs the statement only
 * while stage is 0, then records stage 1 through updateStage and commits on this thread's
 * connection from VCOLDatabase. On an SQL error it looks up each column with the shared
 * column-check statement. If every column is already present, the task is marked done and skipped;
 * otherwise the error is logged and rethrown as a RuntimeException.
 */
package com.portal.vcol;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class VCOLAddColumnsTask extends VCOLTask
{
	private static final long serialVersionUID = 1L;

	public String	table;

	/**
	 * Parallel arrays: types[i] is the SQL type of cols[i], and GetSQL indexes types by the cols
	 * index, so types needs at least as many entries as cols.
	 */
	public String[]	cols		= null;
	public String[]	types		= null;

	public static final String alterTableAddColumns = "Alter table, add columns";

	VCOLAddColumnsTask(int tid, int gid, int pr, int depNums[], String t, String[] c, String[] tp)
	{
		/* super constructor, init sql to null inside constructor */
		super(tid, gid, pr, depNums, null);

		desc = alterTableAddColumns;

		table = t;
		// Both arrays are cloned, so later changes to the caller's arrays don't reach the task.
		cols = c.clone();
		types = tp.clone();
	}

	public String GetSQL()
	{
		// For table A, cols {X, Y} and types {NUMBER, DATE}, the result is "ALTER TABLE A add ( X
		// NUMBER, Y DATE )". With no columns the text ends after "add ( ".
		StringBuilder sb1 = new StringBuilder("ALTER TABLE " + table + " add ( ");

		for (int i = 0; i < cols.length; i++) {
			String comma;
			// Only the last column gets the closing parenthesis; every other column gets a
			// separator.
			if (i == cols.length - 1)
				comma = " )";
			else
				comma = ", ";

			sb1.append(cols[i] + " " + types[i] + comma);
		}
		return sb1.toString();
	}

	public void showTask(boolean isVerbose)
	{
		super.showTask(false);

		if (isVerbose)	{ Vcol.Info("sql = " + GetSQL());	}
	}

	public void ExecTask()
	{
		Connection conn = null;
		String sql = GetSQL();
		
		try { // try adding columns in a transaction

			conn = VCOLDatabase.getConnection();
			
			// A task read back at stage 1 runs nothing here but still opens a connection.
			if (stage == 0) { // one shot
				
				// Stage is set before the statement runs, so a failure is reported as stage 1.
				stage = 1;

				PreparedStatement pStmt = conn.prepareStatement(sql);
				try { pStmt.executeUpdate(); } finally { pStmt.close(); }
				updateStage(stage);
				
				conn.commit();
			}
		}
		catch (SQLException e) { // check if adding columns is still needed

			boolean failed = true;

			// With checkSQLCodes on, only error 1430 leads to the column check. With it off, every
			// SQL error is checked.
			if (Vcol.checkSQLCodes && (e.getErrorCode() != 1430)) {
				// ORA-01430: column being added already exists in table
				failed = true;
			}
			else {
				try {
                    failed = false;	// assume column "already exists" until proven otherwise

					PreparedStatement pStmt = VCOLDatabase.getColumnCheckStatement();

					// Each column is looked up by table and column name. A count other than 1
					// marks the task failed, but the loop goes on so every missing column is
					// logged.
					for (int i = 0; i < cols.length; i++) {
						pStmt.setString(1, table);
						pStmt.setString(2, cols[i]);

						ResultSet rs = pStmt.executeQuery();

						while (rs.next()) {
							int count = rs.getInt(1);

							if (count != 1) {
								Vcol.Info("Missing column: " + cols[i] + " from " + table);
								failed = true;
							}
						}
					}
				}
				catch(Exception x) { failed = true; }
			}

			if (failed) {
				Vcol.Error("ERROR: Task " + taskId + " failed in stage " + stage + " : " + e);
				Vcol.Error("error code = " + e.getErrorCode());
				Vcol.Error("error message = " + e.getMessage());
				showTask(true);
				// The consumer thread catches this RuntimeException and reports the task through
				// ErrorNotification.
				throw new RuntimeException(e);
			}
			else { // was successful
				// Errors while recording the skip are swallowed, so ExecTask still returns
				// normally and the task is reported as completed.
				try {
					updateStage(1);
					conn.commit();
					Vcol.Warning("WARNING: Task " + taskId + " is being skipped because columns already exist");
				}
				catch(Exception x) { }
			}
		}
		catch (Exception e) {
			Vcol.Error("ERROR: Task " + taskId + " failed in stage " + stage + " : " + e);
			showTask(true);
			throw new RuntimeException(e);
		}
	}


	VCOLAddColumnsTask() { super();	}
}
