/*
 * Each public method passes one SQL text and its parameters to update or query. Those two helpers
 * share the steps of opening the tenant connection, preparing, binding, running, logging and
 * rethrowing failures, and closing. update binds an array of strings in order and runs one
 * statement. query binds a single value and flattens every result row into one Vector.
 */
package enterepknl;

import common.db.TenantService;
import common.utils.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import javax.ejb.EJBException;

/**
 * Users, groups (ts_usr, ts_grp, ts_usrgrp), the operation-permission fields of each type
 * (ts_oprprmfld) and the OA relations (ts_oarelation).
 */
public class UsrPrmSesEJBBean extends TenantService {

	/** 新增操作权限域 */
	public void addOprPrmFld(String tenantID, String prmtyp, String fldnum, String usr, String fldnam) {
		update(tenantID, "addOprPrmFld", "insert into ts_oprprmfld(c_prmtyp,c_fldnum,c_usr,c_fldnam) values(?,?,?,?)",
				new String[] { prmtyp, fldnum, usr, fldnam });
	}

	/** 修改操作权限域的名称 */
	public void savOprPrmFldforwrk(String tenantID, String prmtyp, String fldnum, String fldnam) {
		// The array follows placeholder order, so the new name comes first because SET comes
		// before WHERE in the SQL.
		update(tenantID, "savOprPrmFldforwrk", "update ts_oprprmfld set c_fldnam = ? where c_prmtyp = ? and c_fldnum = ?",
				new String[] { fldnam, prmtyp, fldnum });
	}

	/** 删除操作权限域 */
	public void delOprPrmFld(String tenantID, String prmtyp, String fldnum, String usr) {
		update(tenantID, "delOprPrmFld", "delete from ts_oprprmfld where c_prmtyp = ? and c_fldnum = ? and c_usr = ?",
				new String[] { prmtyp, fldnum, usr });
	}

	/** 取该类型的所有域编号，按编号排序 */
	public Collection getOprPrmDir(String tenantID, String prmtyp) {
		return query(tenantID, "getOprPrmDir", "select distinct c_fldnum from ts_oprprmfld where c_prmtyp = ? order by c_fldnum", prmtyp, 1);
	}

	/** 取用户组的用户，每个用户依次放入用户ID、姓名、手机号、组号 */
	public Collection getUsrLst(String tenantID, String grpnum) {
		// Each user adds four entries: id, name, mobile and group. Two group members therefore
		// give eight entries, those of the first user followed by those of the second.
		return query(tenantID, "getUsrLst", "select u.c_id,u.c_nam,u.c_mobile,g.c_grpnum from ts_usrgrp g, ts_usr u"
				+ " where g.c_usrid = u.c_id and g.c_grpnum = ? order by u.c_id", grpnum, 4);
	}

	/** 取一条OA关联设置：关键字、名称、值 */
	public ArrayList getOArelationOne(String tenantID, String key) {
		// The Vector from query is copied into an ArrayList. If more than one row had this key,
		// the list would hold three entries per row.
		return new ArrayList(query(tenantID, "getOArelationOne", "select c_key,c_nam,c_val from ts_oarelation where c_key = ?", key, 3));
	}

	private void update(String tenantID, String method, String sql, String[] values) {
		Connection connectionCommon = null;
		try {
			if (tenantID == null || tenantID.equals("")) tenantID = "DBA";
			connectionCommon = manager.getConnection("enter", tenantID);
			PreparedStatement cs = connectionCommon.prepareStatement(sql);
			// Parameter i+1 takes values[i], so the array must match the SQL's placeholders one
			// for one.
			for (int i = 0; i < values.length; i++)
				cs.setString(i + 1, values[i]);
			cs.executeUpdate();
			cs.close();
		} catch (Exception ex) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "UsrPrmSesEJBBean", method, ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			if (connectionCommon != null) manager.freeConnection("enter" + tenantID, connectionCommon);
		}
	}

	private Vector query(String tenantID, String method, String sql, String value, int columns) {
		Vector vct = new Vector();
		Connection connectionCommon = null;
		try {
			if (tenantID == null || tenantID.equals("")) tenantID = "DBA";
			connectionCommon = manager.getConnection("enter", tenantID);
			PreparedStatement cs = connectionCommon.prepareStatement(sql);
			cs.setString(1, value);
			ResultSet rs = cs.executeQuery();
			while (rs.next()) {
				for (int i = 1; i <= columns; i++)
					vct.add(Utils.nullToSpace(rs.getString(i)).trim());
			}
			rs.close();
			cs.close();
		} catch (Exception ex) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "UsrPrmSesEJBBean", method, ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			if (connectionCommon != null) manager.freeConnection("enter" + tenantID, connectionCommon);
		}
		return vct;
	}
}
