package enterbean;

import common.db.DBConnectionManager;

/** System settings read from db.properties. */
public class EntSys {

	/** 数据库类型：ASA 或 ASE */
	public static String getDbname() {
		return DBConnectionManager.getSetting("dbname");
	}

	/** 是否在线（多租户）运行 */
	public static boolean getSysOnline() {
		// Only "true", in any case and with surrounding blanks, counts; a missing key gives false.
		return "true".equalsIgnoreCase(DBConnectionManager.getSetting("sysonline").trim());
	}
}
