/*
 * Looks up one ts_mod row by module number and returns its number, parent number and name as a
 * three-element Vector.
 */
package enterepknl;

import common.db.TenantService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Vector;

import javax.ejb.EJBException;

/** The modules of the system (table ts_mod). */
public class ModSesBean extends TenantService {

	/** 取一个模块：模块号、上级模块号、模块名称 */
	public Collection getOneModCst(String tenantID, String modnum) {
		Vector vct = new Vector();
		Connection connectionCommon = null;
		try {
			if (tenantID == null || tenantID.equals("")) tenantID = "DBA";
			connectionCommon = manager.getConnection("enter", tenantID);
			PreparedStatement cs = connectionCommon.prepareStatement("select c_modnum,c_parmodnum,c_modnam from ts_mod where c_modnum = ?");
			cs.setString(1, modnum);
			ResultSet rs = cs.executeQuery();
			// Only the first matching row is read. No match gives an empty Vector, and NULL
			// columns come back as null rather than "".
			if (rs.next()) {
				vct.add(rs.getString(1));
				vct.add(rs.getString(2));
				vct.add(rs.getString(3));
			}
			rs.close();
			cs.close();
		} catch (Exception ex) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "ModSesBean", "getOneModCst", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			// The connection is closed here on both the success path and the failure path.
			if (connectionCommon != null) manager.freeConnection("enter" + tenantID, connectionCommon);
		}
		return vct;
	}
}
