package common.db;

import common.log.Logger;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * Hands out connections to the tenant databases of the server named in db.properties. A
 * connection's default database is its tenant ("DBA" when the tenant is empty). Freeing a
 * connection closes it, so a connection freed under another key than it was taken under is
 * neither leaked nor handed to another tenant.
 * The given SQL is Sybase's: each connection is handed out behind a proxy that rewrites, in the SQL
 * passed to the prepare… methods, the two Sybase forms MariaDB does not run: '%'+?+'%' (string
 * concatenation) and DATEDIFF(dd,X,getdate()). Every other call and all other SQL pass through.
 */
public class DBConnectionManager {

	private static DBConnectionManager instance = null;
	private static Properties settings = null;
	static Logger log = new Logger();

	private DBConnectionManager() {
	}

	/** 连接池管理实例; no connection is opened here, so it works while no server runs. */
	public static synchronized DBConnectionManager getInstance() {
		if (instance == null)
			instance = new DBConnectionManager();
		return instance;
	}

	/** 取 db.properties 中的设置项，读取一次 */
	public static synchronized String getSetting(String key) {
		// Loaded once. A missing file or a failed load leaves an empty set, so every key then
		// reads as "".
		if (settings == null) {
			Properties p = new Properties();
			try {
				InputStream in = DBConnectionManager.class.getResourceAsStream("/db.properties");
				if (in != null) {
					p.load(in);
					in.close();
				}
			} catch (Exception e) {
				log.writeLog("ERROR", "", "", "DBConnectionManager", "getSetting", e.getMessage());
			}
			// Set even after a failure, so the file is never read again in this process.
			settings = p;
		}
		return settings.getProperty(key, "");
	}

	/** 取DBA库的连接 */
	public Connection getConnection(String name) {
		return getConnection(name, "DBA");
	}

	/**
	 * 取租户库的连接；失败时记录日志并返回null
	 */
	public Connection getConnection(String name, String tenantID) {
		// Both null and "" map to the DBA database.
		if (tenantID == null || tenantID.equals(""))
			tenantID = "DBA";
		try {
			// Opens a new physical connection on every call; nothing is pooled or reused.
			Connection con = DriverManager.getConnection(getSetting("url"), getSetting("user"), getSetting("password"));
			con.setCatalog(tenantID);
			// Only the Connection interface is proxied, so a cast to the driver's own class fails.
			return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, (proxy, m, args) -> {
				// Only the SQL text is rewritten, and only on exact matches. '%'+?+'%' must have
				// no spaces. DATEDIFF(dd,c_day,getdate()) becomes DATEDIFF(now(),c_day), but
				// m.c_day or an expression does not match \w+ and passes unchanged.
				if (m.getName().startsWith("prepare") && args != null && args[0] instanceof String)
					args[0] = ((String) args[0]).replace("'%'+?+'%'", "concat('%',?,'%')")
							.replaceAll("DATEDIFF\\(dd,(\\w+),getdate\\(\\)\\)", "DATEDIFF(now(),$1)");
				try {
					return m.invoke(con, args);
				} catch (InvocationTargetException e) {
					// Unwraps the reflective wrapper so callers get the driver's own SQLException.
					throw e.getTargetException();
				}
			});
		} catch (Exception e) {
			log.writeLog("ERROR", "", "", "DBConnectionManager", "getConnection", name + ":" + tenantID + ":" + e.getMessage());
			// On failure callers get null; the cause is only logged.
			return null;
		}
	}

	/** 释放连接 */
	public void freeConnection(String name, Connection con) {
		try {
			// A null or already closed connection is ignored, so freeing twice does nothing more.
			if (con != null && !con.isClosed())
				con.close();
		} catch (Exception e) {
			log.writeLog("ERROR", "", "", "DBConnectionManager", "freeConnection", name + ":" + e.getMessage());
		}
	}
}
