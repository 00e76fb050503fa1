package weltanex;
import common.db.DBConnectionManager;
import common.log.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

/**
 * Workflow session helper over the c_wrkflwcursta state table and the ts_wrkflwtch node table.
 * Every method opens its own connection, runs its statements without explicit commit or rollback,
 * and releases the connection in finally. Any failure is logged and rethrown as an EJBException
 * that carries only the message text.
 */
public class WeltaNexBean {

	/**
	 * Only used as the IP and user fields of log entries. Nothing shown assigns them, so they stay
	 * empty strings.
	 */
	String strCommonIP="";
	String strCommonUser="";
	static Logger log = new Logger();


	/**
	 * Shared by all instances, so every bean draws from the same connection pool.
	 */
	static DBConnectionManager manager = DBConnectionManager
			.getInstance();

	/**
	 * Clears the forward, back and message-sent flags for every user row of one node, because no
	 * c_curusr filter is applied. Callers that then set one user's state must call this first, or
	 * the flags they set are wiped.
	 */
	private void updateWrkflwcurstaAll(String tenantID, String curbnsnum,
			String flwnum, String flwtchnum) {

		Connection connectionCommon = null;
		String sql = "";

		try {
			// An empty or null tenant falls back to "DBA". The reassigned value is also the one
			// used when the connection is freed in finally.
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connectionCommon = manager.getConnection("enter", tenantID);

			sql = "  update c_wrkflwcursta set c_curstafwd = 'N',"
					+ "c_curstabck = 'N',"
					+ "c_msgsndlbl = 'N' where c_curbnsnum = ? and c_flwnum = ? and c_flwtchnum = ?";

			PreparedStatement cs = connectionCommon.prepareStatement(sql);

			cs.setString(1, curbnsnum);
			cs.setString(2, flwnum);
			cs.setString(3, flwtchnum);

			cs.executeUpdate();
			cs.close();
		} catch (Exception ex) {
			System.out
					.println("error in WeltaNexBean-->updateWrkflwcurstaAll,"
							+ "sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,
					"WeltaNexBean", "updateWrkflwcurstaAll", ex.getMessage());

			throw new javax.ejb.EJBException(ex.getMessage());
		} finally {

			// An exception thrown here replaces any exception already propagating from the try
			// block, so the first error is then seen only in the log.
			try {
				if (connectionCommon != null) {
					manager.freeConnection("enter" + tenantID,
							connectionCommon);
				}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "updateWrkflwcurstaAll", e
								.getMessage());
				throw new javax.ejb.EJBException(e.getMessage());
			}
		}
	}

	/**
	 * Marks one user's row on a node as moved forward and clears the back flag, so forward and
	 * back never both read 'Y' after this call. Matches nothing if usrnum has no row for that
	 * node.
	 */
	private void updateWrkflwcurstaSelf_Fwd(String tenantID, String curbnsnum,
			String flwnum, String flwtchnum, String usrnum) {

		Connection connectionCommon = null;
		String sql = "";

		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connectionCommon = manager.getConnection("enter", tenantID);

			sql = "  update c_wrkflwcursta set c_curstabck = 'N',c_curstafwd = 'Y'"
					+ " where c_curbnsnum = ? and c_flwnum = ? and c_flwtchnum = ? and c_curusr = ?";

			PreparedStatement cs = connectionCommon.prepareStatement(sql);

			cs.setString(1, curbnsnum);
			cs.setString(2, flwnum);
			cs.setString(3, flwtchnum);
			cs.setString(4, usrnum);

			cs.executeUpdate();
			cs.close();
		} catch (Exception ex) {
			System.out
					.println("error in WeltaNexBean-->updateWrkflwcurstaSelf_Fwd,sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,
					"WeltaNexBean", "updateWrkflwcurstaSelf_Fwd", ex.getMessage());

			throw new javax.ejb.EJBException(ex.getMessage());
		} finally {

			try {
				if (connectionCommon != null) {
					manager.freeConnection("enter" + tenantID,
							connectionCommon);
				}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "updateWrkflwcurstaSelf_Fwd", e
								.getMessage());
				throw new javax.ejb.EJBException(e.getMessage());
			}
		}
	}

	/**
	 * Mirror of updateWrkflwcurstaSelf_Fwd: sets back to 'Y' and forward to 'N' for one user's
	 * row.
	 */
	private void updateWrkflwcurstaSelf_Bck(String tenantID, String curbnsnum,
			String flwnum, String flwtchnum, String usrnum) {

		Connection connectionCommon = null;
		String sql = "";

		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connectionCommon = manager.getConnection("enter", tenantID);

			sql = "  update c_wrkflwcursta set c_curstafwd = 'N', c_curstabck = 'Y'"
					+ " where c_curbnsnum = ? and c_flwnum = ? and c_flwtchnum = ? and c_curusr = ?";

			PreparedStatement cs = connectionCommon.prepareStatement(sql);

			cs.setString(1, curbnsnum);
			cs.setString(2, flwnum);
			cs.setString(3, flwtchnum);
			cs.setString(4, usrnum);

			cs.executeUpdate();
			cs.close();
		} catch (Exception ex) {
			System.out
					.println("error in WeltaNexBean-->updateWrkflwcurstaSelf_Bck,sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,
					"WeltaNexBean", "updateWrkflwcurstaSelf_Bck", ex.getMessage());

			throw new javax.ejb.EJBException(ex.getMessage());
		} finally {

			try {
				if (connectionCommon != null) {
					manager.freeConnection("enter" + tenantID,
							connectionCommon);
				}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "updateWrkflwcurstaSelf_Bck", e
								.getMessage());
				throw new javax.ejb.EJBException(e.getMessage());
			}
		}
	}

	/**
	 * Acts only when flwdir is "F" and the given user's row exists with c_usractpla "S". It then
	 * marks forward as 'Y' on every row of the node with the same c_usrorgrp ("U" or "G"), not
	 * just this user's row. Any other direction, missing row or other value leaves the table
	 * unchanged.
	 */
	private void setOthUsrSta(String tenantID, String flwdir, String usrnum,
			String curbnsnum, String flwnum, String flwtchnum) {

		Connection connectionCommon = null;
		String sql = "";

		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connectionCommon = manager.getConnection("enter", tenantID);

			sql = "  select c_sernum, c_curbnsnum, c_flwnum, c_flwtchnum, c_curusr, "
					+ "c_usrorgrp, c_usractpla, c_grpactpla, c_curstafwd, c_curstabck, c_msgsndlbl, "
					+ "c_bnsBakRsn, c_protra, c_subtim from c_wrkflwcursta "
					+ "where c_curbnsnum = ? and c_flwnum = ? and c_flwtchnum = ? and c_curusr = ?";

			PreparedStatement cs = connectionCommon.prepareStatement(sql);

			cs.setString(1, curbnsnum);
			cs.setString(2, flwnum);
			cs.setString(3, flwtchnum);
			cs.setString(4, usrnum);

			ResultSet resultset = cs.executeQuery();

			String c_usrorgrp = "";
			String c_usractpla = "";

			// Only the first matching row is read. If the user has several rows for the node, the
			// rest are ignored.
			if (resultset.next()) {
				c_usrorgrp = resultset.getString("c_usrorgrp");
				c_usractpla = resultset.getString("c_usractpla");

				if ("F".equals(flwdir)) {
					if ("U".equals(c_usrorgrp)) {
						if ("S".equals(c_usractpla)) {
							sql = "  update c_wrkflwcursta set c_curstafwd = 'Y'"
									+ " where c_curbnsnum = ? and c_flwnum = ? and c_flwtchnum = ? and c_usrorgrp = ?";

							cs = connectionCommon.prepareStatement(sql);
							cs.setString(1, curbnsnum);
							cs.setString(2, flwnum);
							cs.setString(3, flwtchnum);
							cs.setString(4, "U");

							cs.executeUpdate();
						}
					} else if ("G".equals(c_usrorgrp)) {
						if ("S".equals(c_usractpla)) {
							sql = "  update c_wrkflwcursta set c_curstafwd = 'Y'"
									+ " where c_curbnsnum = ? and c_flwnum = ? and c_flwtchnum = ? and c_usrorgrp = ?";

							cs = connectionCommon.prepareStatement(sql);
							cs.setString(1, curbnsnum);
							cs.setString(2, flwnum);
							cs.setString(3, flwtchnum);
							cs.setString(4, "G");

							cs.executeUpdate();
						}
					}
				}
			}

			// After an update this closes the update statement, since cs was reassigned, not the
			// original query statement.
			cs.close();
		} catch (Exception ex) {
			System.out
					.println("error in WeltaNexBean-->setOthUsrSta"
							+ ",sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,
					"WeltaNexBean", "setOthUsrSta", ex.getMessage());

			throw new javax.ejb.EJBException(ex.getMessage());
		} finally {

			try {
				if (connectionCommon != null) {
					manager.freeConnection("enter" + tenantID,
							connectionCommon);
				}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "setOthUsrSta", e.getMessage());
				throw new javax.ejb.EJBException(e.getMessage());
			}
		}
	}

	/**
	 * With "F", returns the child of inFlwtchnum whose two control values are both null. With "B",
	 * returns the parent recorded on inFlwtchnum itself. Any other method, or no match, returns
	 * "". A null inMethod throws before any query and ends up as an EJBException.
	 */
	private String getNextOrPreviewByControl(String tenantID, String inFlwnum,
			String inFlwtchnum, String inMethod) {

		Connection connectionCommon = null;
		String sql = "";

		try {
			String str_return = "";

			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}
			connectionCommon = manager.getConnection("enter", tenantID);

			if (inMethod.equals("F")) {
				sql = "  select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,"
						+ "c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,"
						+ "c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,"
						+ "c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ? and "
						+ "c_flparwtchnum = ? order by c_sernum asc";

				PreparedStatement cs = connectionCommon.prepareStatement(sql);

				cs.setString(1, inFlwnum);
				cs.setString(2, inFlwtchnum);

				ResultSet resultset = cs.executeQuery();

				// the last child node without control values wins
				while (resultset.next()) {
					if (resultset.getString("c_flwctrvalrgt") == null
							&& resultset.getString("c_flwctrvallft") == null) {
						str_return = resultset.getString("c_flwtchnum");
					}
				}

				resultset.close();
				cs.close();
			} else if (inMethod.equals("B")) {
				sql = "  select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,"
						+ "c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,"
						+ "c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,"
						+ "c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ? and "
						+ "c_flwtchnum = ? order by c_sernum asc";

				PreparedStatement cs = connectionCommon.prepareStatement(sql);

				cs.setString(1, inFlwnum);
				cs.setString(2, inFlwtchnum);

				ResultSet resultset = cs.executeQuery();

				if (resultset.next()) {
					// Only the first row by c_sernum is used. A null parent column is returned as
					// null rather than "".
					str_return = resultset.getString("c_flparwtchnum");
				}

				resultset.close();
				cs.close();
			}

			return str_return;
		} catch (Exception ex) {
			System.out
					.println("error in WeltaNexBean-->getSonNoteByFatherNote"
							+ ",sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,
					"WeltaNexBean", "getSonNoteByFatherNote", ex.getMessage());

			throw new javax.ejb.EJBException(ex.getMessage());
		} finally {

			try {
				if (connectionCommon != null) {
					manager.freeConnection("enter" + tenantID,
							connectionCommon);
				}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "getSonNoteByFatherNote", e
								.getMessage());
				throw new javax.ejb.EJBException(e.getMessage());
			}
		}
	}

	/**
	 * Returns a flat list of pairs, one pair per child ordered by c_sernum: even index holds the
	 * child node number, odd index holds its control variable. For example, two children give size
	 * 4, with entries 0 and 2 as node numbers. Returns an empty vector when there are no children.
	 */
	private Vector getSonNoteByFatherNote(String tenantID, String inFlwnum,
			String inFather) {
		Connection connectionCommon = null;
		String sql = "";

		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}

			Vector vector = new Vector();

			connectionCommon = manager.getConnection("enter", tenantID);

			sql = "select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,"
					+ "c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,"
					+ "c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,"
					+ "c_flwcreman,c_flwnot from ts_wrkflwtch "
					+ "where c_flwnum = ? and c_flparwtchnum = ? order by c_sernum asc";

			PreparedStatement cs = connectionCommon.prepareStatement(sql);

			cs.setString(1, inFlwnum);
			cs.setString(2, inFather);

			ResultSet resultset = cs.executeQuery();

			while (resultset.next()) {
				vector.add(resultset.getString("c_flwtchnum"));
				// Added even when null, so the pairing of indexes stays aligned.
				vector.add(resultset.getString("c_flwctrvar"));
			}

			resultset.close();
			cs.close();

			return vector;
		} catch (Exception ex) {
			System.out
					.println("error sql in WeltaNexBean-->getSonNoteByFatherNote"
							+ ",sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,
					"WeltaNexBean", "getSonNoteByFatherNote", ex.getMessage());

			throw new javax.ejb.EJBException(ex.getMessage());
		} finally {

			try {
				if (connectionCommon != null) {
					manager.freeConnection("enter" + tenantID,
							connectionCommon);
				}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "getSonNoteByFatherNote", e
								.getMessage());
				throw new javax.ejb.EJBException(e.getMessage());
			}
		}
	}

	/**
	 * Collects c_flwoprflddes for the node, one entry per matching row, in c_sernum order. Returns
	 * an empty vector if the node is absent.
	 */
	private Vector getOperaterArea(String tenantID, String inFlwnum,
			String inFlwCur) {

		Connection connectionCommon = null;
		String sql = "";

		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}

			Vector vector = new Vector();

			connectionCommon = manager.getConnection("enter", tenantID);

			sql = "  select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,"
					+ "c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,"
					+ "c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,"
					+ "c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ? and c_flwtchnum = ? "
					+ "order by c_sernum asc";
			PreparedStatement cs = connectionCommon.prepareStatement(sql);

			cs.setString(1, inFlwnum);
			cs.setString(2, inFlwCur);

			ResultSet resultset = cs.executeQuery();

			while (resultset.next()) {
				vector.add(resultset.getString("c_flwoprflddes"));
			}

			resultset.close();
			cs.close();

			return vector;
		} catch (Exception ex) {
			System.out.println("error sql in WeltaNexBean-->getOperaterArea"
					+ ",sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,
					"WeltaNexBean", "getOperaterArea", ex.getMessage());

			throw new javax.ejb.EJBException(ex.getMessage());
		} finally {

			try {
				if (connectionCommon != null) {
					manager.freeConnection("enter" + tenantID,
							connectionCommon);
				}
			} catch (Exception e) {
				log
						.writeLog("ERROR", strCommonIP, strCommonUser,
								"WeltaNexBean", "getOperaterArea", e
										.getMessage());
				throw new javax.ejb.EJBException(e.getMessage());
			}
		}
	}

	/**
	 * Same pair layout as getSonNoteByFatherNote, but each pair holds the parent node number and
	 * the control variable of the row for inSon. A node normally yields one pair (size 2), and
	 * none gives an empty vector.
	 */
	private Vector getFatherNoteBySonNote(String tenantID, String inFlwnum,
			String inSon) {

		Connection connectionCommon = null;
		String sql = "";

		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}

			Vector vector = new Vector();

			connectionCommon = manager.getConnection("enter", tenantID);

			sql = "  select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg,c_flwtchusr,"
					+ "c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,"
					+ "c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ? "
					+ "and c_flwtchnum = ? order by c_sernum asc";
			PreparedStatement cs = connectionCommon.prepareStatement(sql);

			cs.setString(1, inFlwnum);
			cs.setString(2, inSon);

			ResultSet resultset = cs.executeQuery();

			while (resultset.next()) {
				vector.add(resultset.getString("c_flparwtchnum"));
				vector.add(resultset.getString("c_flwctrvar"));
			}

			resultset.close();
			cs.close();

			return vector;
		} catch (Exception ex) {
			System.out
					.println("error sql in WeltaNexBean-->getFatherNoteBySonNote"
							+ ",sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,
					"WeltaNexBean", "getFatherNoteBySonNote", ex.getMessage());

			throw new javax.ejb.EJBException(ex.getMessage());
		} finally {

			try {
				if (connectionCommon != null) {
					manager.freeConnection("enter" + tenantID,
							connectionCommon);
				}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"WeltaNexBean", "getFatherNoteBySonNote", e
								.getMessage());
				throw new javax.ejb.EJBException(e.getMessage());
			}
		}
	}
}
