package com.portal.vcol;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Reads the DBMS_OUTPUT buffer of one connection's session and hands each line to the log. The
 * statements are prepared once and kept until close.
 */
public class VCOLDbmsOutput
{
	private CallableStatement cStmt_enable;
	private CallableStatement cStmt_getLine;

	public VCOLDbmsOutput(Connection conn) throws SQLException
	{
		cStmt_enable  = conn.prepareCall("{call dbms_output.enable(?)}");
		cStmt_getLine = conn.prepareCall("{call dbms_output.get_line(?, ?)}");
		cStmt_getLine.registerOutParameter(1, Types.VARCHAR);
		cStmt_getLine.registerOutParameter(2, Types.INTEGER);
	}

	/**
	 * Turns the capture on with a buffer of size bytes.
	 */
	public void enable(int size) throws SQLException
	{
		cStmt_enable.setInt(1, size);
		cStmt_enable.execute();
	}

	/**
	 * Logs every buffered line; get_line answers a status other than 0 once no line is left.
	 */
	public void show() throws SQLException
	{
		while (true) {
			cStmt_getLine.execute();
			if (cStmt_getLine.getInt(2) != 0)
				break;
			Vcol.Debug(cStmt_getLine.getString(1));
		}
	}

	public void close() throws SQLException
	{
		cStmt_enable.close();
		cStmt_getLine.close();
	}
}
