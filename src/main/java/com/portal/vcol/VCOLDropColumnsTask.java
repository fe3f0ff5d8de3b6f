/*
 * Builds and runs a single ALTER TABLE ... drop statement that removes a list of columns from one
 * table, as a task that records its progress in the task table. ExecTask runs the statement only
 * while stage is 0, then records stage 1 and commits on this thread's connection. On an SQL error
 * it looks up each column with the shared column-check statement. If none of them remain, the task
 * is marked done and skipped; otherwise the error is logged and rethrown as a RuntimeException.
 */
package com.portal.vcol;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class VCOLDropColumnsTask extends VCOLTask
{
	private static final long serialVersionUID = 1L;

	public String	table;

	public String[]	cols		= null;

	public static final String alterTableDropColumns = "Alter table, drop columns";

	VCOLDropColumnsTask(int tid, int gid, int pr, int depNums[], String t, String[] c)
	{
		/* super constructor, init sql to null inside constructor */
		super(tid, gid, pr, depNums, null);

		desc = "";
		table = t;
		// The array is cloned, so later changes to the caller's array don't reach the task.
		cols = c.clone();
	}

	public String GetSQL()
	{
		// For table A and cols {X, Y}, the result is "ALTER TABLE A drop ( X, Y )". With no
		// columns the text ends after "drop ( ".
		StringBuilder sb1 = new StringBuilder("ALTER TABLE " + table + " drop ( ");

		for (int i = 0; i < cols.length; i++) {
			String comma;
			if (i == cols.length - 1)
				comma = " )";
			else
				comma = ", ";

			sb1.append(cols[i] + comma);
		}
		return sb1.toString();
	}

	public void showTask(boolean isVerbose)
	{
		super.showTask(false);

		if (isVerbose)	{	Vcol.Info("sql = " + GetSQL());	}
	}

	public void ExecTask()
	{
		Connection conn = null;
		String sql = GetSQL();
		
		try { // try dropping columns in a transaction

			conn = VCOLDatabase.getConnection();
			
			// A task read back at stage 1 runs nothing here.
			if (stage == 0) { // one shot
				
				// Stage is set before the statement runs, so a failure is reported as stage 1.
				stage = 1;

				PreparedStatement pStmt = conn.prepareStatement(sql);
				try { pStmt.executeUpdate(); } finally { pStmt.close(); }
				updateStage(stage);
				
				conn.commit();
			}
		}
		catch (SQLException e) { // check if dropping columns is still needed

			boolean failed = true;

			// With checkSQLCodes on, only error 904 leads to the column check. With it off, every
			// SQL error is checked.
			if (Vcol.checkSQLCodes && (e.getErrorCode() != 904)) {
				// ORA-00904: invalid identifier
				failed = true;
			}
			else {
				try {
                    failed = false;	// assume columns already dropped until proven otherwise

					PreparedStatement pStmt = VCOLDatabase.getColumnCheckStatement();

					// A nonzero count means the column is still there, which marks the task
					// failed. The loop goes on so every remaining column is logged at debug level.
					for (int i = 0; i < cols.length; i++) {
						pStmt.setString(1, table);
						pStmt.setString(2, cols[i]);

						ResultSet rs = pStmt.executeQuery();

						while (rs.next()) {
							int count = rs.getInt(1);

							if (count != 0) {
								Vcol.Debug("Column still present: " + cols[i] + " from " + table);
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
				// Errors while recording the skip are swallowed, so the task is still reported as
				// completed.
				try {
					updateStage(1);
					conn.commit();
					Vcol.Warning("WARNING: Task " + taskId + " is being skipped because columns already dropped");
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


	VCOLDropColumnsTask() { super();	}
}
