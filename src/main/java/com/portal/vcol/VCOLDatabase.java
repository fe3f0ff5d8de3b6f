/*
 * Keeps one JDBC connection per thread and caches prepared statements for the task table, the
 * validation table and the column check, preparing each on first use. getConnection reuses the
 * thread's connection while it is open. Otherwise it reads the vcol settings from VCOLConfig and
 * connects either through DatabaseConnection with dbname, or through a thin-driver URL built from
 * host, port and SID or service name. It then turns off auto-commit and clears the thread's cached
 * statements, so callers commit their own work.
 */
package com.portal.vcol;

import com.portal.pcm.DatabaseConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

public class VCOLDatabase
{
	/* a connection for each thread */
	static ThreadLocal <Connection>	 			th_Connection     		 = new ThreadLocal <Connection>();
	
	/**
	 * Set only when logLevel is 3 or higher while a connection is opened; showOutput reads it
	 * under the same condition.
	 */
	static ThreadLocal <VCOLDbmsOutput>     	th_DbmsOutput     		 = new ThreadLocal <VCOLDbmsOutput>();
	
	/**
	 * A cached statement belongs to whichever connection was current when it was first prepared,
	 * and is dropped when getConnection replaces that connection.
	 */
	static ThreadLocal <PreparedStatement>	th_pStmt_startStatus  = new ThreadLocal <PreparedStatement>();
	static ThreadLocal <PreparedStatement>	th_pStmt_completionStatus = new ThreadLocal <PreparedStatement>();
	static ThreadLocal <PreparedStatement>	th_pStmt_partition    = new ThreadLocal <PreparedStatement>();
	static ThreadLocal <PreparedStatement>	th_pStmt_table        = new ThreadLocal <PreparedStatement>();
	static ThreadLocal <PreparedStatement>	th_pStmt_stage        = new ThreadLocal <PreparedStatement>();
	static ThreadLocal <PreparedStatement>	th_pStmt_colCheck     = new ThreadLocal <PreparedStatement>();

	/**
	 * Each getter returns this thread's cached statement, or prepares one on the current
	 * connection when none is cached; the caller sets the parameters. Here the order is status,
	 * thread id, start time, task id.
	 */
	public static PreparedStatement getStartStatusStatement() throws Exception
	{
		PreparedStatement pStmt = th_pStmt_startStatus.get();
		
		if (pStmt == null) {
			Connection conn = getConnection();
			
			// If getConnection returns null, this call throws a NullPointerException to the
			// caller.
			pStmt = conn.prepareStatement(
				"update " + VCOLTaskPersistence.taskTable + 
				" set STATUS = ?, THREAD_ID = ?, START_TIME = ? where TASKID = ?"
			);
			th_pStmt_startStatus.set(pStmt);
		}
		
		return pStmt;
	}
	
	public static PreparedStatement getCompletionStatusStatement() throws Exception
	{
		PreparedStatement pStmt = th_pStmt_completionStatus.get();	
		
		if (pStmt == null) {
			Connection conn = getConnection();
			// Parameters: status, end time, task id.
			pStmt = conn.prepareStatement(
				"update " + VCOLTaskPersistence.taskTable + 
				" set STATUS = ?, END_TIME = ? where TASKID = ?"
			);
			th_pStmt_completionStatus.set(pStmt);
		}
		
		return pStmt;
	}
	
	public static PreparedStatement getInsertTableStatement() throws Exception
	{
		PreparedStatement pStmt = th_pStmt_table.get();
		
		if (pStmt == null) {
			Connection conn = getConnection();
			// Parameters: table, column, object name.
			pStmt = conn.prepareStatement(
				"insert into " + VCOLTaskPersistence.validationTable +
				" (tableN, columnN, objectN) VALUES (?, ?, ?)"
			);				
			th_pStmt_table.set(pStmt);
		}
		
		return pStmt;
	}
	
	public static PreparedStatement getInsertPartitionStatement() throws Exception
	{
		PreparedStatement pStmt = th_pStmt_partition.get();
		
		if (pStmt == null) {
			Connection conn = getConnection();
			// Same as the table insert, with the partition name as the second parameter.
			pStmt = conn.prepareStatement(
				"insert into " + VCOLTaskPersistence.validationTable +
				" (tableN, partitionN, columnN, objectN) VALUES (?, ?, ?, ?)"
			);				
			th_pStmt_partition.set(pStmt);
		}
		
		return pStmt;
	}
	
	public static PreparedStatement getUpdateStageStatement() throws Exception
	{
		PreparedStatement pStmt = th_pStmt_stage.get();
		
		if (pStmt == null) {
			// Used by VCOLTask.updateStage: stage first, then task id.
			pStmt = getConnection().prepareStatement(
				"UPDATE " + VCOLTaskPersistence.taskTable + " SET stage = ? WHERE taskId = ?"	
			);				
			th_pStmt_stage.set(pStmt);
		}
		
		return pStmt;
	}
	
	public static PreparedStatement getColumnCheckStatement() throws Exception
	{
		PreparedStatement pStmt = th_pStmt_colCheck.get();
		
		if (pStmt == null) {
			// Parameters: table name, then column name. The column tasks read the count as 1 when
			// the column exists and 0 when it doesn't.
			pStmt = getConnection().prepareStatement(
				"SELECT count(*) from user_tab_cols where table_name = ? and column_name = ?"	
			);				
			th_pStmt_colCheck.set(pStmt);
		}
		
		return pStmt;
	}
	
	public static void showOutput() throws Exception
	{
		// Relies on getConnection having stored a capture for this thread under the same logLevel
		// condition.
		if (Vcol.logLevel >= 3) {
			VCOLDbmsOutput dbmsOutput = th_DbmsOutput.get();
			dbmsOutput.show();
			dbmsOutput.close();
		}
	}
	
	public static Connection getConnection() throws Exception
	{
		Connection conn = th_Connection.get();

		// A closed connection is replaced rather than reused.
		if (conn != null && !conn.isClosed()) // reuse
			return conn;
		
		// otherwise create one
		Properties props = VCOLConfig.getConfig();

		String uid  = props.getProperty("infranet.vcol.userid");
		String pwd  = props.getProperty("infranet.vcol.password");
		String db   = props.getProperty("infranet.vcol.dbname");
		String host = props.getProperty("infranet.vcol.host");
		String port = props.getProperty("infranet.vcol.port", "1521");
		String sid  = props.getProperty("infranet.vcol.sid");
		String ser  = props.getProperty("infranet.vcol.service_name");

		if (uid == null) {
			Vcol.Error("ERROR: Missing from Infranet.properties file: infranet.vcol.userid");
			return null;
		}

		if (pwd == null) {
			Vcol.Error("ERROR: Missing from Infranet.properties file: infranet.vcol.password");
			return null;
		}

		// Any one of dbname, sid or service_name is enough. dbname is used first when set, then
		// sid, then service_name.
		if (db == null && sid == null && ser == null) {
			Vcol.Error("ERROR: Missing from Infranet.properties file: infranet.vcol.dbname");
			return null;
		}

		try {
			if (db != null)
				conn = DatabaseConnection.createOracleConnection(uid, pwd, db);
			else
			{
				Class.forName("oracle.jdbc.driver.OracleDriver");

				String url;
				if (sid != null) // thin driver, SID form
					url = "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
				else // thin driver, service name form
					url = "jdbc:oracle:thin:@" + host + ":" + port + "/" + ser;

				conn = DriverManager.getConnection(url, uid, pwd);
			}

			// With auto-commit off, each task commits its statement and its stage update together.
			conn.setAutoCommit(false);
			th_Connection.set(conn);
			
			// Statements cached on a replaced connection are prepared again on this one.
			th_pStmt_startStatus.remove();
			th_pStmt_completionStatus.remove();
			th_pStmt_partition.remove();
			th_pStmt_table.remove();
			th_pStmt_stage.remove();
			th_pStmt_colCheck.remove();
			
			// DBMS_OUTPUT capture is only needed at this log level
			if (Vcol.logLevel >= 3) {
				// The capture is tied to this connection and replaced whenever a new connection is
				// opened.
				VCOLDbmsOutput dbmsOutput = new VCOLDbmsOutput(conn);
				dbmsOutput.enable(1000000);
				th_DbmsOutput.set(dbmsOutput);
			}
			
			return conn;
		} 
		catch (ClassNotFoundException e) { Vcol.Error("ClassNotFoundException: " + e); } 
		catch (SQLException e) { Vcol.Error("SQLException: " + e); }

		// Driver-class and SQL errors are logged and end in a null return; any other exception
		// propagates to the caller.
		return null;
	}
}
