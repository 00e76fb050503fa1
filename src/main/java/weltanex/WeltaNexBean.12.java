package weltanex;
import common.db.DBConnectionManager;
import common.log.Logger;

import enterbean.EntSys;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import javax.ejb.EJBException;

public class WeltaNexBean {
	static DBConnectionManager manager = DBConnectionManager.getInstance();

	String strCommonIP = "";
	String strCommonUser = "";
	String strDbname = "";

	static Logger log = new Logger();

	// 查询用户已归档的业务，每条记录依次放入业务编号、业务名称、内部编号、创建日期
	public Vector getAllBnsfinishedByUser(String tenantID, String inUser) {
		// This is a flat list with four entries per row, in select order. For example, two
		// archived rows give eight entries, and the first field of row n is at index 4*n.
		Vector vct = new Vector();
		Connection connectionCommon = null;
		String sql = "";
		// The default tenant "DBA" is applied only when the system is offline. When online, a null
		// or empty tenantID is passed to the pool unchanged, unlike the other methods, which
		// always default it.
		if (!EntSys.getSysOnline() && (tenantID == null || tenantID.equals(""))) {
			tenantID = "DBA";
		}
		try {
			connectionCommon = manager.getConnection("enter", tenantID);
			sql = "SELECT B.c_curbnsnum c_curbnsnum,B.c_curbnsnam c_curbnsnam,B.c_innnam c_innnam,B.c_creday c_creday "
					+ "FROM c_wrkflwstaarc as A,ts_wrkflwcurbnsarc as B where c_curusr =?" + " and  A.c_curbnsnum=B.c_curbnsnum order by c_creday desc";
			PreparedStatement cs = connectionCommon.prepareStatement(sql);
			cs.setString(1, inUser);
			ResultSet resultset = cs.executeQuery();
			while (resultset.next()) {
				vct.add(resultset.getString("c_curbnsnum"));
				vct.add(resultset.getString("c_curbnsnam"));
				vct.add(resultset.getString("c_innnam"));
				vct.add(resultset.getString("c_creday"));
			}
			resultset.close();
			cs.close();
		} catch (Exception ex) {
			System.out.println("error sql in WeltaNexBean-->getAllBnsfinishedByUser,sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getAllBnsfinishedByUser", ex.getMessage());
			// The message has the form date;03;内部错误;cause, separated by semicolons, so callers can
			// split it.
			throw new EJBException(new Date() + ";" + "03" + ";" + "内部错误" + ";" + ex.getMessage());
		} finally {
			try {
				if (connectionCommon != null) {
					// The pool key used on release is "enter" joined with the tenant, while the
					// connection was taken with two separate arguments. Any change to naming must
					// keep both sides matching.
					manager.freeConnection("enter" + tenantID, connectionCommon);
				}
			} catch (Exception e1) {
				log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getAllBnsfinishedByUser", e1.getMessage());
				throw new EJBException(e1.getMessage());
			}
		}
		return vct;
	}

	// 判断流程视图中是否有值
	public String isFilEntFlw(String tenantID, String c_innnam) {
		Connection connectionCommon = null;
		PreparedStatement cs = null;
		ResultSet rs = null;
		String sql = "";
		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connectionCommon = manager.getConnection("enter", tenantID);
			sql = "select c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,c_promrkfwd,c_promrkbck,c_flwtchnum,c_flparwtchnum,c_maibnsnum,c_flwnummai,c_nesstrtch,"
					+ "c_nesendtch,c_synmrk,c_nesendmrk,c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_innnam,c_creman,"
					+ "c_creday,c_not from ts_wrkflwcurbns where c_innnam = ? ";
			cs = connectionCommon.prepareStatement(sql);
			cs.setString(1, c_innnam);
			rs = cs.executeQuery();
			// Returning here still runs the finally block, so the result set, statement and
			// connection are released on the "N" path too.
			if (!rs.next()) {
				return "N";
			}
		} catch (Exception ex) {
			System.out.println("error sql in WeltaNexBean-->isFilEntFlw,sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "isFilEntFlw", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (cs != null) {
					cs.close();
				}
				if (connectionCommon != null) {
					manager.freeConnection("enter" + tenantID, connectionCommon);
				}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "isFilEntFlw", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
		return "Y";
	}

	// 判断流程视图归档中是否有值
	public String isFilEntFlwAcc(String tenantID, String c_innnam) {
		Connection connectionCommon = null;
		ResultSet resultset = null;
		PreparedStatement cs = null;
		String sql = "";
		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connectionCommon = manager.getConnection("enter", tenantID);
			sql = "select c_innnam from ts_wrkflwcurbnsarc where c_innnam = ?";
			cs = connectionCommon.prepareStatement(sql);
			cs.setString(1, c_innnam);
			resultset = cs.executeQuery();
			// Only existence is checked. One matching archived row is enough for "Y".
			if (!resultset.next()) {
				return "N";
			}
		} catch (Exception ex) {
			System.out.println("error sql in WeltaNexBean-->isFilEntFlwAcc,sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "isFilEntFlwAcc", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (resultset != null) {
					resultset.close();
				}
				if (cs != null) {
					cs.close();
				}
				if (connectionCommon != null) {
					manager.freeConnection("enter" + tenantID, connectionCommon);
				}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "isFilEntFlwAcc", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
		return "Y";
	}

	// 按操作类型调用存储过程维护流程的业务单据
	public boolean modbtwwrkflwOperate(String dbURL, String action, String sernum, String modnum, String relmodnum, String clshnum, String evtnum, String evtnam,
			String flwtchmsg, String flwtchusr, String wrkflwnum, String opnmodlbl, String flwnot, String ex1, String ex2, String ex3, String ex4, String ex5,
			String ex6) {
		Connection connSys = null;
		try {
			connSys = manager.getConnection("enter", dbURL);
			// This picks the procedure owner. "ASE" uses dbo and "ASA" uses DBA. Any other value
			// of strDbname falls back to dbURL: an empty string gives DBA, and a non-empty or null
			// value gives dbo, because "".equals(null) is false.
			String str = "0";
			if ("ASE".equals(strDbname)) {
				str = "1";
			} else if ("ASA".equals(strDbname)) {
				str = "0";
			} else {
				if (!"".equals(dbURL)) {
					str = "1";
				} else {
					str = "0";
				}
			}
			CallableStatement call = null;
			if (str.equals("1")) {
				// The eighteen placeholders must match the eighteen parameters bound below, in the
				// same order.
				call = connSys.prepareCall("{call dbo.entsp_tsmodbtwwrkflw(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			} else {
				call = connSys.prepareCall("{call DBA.entsp_tsmodbtwwrkflw(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			}
			call.setString(1, action);
			call.setString(2, sernum);
			call.setString(3, modnum);
			call.setString(4, relmodnum);
			call.setString(5, clshnum);
			call.setString(6, evtnum);
			call.setString(7, evtnam);
			call.setString(8, flwtchmsg);
			call.setString(9, flwtchusr);
			call.setString(10, wrkflwnum);
			call.setString(11, opnmodlbl);
			call.setString(12, flwnot);
			call.setString(13, ex1);
			call.setString(14, ex2);
			call.setString(15, ex3);
			call.setString(16, ex4);
			call.setString(17, ex5);
			call.setString(18, ex6);
			call.executeUpdate();
			call.close();
		} catch (Exception ex) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "modbtwwrkflwOperate", ex.getMessage());
			return false;
		} finally {
			try {
				if (connSys != null) {
					manager.freeConnection("enter" + dbURL, connSys);
				}
			} catch (Exception ex) {
				log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "modbtwwrkflwOperate", ex.getMessage());
			}
		}
		return true;
	}

	// 查询所有的业务单据流程
	public ArrayList modbtwwrkflwFindAll(String tenantID) {
		ArrayList list = new ArrayList();
		Connection connSys = null;
		String sql = "";
		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connSys = manager.getConnection("enter", tenantID);
			// Columns are read by position, so the table's first seventeen columns define the
			// layout of each inner list. A table with fewer columns raises an error.
			sql = "select * from ts_modbtwwrkflw";
			PreparedStatement call = connSys.prepareStatement(sql);
			ResultSet rs = call.executeQuery();
			while (rs.next()) {
				ArrayList a1 = new ArrayList();
				a1.add(rs.getString(1));
				a1.add(rs.getString(2));
				a1.add(rs.getString(3));
				a1.add(rs.getString(4));
				a1.add(rs.getString(5));
				a1.add(rs.getString(6));
				a1.add(rs.getString(7));
				a1.add(rs.getString(8));
				a1.add(rs.getString(9));
				a1.add(rs.getString(10));
				a1.add(rs.getString(11));
				a1.add(rs.getString(12));
				a1.add(rs.getString(13));
				a1.add(rs.getString(14));
				a1.add(rs.getString(15));
				a1.add(rs.getString(16));
				a1.add(rs.getString(17));
				list.add(a1);
			}
			call.close();
		} catch (Exception ex) {
			System.out.println("error in WeltaNexBean-->modbtwwrkflwFindAll,sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "modbtwwrkflwFindAll", ex.getMessage());
		} finally {
			try {
				if (connSys != null) {
					manager.freeConnection("enter" + tenantID, connSys);
				}
			} catch (Exception ex) {
				log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "modbtwwrkflwFindAll", ex.getMessage());
			}
		}
		return list;
	}

	/**
	 *
	 * 根据模块编号和单据号查找流程实例的内部编号，先查当前流程表，查不到再查归档表
	 *
	 */

	public String getDocNumByModIDAndBill(String tenantID, String modid, String bill1, String bill2, String bill3) {
		String strReturn = "";
		Connection connSys = null;
		String sql = "";
		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connSys = manager.getConnection("enter", tenantID);
			// Each bill value must appear as a substring of c_nesstrtch. An empty bill matches
			// every row, so passing three empty bills reduces the search to the module number
			// alone. The '+' operator concatenates strings in this SQL dialect.
			sql = "SELECT c_innnam FROM ts_wrkflwcurbns  where c_flwnummai=? and c_nesstrtch like '%'+?+'%' and c_nesstrtch like '%'+?+'%' and c_nesstrtch like '%'+?+'%'";
			PreparedStatement call = connSys.prepareStatement(sql);
			call.setString(1, modid);
			call.setString(2, bill1);
			call.setString(3, bill2);
			call.setString(4, bill3);
			ResultSet rs = call.executeQuery();
			// Only the first matching row is used. If several instances match, which one is
			// returned depends on the database's row order.
			while (rs.next()) {
				// If c_innnam is null, trim throws. The exception is caught below and the method
				// returns the empty string.
				strReturn = rs.getString(1).trim();
				break;
			}
			call.close();
			// The archive table is searched only when the current table gives no non-blank number.
			// A live instance therefore takes precedence over an archived one with the same keys.
			if (strReturn == null || strReturn.trim().equals("")) {
				sql = "SELECT c_innnam FROM ts_wrkflwcurbnsarc where c_flwnummai=? and c_nesstrtch like '%'+?+'%' and c_nesstrtch like '%'+?+'%' and c_nesstrtch like '%'+?+'%'";
				call = connSys.prepareStatement(sql);
				call.setString(1, modid);
				call.setString(2, bill1);
				call.setString(3, bill2);
				call.setString(4, bill3);
				ResultSet rsIn = call.executeQuery();
				while (rsIn.next()) {
					strReturn = rsIn.getString(1).trim();
					break;
				}
				call.close();
				rsIn.close();
			}
			rs.close();
		} catch (Exception ex) {
			System.out.println("error in WeltaNexBean-->getDocNumByModIDAndBill,sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getDocNumByModIDAndBill", ex.getMessage());
		} finally {
			try {
				if (connSys != null) {
					manager.freeConnection("enter" + tenantID, connSys);
				}
			} catch (Exception ex) {
				log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getDocNumByModIDAndBill", ex.getMessage());
			}
		}
		return strReturn;
	}

	// 根据序列号查询唯一的一个业务单据流程
	public ArrayList modbtwwrkflwFindOne(String tenantID, String sernum) {
		ArrayList list = new ArrayList();
		Connection connSys = null;
		String sql = "";
		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connSys = manager.getConnection("enter", tenantID);
			// A sernum that matches no row yields an empty list. If it matches several rows, all
			// of them are returned despite the method name.
			sql = "select * from ts_modbtwwrkflw where c_sernum=?";
			PreparedStatement call = connSys.prepareStatement(sql);
			call.setString(1, sernum);
			ResultSet rs = call.executeQuery();
			while (rs.next()) {
				ArrayList a1 = new ArrayList();
				a1.add(rs.getString(1));
				a1.add(rs.getString(2));
				a1.add(rs.getString(3));
				a1.add(rs.getString(4));
				a1.add(rs.getString(5));
				a1.add(rs.getString(6));
				a1.add(rs.getString(7));
				a1.add(rs.getString(8));
				a1.add(rs.getString(9));
				a1.add(rs.getString(10));
				a1.add(rs.getString(11));
				a1.add(rs.getString(12));
				a1.add(rs.getString(13));
				a1.add(rs.getString(14));
				a1.add(rs.getString(15));
				a1.add(rs.getString(16));
				a1.add(rs.getString(17));
				list.add(a1);
			}
			call.close();
		} catch (Exception ex) {
			System.out.println("error in WeltaNexBean-->modbtwwrkflwFindOne,sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "modbtwwrkflwFindOne", ex.getMessage());
		} finally {
			try {
				if (connSys != null) {
					manager.freeConnection("enter" + tenantID, connSys);
				}
			} catch (Exception ex) {
				log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "modbtwwrkflwFindOne", ex.getMessage());
			}
		}
		return list;
	}
}
