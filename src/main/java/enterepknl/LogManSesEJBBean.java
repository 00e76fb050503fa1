/*
 * Appends one ts_oprlog row with the caller's time, user, IP, operation, type and note. A null or
 * empty tenant writes to DBA.
 */
package enterepknl;

import common.db.TenantService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import javax.ejb.EJBException;

/** The operation log (table ts_oprlog). */
public class LogManSesEJBBean extends TenantService {

	/** 记录一条操作日志 */
	public void logOpr(String tenantID, Timestamp oprtim, String usrid, String ip, String opr, String oprtyp, String not) {
		Connection connectionCommon = null;
		try {
			if (tenantID == null || tenantID.equals("")) tenantID = "DBA";
			connectionCommon = manager.getConnection("enter", tenantID);
			// The six placeholders bind in column order, so parameter 1 is oprtim and parameter 6
			// is the note.
			PreparedStatement cs = connectionCommon.prepareStatement("insert into ts_oprlog(c_oprtim,c_usr,c_ip,c_opr,c_oprtyp,c_not) values(?,?,?,?,?,?)");
			cs.setTimestamp(1, oprtim);
			cs.setString(2, usrid);
			cs.setString(3, ip);
			cs.setString(4, opr);
			cs.setString(5, oprtyp);
			cs.setString(6, not);
			cs.executeUpdate();
			cs.close();
		} catch (Exception ex) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "LogManSesEJBBean", "logOpr", ex.getMessage());
			// The failure is logged with the IP and user stored by setService, then rethrown as
			// EJBException carrying only the message.
			throw new EJBException(ex.getMessage());
		} finally {
			if (connectionCommon != null) manager.freeConnection("enter" + tenantID, connectionCommon);
		}
	}
}
