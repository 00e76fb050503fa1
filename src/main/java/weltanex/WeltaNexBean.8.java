package weltanex;
import common.db.DBConnectionManager;
import common.log.Logger;
import enterepknl.MsgSesEJBBean;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.ejb.EJBException;

/**
 * Business-flow session logic: it works out the next step of a flow, writes one c_wrkflwcursta row
 * per handler and moves the current business record forward. The connection manager and logger are
 * static and shared by every instance.
 */
public class WeltaNexBean {
	static DBConnectionManager manager = DBConnectionManager.getInstance();
	MsgSesEJBBean msgSesEJB = null;
	String strCommonIP = "";
	String strCommonUser = "";
	static Logger log = new Logger();

	private String bnsCtnExc(String tenantID, String c_curbnsnum, String c_flwnum, String c_flwtchnum,
			String c_flwdir){
		Connection connectionCommon = null;
		String sql = "";
		String strNextUserInfo = "";

		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			// Stepping is done by getNxtTch. An empty result means there is no next step in the
			// chosen direction, so the current business is ended through the rcm* calls instead of
			// being advanced.
			String strNext = getNxtTch(tenantID, c_flwnum, c_flwtchnum,
					c_flwdir);

			if (strNext.equals("")) {
				rcmCurBns(tenantID, c_curbnsnum, c_flwnum, "");
				rcmCurBnsSta(tenantID, c_curbnsnum, c_flwnum);
				rcmCurBnsMsg(tenantID, c_curbnsnum, c_flwnum);
			} else {

				connectionCommon = manager.getConnection("enter", tenantID);

				sql = "  select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,"
						+ "c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,"
						+ "c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ?"
						+ " and c_flwtchnum = ? order by c_sernum asc";

				PreparedStatement cs = connectionCommon.prepareStatement(sql);
				cs.setString(1, c_flwnum);
				cs.setString(2, strNext);
				ResultSet resultset = cs.executeQuery();
				String c_usractpla = "";
				String c_flwtchgrp = "";
				String c_grpactpla = "";
				// Only the first step row in c_sernum order is used. A missing row aborts the move
				// before any status row is written.
				if (resultset.next()) {
					strNextUserInfo = resultset.getString("c_flwtchusr");
					c_usractpla = resultset.getString("c_usractpla");
					c_flwtchgrp = resultset.getString("c_flwtchgrp");
					c_grpactpla = resultset.getString("c_grpactpla");
				} else
					throw new EJBException("取下一个用户发生错误！");
				resultset.close();
				cs.close();

				// 创建环节主流程
				creUsrSta(tenantID, c_curbnsnum, c_flwnum, strNext, "",
						strNextUserInfo, c_usractpla, c_flwtchgrp, c_grpactpla,
						"N");

				// An empty action place is only logged. Processing still goes on to updateCurBns
				// with the empty value.
				if (c_grpactpla == null || c_grpactpla.equals(""))
				{
					String strTMP = c_curbnsnum + ":" + c_flwdir + ":" + strNext +
							":" + strNextUserInfo + ":" + c_usractpla + ":" + c_usractpla +
							":" + c_flwtchgrp + ":" + c_grpactpla;

					log.writeLog("ERROR", "", "", "WeltaNexBean", "bnsCtnExc",
						"修改当前事务记录前发生异常现象" + strTMP);
				}

				if (c_usractpla == null || c_usractpla.equals(""))
				{
					String strTMP = c_curbnsnum + ":" + c_flwdir + ":" + strNext +
							":" + strNextUserInfo + ":" + c_usractpla + ":" + c_usractpla +
							":" + c_flwtchgrp + ":" + c_grpactpla;

					log.writeLog("ERROR", "", "", "WeltaNexBean", "bnsCtnExc",
						"修改当前事务记录前发生异常现象" + strTMP);
				}

				// 修改当前事务记录
				updateCurBns(tenantID, c_curbnsnum, c_flwdir, strNext,
						strNextUserInfo, c_usractpla, c_flwtchgrp, c_grpactpla);
			}
		} catch (Exception ex) {			
			System.out.println("error in WeltaNexBean-->bnsCtnExc,sql:"+sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean",
							"bnsCtnExc", ex.getMessage());
			throw new EJBException(new Date() + ";" + "03" + ";" + "内部错误"
					+ ";" + ex.getMessage());
		} finally {
			try {
				if (connectionCommon != null)
					manager.freeConnection("enter" + tenantID,
							connectionCommon);
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "bnsCtnExc", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
		// Returns the raw c_flwtchusr handler string of the next step. It is empty when the flow
		// ended or no row was read.
		return strNextUserInfo;
	}

	/**
	 * Method sndMsg.
	 * 
	 * @param tenantID
	 * @param pUsrId
	 * @param rcvUsrId
	 * @param msg
	 * @param wrkflwnum
	 * @param curbnsnum
	 * @param innnam
	 */
	private void sndMsg(String tenantID, String pUsrId, String rcvUsrId,
			String msg, String wrkflwnum, String curbnsnum, String innnam) {
		Connection connectionCommon = null;
		try {
			msgSesEJB = new MsgSesEJBBean();
			msgSesEJB.setService(tenantID, strCommonIP, strCommonUser);

			// A "System" sender sends a plain message with no flow, business or step references.
			// Any other sender attaches them and the external-flow label.
			if (pUsrId.equals("System")) {
				msgSesEJB.msgSnd(tenantID, "L", "S", pUsrId, rcvUsrId, msg,
						"", "", "", "");
			} else {
				msgSesEJB.msgSnd(tenantID, "L", "S", pUsrId, rcvUsrId, msg,
						wrkflwnum, curbnsnum, innnam, "外部流程消息");
			}
		} catch (Exception ex) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean",
					"sndMsg", ex.getMessage());
			throw new EJBException(new Date() + ";" + "03" + ";" + "内部错误"
					+ ";" + ex.getMessage());
		} finally {
			try {
				if (connectionCommon != null)
					connectionCommon.close();
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "sndMsg", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
	}

	/**
	 * Method getNxtTch.
	 * 
	 * @param dbURL
	 * @param flwnum
	 * @param flwtchnum
	 * @param flwdir
	 * @return tch
	 */
	public String getNxtTch(String dbURL, String flwnum, String flwtchnum,
			String flwdir) {
		Connection connectionCommon = null;

		try {
			String strCurFlwtchnum = "";
			
			// "F" walks to a child step, "B" walks to a parent step. Any other direction returns
			// "".
			if (flwdir.equals("F")) {
				Vector vctFlwtchnum = getSonNoteByFatherNote(dbURL, flwnum, flwtchnum);

				// Integer division makes this true when the vector has 0 or 1 entries, so fewer
				// than two entries count as having no child. For example, 1 / 2 == 0.
				if (vctFlwtchnum.size() / 2 == 0) {
					Vector vctFlwtchnum_Ex = getFatherNoteBySonNote(dbURL, flwnum, flwtchnum);
					if (vctFlwtchnum_Ex.size() == 0)
						throw new EJBException("getNxtTch中取不到记录");

					// Entry 1 of the parent lookup holds the control step. When it is present, the
					// next step is chosen from that control's value in the forward direction.
					if (vctFlwtchnum_Ex.get(1) != null) {// 找到控制节点
						String strControl = vctFlwtchnum_Ex.get(1).toString().trim();
						strCurFlwtchnum = getNextOrPreviewByControl(dbURL, flwnum, strControl, "F");
					}
				} else {
					// A control step is never returned itself. It is replaced by the step its
					// value points to.
					if (isControlNote(dbURL, flwnum, vctFlwtchnum.get(0).toString().trim()))// 找下一个节点是控制点
						strCurFlwtchnum = getNoteByValue(dbURL, flwnum, vctFlwtchnum.get(0).toString().trim());
					else
						strCurFlwtchnum = vctFlwtchnum.get(0).toString().trim();
				}
			} 
			else 
				
				if (flwdir.equals("B")) {
				Vector vctFlwtchnum = getFatherNoteBySonNote(dbURL, flwnum, flwtchnum);
				if (vctFlwtchnum.size() / 2 == 0)
					throw new EJBException("getNxtTch中当前节点的记录不存在");

				// An empty parent id leaves the result as "", which callers treat as the end of
				// the flow.
				if (!vctFlwtchnum.get(0).toString().trim().equals("")) {
					if (isControlNote(dbURL, flwnum, vctFlwtchnum.get(0).toString().trim())) {// 找到父节点是控制点
						// With no control reference on the parent, the step named by the control's
						// value is taken, and the walk follows each first child until a step with
						// no children is reached. That deepest step is returned.
						if (vctFlwtchnum.get(1) == null) {
							String strNowflwtchnum = null;
							strNowflwtchnum = getNoteByValue(dbURL, flwnum, vctFlwtchnum.get(0).toString().trim());

							while (true) {
								Vector vctTmp = getSonNoteByFatherNote(dbURL, flwnum, strNowflwtchnum);
								if (vctTmp.size() == 0) {
									strCurFlwtchnum = strNowflwtchnum;
									break;
								} 
								else
									strNowflwtchnum = vctTmp.get(0).toString().trim();
							}
						} 
						else {
							// Otherwise the control is skipped by taking its own parent.
							Vector vctFlwtchnum_Ex = getFatherNoteBySonNote(dbURL, flwnum, vctFlwtchnum.get(0).toString().trim());

							if (vctFlwtchnum_Ex.size() == 0)
								throw new EJBException("getNxtTch找不到记录！");

							strCurFlwtchnum = vctFlwtchnum_Ex.get(0).toString().trim();
						}
					} else {// 父节点不是控制点
						strCurFlwtchnum = vctFlwtchnum.get(0).toString().trim();
					}
				}
			}
			return strCurFlwtchnum;
		} catch (Exception ex) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean",
					"getNxtTch", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (connectionCommon != null)
					manager.freeConnection("enter" + dbURL, connectionCommon);
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "getNxtTch", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
	}

	/**
	 * 创建环节的当前状态记录（c_wrkflwcursta）。
	 */
	public void creUsrSta(String tenantID, String c_curbnsnum,
			String c_flwnum, String c_flwtchnum, String c_nxtusrnum,
			String c_flwtchusr, String c_usractpla, String c_flwtchgrp,
			String c_grpactpla, String c_freflwlbl) {
		Connection connectionCommon = null;
		String sql = "";

		try {
			// A null or empty tenant falls back to the "DBA" tenant here as well, so creUsrSta can
			// be called directly.
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connectionCommon = manager.getConnection("enter", tenantID);

			// New serial numbers continue from the table-wide maximum, not a per-business one. The
			// value is read as a string and parsed as an int, and a null maximum (empty table)
			// starts from 0.
			sql = "select max(c_sernum) as c_sernum from c_wrkflwcursta";
			PreparedStatement cs = connectionCommon.prepareStatement(sql);

			ResultSet rs = cs.executeQuery();
			long lng_sernum = 0;

			while (rs.next()) {
				if (rs.getString("c_sernum") == null)
					lng_sernum = 0;
				else
					lng_sernum = Integer.parseInt(rs.getString("c_sernum").trim());
			}
			rs.close();
			cs.close();

			String str_sernum = "";
			// "Y" writes exactly one main-flow row for c_nxtusrnum. Any other value builds the
			// rows from the c_flwtchusr list instead.
			if (c_freflwlbl.equals("Y")) {
				// 只创建主流程环节
				lng_sernum = lng_sernum + 1;

				// Pads the serial to 8 digits. For example, 42 becomes "00000042" and 12345
				// becomes "00012345".
				if (lng_sernum < 10)
					str_sernum = "0000000" + lng_sernum;
				else if (lng_sernum < 100)
					str_sernum = "000000" + lng_sernum;
				else if (lng_sernum < 1000)
					str_sernum = "00000" + lng_sernum;
				else if (lng_sernum < 10000)
					str_sernum = "0000" + lng_sernum;
				else if (lng_sernum < 100000)
					str_sernum = "000" + lng_sernum;
				else if (lng_sernum < 1000000)
					str_sernum = "00" + lng_sernum;
				else if (lng_sernum < 10000000)
					str_sernum = "0" + lng_sernum;
				else if (lng_sernum < 100000000)
					str_sernum = "" + lng_sernum;

				sql = "insert into c_wrkflwcursta(c_sernum,c_curbnsnum,c_flwnum,"
						+ "c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,c_grpactpla,c_curstafwd,"
						+ "c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

				cs = connectionCommon.prepareStatement(sql);
				// 获取系统时间
				java.sql.Timestamp senTim = new java.sql.Timestamp(new java.util.Date().getTime());
				// Nanos are cleared so the stored submit time has whole-second precision.
				senTim.setNanos(0);
				cs.setString(1, str_sernum);
				cs.setString(2, c_curbnsnum);
				cs.setString(3, c_flwnum);
				cs.setString(4, c_flwtchnum);
				cs.setString(5, c_nxtusrnum);
				cs.setString(6, "U");
				cs.setString(7, c_usractpla);
				cs.setString(8, c_flwtchgrp);
				cs.setString(9, "N");
				cs.setString(10, "N");
				cs.setString(11, "N");
				cs.setString(12, "");
				cs.setString(13, "");
				cs.setTimestamp(14, senTim);
				cs.executeUpdate();

				cs.close();
			} else {
				// c_flwtchusr has the form "users;groups;", where each part is comma-separated. A
				// value starting with ";;" has neither part, so no rows are written.
				if (c_flwtchusr != null && !(c_flwtchusr.equals(""))&& !(c_flwtchusr.substring(0, 2).equals(";;"))) {
					java.sql.Timestamp senTim = new java.sql.Timestamp(new java.util.Date().getTime());
					senTim.setNanos(0);
					String strUsr = "";
					String strGrpUsr = "";
					// A leading ";" means there are only groups. For ";g1,g2;" the groups are g1
					// and g2.
					if (c_flwtchusr.substring(0, 1).equals(";")) {// 只有工作组没有工作用户
						strUsr = "";
						strGrpUsr = c_flwtchusr.substring(1, c_flwtchusr.lastIndexOf(";"));
					} else {// 既有工作组又有工作用户对于工作用户创建环节主流程；
						// 对工作组每个成员创建分支流程环节。
						if (c_flwtchusr.indexOf(";;") != -1) {
							strUsr = c_flwtchusr.substring(0, c_flwtchusr.indexOf(";"));
							strGrpUsr = "";
						} else {
							// Users come before the first ";", and groups lie between the first
							// and the last ";". For "u1;g1,g2;" the user is u1 and the groups are
							// g1 and g2.
							strUsr = c_flwtchusr.substring(0, c_flwtchusr.indexOf(";"));
							strGrpUsr = c_flwtchusr.substring(c_flwtchusr.indexOf(";") + 1, c_flwtchusr.lastIndexOf(";"));
						}
					}

					// Each user gets its own serial and a row marked "U" carrying the user action
					// place.
					StringTokenizer stUsr = new StringTokenizer(strUsr, ",");
					while (stUsr.hasMoreTokens()) {
						lng_sernum = lng_sernum + 1;

						if (lng_sernum < 10)
							str_sernum = "0000000" + lng_sernum;
						else if (lng_sernum < 100)
							str_sernum = "000000" + lng_sernum;
						else if (lng_sernum < 1000)
							str_sernum = "00000" + lng_sernum;
						else if (lng_sernum < 10000)
							str_sernum = "0000" + lng_sernum;
						else if (lng_sernum < 100000)
							str_sernum = "000" + lng_sernum;
						else if (lng_sernum < 1000000)
							str_sernum = "00" + lng_sernum;
						else if (lng_sernum < 10000000)
							str_sernum = "0" + lng_sernum;
						else if (lng_sernum < 100000000)
							str_sernum = "" + lng_sernum;

						sql = "insert into c_wrkflwcursta(c_sernum,c_curbnsnum,c_flwnum,"
								+ "c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,c_grpactpla,c_curstafwd,"
								+ "c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

						cs = connectionCommon.prepareStatement(sql);
						cs.setString(1, str_sernum);
						cs.setString(2, c_curbnsnum);
						cs.setString(3, c_flwnum);
						cs.setString(4, c_flwtchnum);
						cs.setString(5, stUsr.nextToken());
						cs.setString(6, "U");
						cs.setString(7, c_usractpla);
						cs.setString(8, c_flwtchgrp);
						cs.setString(9, "N");
						cs.setString(10, "N");
						cs.setString(11, "N");
						cs.setString(12, "");
						cs.setString(13, "");
						cs.setTimestamp(14, senTim);
						cs.executeUpdate();
						cs.close();
					}
					// end while
					// 工作组成员创建分支流程
					StringTokenizer stGrpUsr = new StringTokenizer(strGrpUsr,",");
					while (stGrpUsr.hasMoreTokens()) {
						lng_sernum = lng_sernum + 1;

						if (lng_sernum < 10)
							str_sernum = "0000000" + lng_sernum;
						else if (lng_sernum < 100)
							str_sernum = "000000" + lng_sernum;
						else if (lng_sernum < 1000)
							str_sernum = "00000" + lng_sernum;
						else if (lng_sernum < 10000)
							str_sernum = "0000" + lng_sernum;
						else if (lng_sernum < 100000)
							str_sernum = "000" + lng_sernum;
						else if (lng_sernum < 1000000)
							str_sernum = "00" + lng_sernum;
						else if (lng_sernum < 10000000)
							str_sernum = "0" + lng_sernum;
						else if (lng_sernum < 100000000)
							str_sernum = "" + lng_sernum;

						sql = "insert into c_wrkflwcursta(c_sernum,c_curbnsnum,c_flwnum,"
								+ "c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,c_grpactpla,c_curstafwd,"
								+ "c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

						cs = connectionCommon.prepareStatement(sql);
						cs.setString(1, str_sernum);
						cs.setString(2, c_curbnsnum);
						cs.setString(3, c_flwnum);
						cs.setString(4, c_flwtchnum);
						cs.setString(5, stGrpUsr.nextToken());
						cs.setString(6, "G");
						cs.setString(7, c_grpactpla);
						cs.setString(8, c_flwtchgrp);
						cs.setString(9, "N");
						cs.setString(10, "N");
						cs.setString(11, "N");
						cs.setString(12, "");
						cs.setString(13, "");
						cs.setTimestamp(14, senTim);
						cs.executeUpdate();
						cs.close();
					}
				}// end if usr or grp
			}// end if only flw lbl may be fre
		} catch (Exception ex) {
			System.out.println("error in WeltaNexBean-->creUsrSta,sql:"+sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean",
					"creUsrSta", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				// The pool key is "enter" joined with the tenant, which is the same key form used
				// by the other methods of this class.
				if (connectionCommon != null)
					manager.freeConnection("enter" + tenantID, connectionCommon);
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "creUsrSta", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
	}

}
