/*
 * Stand-in for the maker's client library class com.portal.pcm.DatabaseConnection, which cannot be
 * had here. Only what the tool calls: a connection through the Oracle thin driver to the connect
 * string db (host:port/service or host:port:sid).
 */
package com.portal.pcm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DatabaseConnection
{
	public static Connection createOracleConnection(String user, String password, String db)
		throws ClassNotFoundException, SQLException
	{
		Class.forName("oracle.jdbc.driver.OracleDriver");
		return DriverManager.getConnection("jdbc:oracle:thin:@" + db, user, password);
	}
}
