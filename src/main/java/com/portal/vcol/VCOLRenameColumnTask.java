package com.portal.vcol;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Renames one column. On a retry the task counts as done when the new name exists and the old name
 * is gone.
 */
public class VCOLRenameColumnTask extends VCOLTask
{
	private static final long serialVersionUID = 1L;

	/*
	 * ALTER TABLE rn_task_t
	 *   rename column warning_message to warning_message_prev;
	 * 
	 * ALTER TABLE bill_info_t
	 *   rename column prev_bill_offset to prev_bill_offset_prev;
	 */

	public String	table;

	public String   oldColName;
	public String   newColName;

	public static final String alterTableRenameColumn = "Alter table, rename column";

	VCOLRenameColumnTask(int tid, int gid, int pr, int depNums[], String t, String oldC, String newC)
	{
		/* super constructor, init sql to null inside constructor */
		super(tid, gid, pr, depNums, null);

		desc = "";
		table = t;
		oldColName = oldC;
		newColName = newC;
	}

	public String GetSQL()
	{
		return "ALTER TABLE " + table + " rename column " + oldColName + " to " + newColName;
	}

	public void showTask(boolean isVerbose)
	{
		super.showTask(false);

		if (isVerbose)	{	Vcol.Info("sql = " + GetSQL());	}
	}

	public void ExecTask()
	{
		String sql = GetSQL();		
		Connection conn = null;
		
		try {
			conn = VCOLDatabase.getConnection();
			
			// Stage 1 means the rename was recorded, so a reloaded task does nothing.
			if (stage == 0) {
				stage = 1;
				
				PreparedStatement pStmt = conn.prepareStatement(sql);
				try { pStmt.executeUpdate(); } finally { pStmt.close(); }
				updateStage(stage);
				
				conn.commit();
			}
		}
		catch (SQLException e) { // check if rename column is still needed
			
			boolean failed = true;			
			
			// With checkSQLCodes on, only ORA-00957 and ORA-00904 lead to the check. With it off,
			// every SQL error is checked.
			if (Vcol.checkSQLCodes && e.getErrorCode() != 957 && e.getErrorCode() != 904) {
				// ORA-00957: duplicate column name; ORA-00904: invalid identifier (old name gone)
				failed = true;
			}
			else {
				try {					
					failed = false; // assume duplicate name until proven otherwise
					
					// Both queries reuse this statement. The table parameter stays bound and only
					// the column parameter changes.
					PreparedStatement pStmt = VCOLDatabase.getColumnCheckStatement();
					
					pStmt.setString(1, table);
					pStmt.setString(2, newColName);
					
					ResultSet rs = pStmt.executeQuery();
					
					while (rs.next()) {
						int count = rs.getInt(1);
						
						// The new name must now exist exactly once.
						if (count != 1) {
							failed = true;
						}
					}
					
					pStmt.setString(2, oldColName);
					
					rs = pStmt.executeQuery();
					
					while (rs.next()) {
						int count = rs.getInt(1);
						
						// The old name must no longer exist.
						if (count != 0) {
							failed = true;
						}
					}		
				}
				catch(Exception x) { failed = true; }
			}
						
			// Unlike the add and drop tasks, the error code and message are not logged separately
			// here.
			if (failed) {
				Vcol.Error("ERROR: Task " + taskId + " failed in stage " + stage + " : " + e);
				showTask(true);
				throw new RuntimeException(e);
			}
			else {
				try {
					updateStage(1);
					conn.commit();
					Vcol.Warning("WARNING: Task " + taskId + " is being skipped because task already completed");
				} 
				catch (Exception x) { }
			}
		}
		catch (Exception e) {
			Vcol.Error("ERROR: Task " + taskId + " failed in stage " + stage + " : " + e);
			showTask(true);
			throw new RuntimeException(e);
		}
	}


	VCOLRenameColumnTask() { super();	}
}
