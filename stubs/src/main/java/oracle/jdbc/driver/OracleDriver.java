/*
 * Stand-in for the Oracle thin JDBC driver (oracle.jdbc.driver.OracleDriver), which the tool loads
 * by name. It takes jdbc:oracle:thin:@host:port:sid, @host:port/service and @//host:port/service
 * and opens the H2 database of that name on an H2 TCP server at host:port, in Oracle mode (see
 * stubs/start-db.sh). H2 takes every statement the tool sends but the word VIRTUAL after a
 * generated column's expression, which the returned connection drops from the SQL it prepares.
 * Two H2 sessions altering tables at once can deadlock on H2's lock of its schema objects, which
 * Oracle does not have, so the DDL of the connections this driver opens runs one at a time.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver
{
	private static final String PREFIX = "jdbc:oracle:thin:@";
	private static final Pattern ADDRESS = Pattern.compile("(?://)?([^:/]+):(\\d+)[:/](.+)");
	private static final Pattern DDL = Pattern.compile("(?is)\\s*(alter|create|drop)\\b.*");

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		}
		catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX) && ADDRESS.matcher(url.substring(PREFIX.length())).matches();
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;

		Matcher address = ADDRESS.matcher(url.substring(PREFIX.length()));
		address.matches();
		Connection h2 = new org.h2.Driver().connect("jdbc:h2:tcp://" + address.group(1) + ":" + address.group(2)
			+ "/./" + address.group(3) + ";MODE=Oracle", info);

		return (Connection) proxy(Connection.class, (p, method, args) -> {
			String name = method.getName();
			if (!(name.equals("prepareStatement") || name.equals("prepareCall")) || !(args[0] instanceof String))
				return invoke(h2, method, args);
			String sql = ((String) args[0]).replaceAll("(?i)\\)\\s*VIRTUAL\\b", ")");
			args[0] = sql;
			Object stmt = invoke(h2, method, args);
			if (!DDL.matcher(sql).matches())
				return stmt;
			return proxy(method.getReturnType(), (p2, m, a) -> {
				if (!m.getName().startsWith("execute"))
					return invoke(stmt, m, a);
				synchronized (DDL) {
					return invoke(stmt, m, a);
				}
			});
		});
	}

	private static Object proxy(Class<?> type, InvocationHandler handler)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	private static Object invoke(Object target, Method method, Object[] args) throws Throwable
	{
		try {
			return method.invoke(target, args);
		}
		catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }

	@Override
	public int getMajorVersion() { return 19; }

	@Override
	public int getMinorVersion() { return 0; }

	@Override
	public boolean jdbcCompliant() { return false; }

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
