/*
 * Stand-in for the server-side functions the tool's SQL calls on its Oracle database: the built-in
 * substrb, the product's PL/SQL package pin_virtual_columns and the dbms_output package. They are
 * H2 aliases of these methods (stubs/oracle-dictionary.sql); H2 hands in the session's connection.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

public class ServerFunctions
{
	/** substrb(s, pos, len): len bytes of s from byte pos (1-based, 0 taken as 1). */
	public static String substrb(String s, int pos, int len)
	{
		if (s == null)
			return null;
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		int from = Math.min(Math.max(pos, 1) - 1, b.length);
		int to = Math.min(from + len, b.length);
		return new String(b, from, to - from, StandardCharsets.UTF_8);
	}

	/** pin_virtual_columns.get_object_name: the dictionary name of type_id, or type_name when type_id is null. */
	public static String getObjectName(Connection conn, Long typeId, String typeName) throws SQLException
	{
		if (typeId == null)
			return typeName;
		PreparedStatement ps = conn.prepareStatement(
			"select name from dd_objects_t where obj_id0 = ? union all select name from dd_types_t where obj_id0 = ?");
		ps.setLong(1, typeId);
		ps.setLong(2, typeId);
		try (ps; ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public static String getObjectName(Connection conn, Long typeId) throws SQLException
	{
		return getObjectName(conn, typeId, null);
	}

	/** pin_virtual_columns.object_is_null_or_is_in_dd: 1 when name is null or in dd_objects_t or dd_types_t, else 0. */
	public static int objectIsNullOrIsInDd(Connection conn, String name) throws SQLException
	{
		if (name == null)
			return 1;
		PreparedStatement ps = conn.prepareStatement(
			"select count(*) from (select name from dd_objects_t union all select name from dd_types_t) where name = ?");
		ps.setString(1, name);
		try (ps; ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getInt(1) > 0 ? 1 : 0;
		}
	}

	/** dbms_output.enable(size): nothing in the stand-in writes output, so there is nothing to set up. */
	public static void enable(int size) { }

	/** dbms_output.get_line(line, status): its OUT values are the row's columns; status 1 says no more lines. */
	public static ResultSet getLine(String line, Integer status)
	{
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("LINE", Types.VARCHAR, 32767, 0);
		rs.addColumn("STATUS", Types.INTEGER, 10, 0);
		rs.addRow(null, 1);
		return rs;
	}
}
