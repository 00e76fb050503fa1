/*
 * Reads one option value from the tenant's ts_opt by option name. Any failure is logged and
 * rethrown as EJBException.
 */
package enterepknl;

import common.db.TenantService;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.ejb.EJBException;

/** The system options of a tenant (table ts_opt). */
public class OptSesEJBBean extends TenantService {

	/**
	 * 取选项值
	 * @return 选项值，选项不存在时返回null
	 */
	public String getOptVal(String tenantID, String optnam) throws RemoteException {
		Connection connectionCommon = null;
		// Stays null when no row matches, which is how a missing option is reported to the caller.
		String strReturn = null;
		try {
			if (tenantID == null || tenantID.equals("")) tenantID = "DBA";
			connectionCommon = manager.getConnection("enter", tenantID);
			PreparedStatement cs = connectionCommon.prepareStatement("select c_optval from ts_opt where c_optnam = ?");
			cs.setString(1, optnam);
			ResultSet rs = cs.executeQuery();
			// Only the first matching row counts. A stored NULL also comes back as null, so
			// callers cannot tell it apart from a missing option.
			if (rs.next()) {
				strReturn = rs.getString(1);
			}
			rs.close();
			cs.close();
		} catch (Exception ex) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "OptSesEJBBean", "getOptVal", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			if (connectionCommon != null) manager.freeConnection("enter" + tenantID, connectionCommon);
		}
		return strReturn;
	}
}
