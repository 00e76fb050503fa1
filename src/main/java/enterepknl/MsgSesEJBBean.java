/*
 * msgSnd inserts each message with c_mblsnd 'N'. mblMsgCtr later reads the tenant's unsent kind-M
 * rows, passes each text to SmsModem.send and sets the row to 'Y'. setUnlockDoc clears the lock
 * holder on tbi_docInf rows. Each method opens its own tenant connection, logs and rethrows
 * failures as EJBException, and closes the connection in finally.
 */
package enterepknl;

import common.db.TenantService;
import common.utils.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.ejb.EJBException;

import sms.SmsModem;

/**
 * Messages (table ts_msg): kind L is an in-system message, kind M a mobile message that
 * mblMsgCtr hands to the SMS modem.
 */
public class MsgSesEJBBean extends TenantService {

	/** 发送一条消息 */
	public void msgSnd(String tenantID, String msgtyp, String box, String sndusr, String rcvusr, String msgcnt,
			String ref1, String ref2, String ref3, String lbl) {
		Connection connectionCommon = null;
		try {
			if (tenantID == null || tenantID.equals("")) tenantID = "DBA";
			connectionCommon = manager.getConnection("enter", tenantID);
			PreparedStatement cs = connectionCommon.prepareStatement("insert into ts_msg(c_msgtyp,c_box,c_sndusr,c_rcvusr,c_msgcnt,"
					+ "c_ref1,c_ref2,c_ref3,c_lbl,c_sndtim,c_mblsnd) values(?,?,?,?,?,?,?,?,?,?,'N')");
			cs.setString(1, msgtyp);
			cs.setString(2, box);
			cs.setString(3, sndusr);
			cs.setString(4, rcvusr);
			cs.setString(5, msgcnt);
			cs.setString(6, ref1);
			cs.setString(7, ref2);
			cs.setString(8, ref3);
			cs.setString(9, lbl);
			cs.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
			cs.executeUpdate();
			cs.close();
		} catch (Exception ex) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "msgSnd", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			if (connectionCommon != null) manager.freeConnection("enter" + tenantID, connectionCommon);
		}
	}

	/** 手机短信控制：把未发送的手机消息交给短信猫，并标记为已发送 */
	public void mblMsgCtr(String tenantID) {
		Connection connectionCommon = null;
		try {
			if (tenantID == null || tenantID.equals("")) tenantID = "DBA";
			connectionCommon = manager.getConnection("enter", tenantID);
			PreparedStatement cs = connectionCommon.prepareStatement("select m.c_msgnum,u.c_mobile,m.c_msgcnt from ts_msg m"
					+ " left outer join ts_usr u on m.c_rcvusr = u.c_id where m.c_msgtyp = 'M' and m.c_mblsnd = 'N' order by m.c_msgnum");
			ResultSet rs = cs.executeQuery();
			ArrayList list = new ArrayList();
			while (rs.next()) {
				list.add(new String[] { rs.getString(1), Utils.nullToSpace(rs.getString(2)).trim(), rs.getString(3) });
			}
			// All rows are collected before the reader is closed, so the update statement runs on
			// the connection with no result set still open.
			rs.close();
			cs.close();
			cs = connectionCommon.prepareStatement("update ts_msg set c_mblsnd = 'Y' where c_msgnum = ?");
			for (int i = 0; i < list.size(); i++) {
				String[] msg = (String[]) list.get(i);
				// Each message is sent before its row is marked. If send or the update throws, the
				// loop stops, and that row and every later one stay 'N' for the next call.
				SmsModem.send(msg[1], msg[2]);
				cs.setString(1, msg[0]);
				cs.executeUpdate();
			}
			cs.close();
		} catch (Exception ex) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "mblMsgCtr", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			if (connectionCommon != null) manager.freeConnection("enter" + tenantID, connectionCommon);
		}
	}

	/** 解锁该用户锁定的文档 */
	public void setUnlockDoc(String tenantID, String usrid) {
		Connection connectionCommon = null;
		try {
			if (tenantID == null || tenantID.equals("")) tenantID = "DBA";
			connectionCommon = manager.getConnection("enter", tenantID);
			// Clears the lock on every document whose c_lckusr equals usrid. If nothing matches,
			// zero rows are updated and no error is raised.
			PreparedStatement cs = connectionCommon.prepareStatement("update tbi_docInf set c_lckusr = '' where c_lckusr = ?");
			cs.setString(1, usrid);
			cs.executeUpdate();
			cs.close();
		} catch (Exception ex) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "setUnlockDoc", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			if (connectionCommon != null) manager.freeConnection("enter" + tenantID, connectionCommon);
		}
	}
}
