package common.db;

import common.log.Logger;

/**
 * What the sibling beans share: the connection manager, the logger and the three values that
 * setService keeps.
 */
public class TenantService {
	protected static DBConnectionManager manager = DBConnectionManager.getInstance();
	protected static Logger log = new Logger();
	/**
	 * The beans take the tenant per call; the IP and user only fill their log lines.
	 */
	protected String strTenantID = "";
	protected String strCommonIP = "";
	protected String strCommonUser = "";

	public void setService(String tenantID, String inIP, String inUser) {
		strTenantID = tenantID;
		strCommonIP = inIP;
		strCommonUser = inUser;
	}
}
