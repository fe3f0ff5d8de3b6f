/*
 * Holds a serializable task record: id, status, stage, group, priority, dependencies and an
 * ordered list of SQL statements that ExecTask runs. stage is the index of the next statement to
 * run. After each statement the stored stage becomes i+1 and is committed together with that
 * statement, so a task restarted from its stored stage resumes after the last committed statement.
 * The column tasks shown reuse updateStage and showTask and replace ExecTask with their own single
 * statement.
 */
package com.portal.vcol;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class VCOLTask implements Serializable
{
	private static final long serialVersionUID = 1L;
	public int 		taskId;
	public int 		status;
	/**
	 * For this class, stage counts the statements in data already committed, from 0 to
	 * data.length.
	 */
	public int 		stage;
	public int 		groupId;
	public int 		priority;
	public int 		dependencies[];
	public String 	data[];
	public String	desc;

	public static final String updatePartition  = "Update partition";
	public static final String updateTable      = "Update table";
	public static final String updateDataDict   = "Update DataDict Task";

	VCOLTask(int tid, int gid, int pr, int depNums[], String sql[])
	{
		taskId 		  = tid;
		status = 0;
		stage			  = 0;
		groupId 		  = gid;
		priority 	  = pr;

		// The arrays are cloned, so the caller can change its own arrays without affecting the
		// task.
		dependencies    = (depNums != null) ? depNums.clone() : null;
		data			  = (sql != null) ? sql.clone() : null;

		desc			  = "";
	}

	public void showTask(boolean isVerbose)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("T:")   .append(taskId).append(" S:").append(status).append(" G:")
		.append(groupId).append(" P:").append(priority);

		if (dependencies != null) {
			for (int i = 0; i < dependencies.length; i++) {
				sb.append(" D").append(i).append(":").append(dependencies[i]);
			}
		}
		sb.append(" Desc:").append(desc);
		Vcol.Info(sb.toString());

		if (isVerbose) {
			// Verbose output reads data. The column tasks shown build with null data and call this
			// with false.
			for (int i = 0; i < data.length; i++) {
				Vcol.Info("sql[" + i + "] = " + data[i]);
			}
		}
	}

	/**
	 * Runs on this thread's connection without committing; the caller commits it together with its
	 * own work.
	 */
	public void updateStage(int stage) throws Exception
	{
		PreparedStatement pStmt = VCOLDatabase.getUpdateStageStatement();
		pStmt.setInt(1, stage);
		pStmt.setInt(2, taskId);
		pStmt.executeUpdate();
	}

	public  void ExecTask()
	{
		Connection conn = null;

		try { // each task runs within a transaction

			conn = VCOLDatabase.getConnection();

			// Starting at stage skips statements committed in an earlier run. With three
			// statements and stage 2, only data[2] runs.
			for (int i = stage; i < data.length; i++) {

				// stage tracks the statement being run, so a failure reports its index.
				stage = i;

				PreparedStatement pStmt = conn.prepareStatement(data[i]);
				pStmt.executeUpdate();
				pStmt.close();
				updateStage(i + 1);

				conn.commit();
			}
		}
		catch (SQLException e) {
			if (conn != null) {
				try {
					Vcol.Error("ERROR: Task " + taskId + " failed in stage " + stage + " : " + e);
					showTask(true);

					// Undoes only the failing statement's uncommitted work; each earlier statement
					// was committed with its stage.
					conn.rollback();
				}
				catch (SQLException rollBackErr) {
					Vcol.Error("ERROR: Could not rollback transaction: " + rollBackErr);
				}
			}
			// Rethrown unchecked so the consumer thread can report the failure and stop.
			throw new RuntimeException(e);

		}
		catch (Exception e) {
			Vcol.Error("ERROR: Task " + taskId + " failed in stage " + stage + " : " + e);
			showTask(true);

			throw new RuntimeException(e);
		}
	}

	VCOLTask() { }
}
