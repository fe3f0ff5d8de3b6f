package com.portal.vcol;

import java.io.FileReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

/**
 * Test helper: a new database on the stand-in server (H2 on a free port of this machine, loaded
 * with the scripts under stubs/), a working directory whose Infranet.properties points at it, and
 * the tool run there through its real main in a child JVM.
 */
final class StandIn
{
	private static Server server;
	private static int numDatabases;

	final Path dir;
	final String sid;
	private final String url;

	/** Each extra line is added to Infranet.properties, after the userid, password, host, port and sid. */
	StandIn(String... extraProps) throws Exception
	{
		synchronized (StandIn.class) {
			if (server == null) {
				int port;
				try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
				server = Server.createTcpServer("-tcpPort", "" + port, "-ifNotExists",
					"-baseDir", Files.createTempDirectory("standin").toString()).start();
			}
			sid = "db" + (++numDatabases);
		}
		url = "jdbc:h2:tcp://localhost:" + port() + "/./" + sid + ";MODE=Oracle";
		try (Connection c = connect()) {
			for (String script : new String[] { "stubs/oracle-dictionary.sql", "stubs/sample-data.sql" })
				try (Reader r = new FileReader(script)) { RunScript.execute(c, r); }
		}
		dir = Files.createTempDirectory("vcol");
		properties(extraProps);
	}

	static int port()
	{
		return server.getPort();
	}

	void properties(String... extraProps) throws Exception
	{
		String props = "infranet.vcol.userid = pin\ninfranet.vcol.password = pin\ninfranet.vcol.host = localhost\n"
			+ "infranet.vcol.port = " + port() + "\ninfranet.vcol.sid = " + sid + "\n";
		Files.writeString(dir.resolve("Infranet.properties"), props + String.join("\n", extraProps) + "\n");
	}

	Connection connect() throws Exception
	{
		return DriverManager.getConnection(url, "pin", "pin");
	}

	/** Rows of a query, columns joined by "|", rows by newlines. */
	String query(String sql) throws Exception
	{
		List<String> rows = new ArrayList<>();
		try (Connection c = connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				List<String> cols = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					cols.add(rs.getString(i));
				rows.add(String.join("|", cols));
			}
		}
		return String.join("\n", rows);
	}

	void update(String sql) throws Exception
	{
		try (Connection c = connect(); Statement st = c.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	record Result(int exit, String out) { }

	/** Runs the tool in dir; out holds its stdout and stderr together. */
	static Result vcol(Path dir, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), Vcol.class.getName()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		return new Result(p.waitFor(), out);
	}

	Result vcol(String... args) throws Exception
	{
		return vcol(dir, args);
	}
}
