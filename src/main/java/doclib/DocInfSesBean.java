/*
 * Inserts one tbi_docInf row per call under a fresh internal name and returns that name. Any
 * failure is logged and then rethrown as an EJBException carrying only the message.
 */
package doclib;

import common.db.TenantService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.UUID;

import javax.ejb.EJBException;

/** The document library (table tbi_docInf). */
public class DocInfSesBean extends TenantService {

	/**
	 * 新建一个文档记录
	 * @return 新文档的内部名称 c_innnam
	 */
	public String savDocInfNewFilEx(String tenantID, String doctyp, String fldnum, String outnam, String ext,
			String creman, String flwnum, String fig) {
		Connection connectionCommon = null;
		// A random UUID with its dashes removed, which leaves 32 hex characters.
		String innnam = UUID.randomUUID().toString().replace("-", "");
		try {
			if (tenantID == null || tenantID.equals("")) tenantID = "DBA";
			connectionCommon = manager.getConnection("enter", tenantID);
			PreparedStatement cs = connectionCommon.prepareStatement("insert into tbi_docInf(c_innnam,c_doctyp,c_fldnum,c_outnam,c_ext,"
					+ "c_creman,c_creday,c_flwnum,c_fig,c_lckusr) values(?,?,?,?,?,?,?,?,?,'')");
			cs.setString(1, innnam);
			cs.setString(2, doctyp);
			cs.setString(3, fldnum);
			cs.setString(4, outnam);
			cs.setString(5, ext);
			cs.setString(6, creman);
			// c_creday gets the server's current time.
			cs.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
			cs.setString(8, flwnum);
			cs.setString(9, fig);
			cs.executeUpdate();
			cs.close();
		} catch (Exception ex) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "DocInfSesBean", "savDocInfNewFilEx", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			// Freeing closes the connection whatever key is passed. The "enter"+tenantID key only
			// shows up in the manager's error log.
			if (connectionCommon != null) manager.freeConnection("enter" + tenantID, connectionCommon);
		}
		return innnam;
	}
}
