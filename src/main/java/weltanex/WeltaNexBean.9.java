package weltanex;
import common.db.DBConnectionManager;
import common.log.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

import javax.ejb.EJBException;

public class WeltaNexBean {

  /**
   * One shared connection manager serves all instances. Each method gets its own connection and
   * frees it in its finally block.
   */
  static DBConnectionManager manager = DBConnectionManager.getInstance();
  String strCommonIP = "";
  String strCommonUser = "";
  static Logger log = new Logger();

  /**
   * Returns one flat list: 26 column values for each ts_wrkflwcurbns row the user may act on, in
   * select order, followed by one final element. For k matching rows the size is 26 * k + 1, e.g.
   * 2 rows give 53 entries. Rows the user may not act on still set the current flow and step used
   * for the final element.
   */
  public Collection getCurBnsPrp(String tenantID, String c_innnam, String c_usrnum) {
    Vector vct = new Vector();
    Connection connectionCommon = null;
    ResultSet resultset = null;
    String sql = "";
    PreparedStatement cs = null;
    String strFlag = "";
    try {
      // An empty tenant falls back to "DBA". The same tenant value is then used to get the
      // connection and to free it.
      if (tenantID.equals("")) tenantID = "DBA";
      connectionCommon = this.manager.getConnection("enter", tenantID);
      sql =
        "select c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,c_promrkfwd,c_promrkbck,c_flwtchnum,c_flparwtchnum,c_maibnsnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_synmrk,c_nesendmrk,c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_innnam,c_creman,c_creday,c_not from ts_wrkflwcurbns where c_innnam = ? ";
      cs = connectionCommon.prepareStatement(sql);
      cs.setString(1, c_innnam);
      resultset = cs.executeQuery();
      String strCurFlw = ""; //当前流程
      String strCurflwtchnum = "";
      while (resultset.next()) {
        // Overwritten on every row, so the last row read decides the final element even when that
        // row is not added.
        strCurFlw = resultset.getString(3);
        strCurflwtchnum = resultset.getString(8);

        strFlag = resultset.getString(17);

        // c_freflwlbl must be exactly "Y" or "N". Any other value, a padded one included, aborts
        // the whole call.
        if (!strFlag.equals("Y") && !strFlag.equals("N")) {
          throw new EJBException("流程标识有误！");
        }
        if (strFlag.equals("Y")) {

          // With "Y" the user must equal the trimmed c_nxtusrnum exactly.
          if (c_usrnum.equals(resultset.getString(18).trim())) {
            vct.add(resultset.getString(1));
            vct.add(resultset.getString(2));
            vct.add(resultset.getString(3));
            vct.add(resultset.getString(4));
            vct.add(resultset.getString(5));
            vct.add(resultset.getString(6));
            vct.add(resultset.getString(7));
            vct.add(resultset.getString(8));
            vct.add(resultset.getString(9));
            vct.add(resultset.getString(10));
            vct.add(resultset.getString(11));
            vct.add(resultset.getString(12));
            vct.add(resultset.getString(13));
            vct.add(resultset.getString(14));
            vct.add(resultset.getString(15));
            vct.add(resultset.getString(16));
            vct.add(resultset.getString(17));
            vct.add(resultset.getString(18));
            vct.add(resultset.getString(19));
            vct.add(resultset.getString(20));
            vct.add(resultset.getString(21));
            vct.add(resultset.getString(22));
            vct.add(resultset.getString(23));
            vct.add(resultset.getString(24));
            vct.add(resultset.getString(25));
            vct.add(resultset.getString(26));
          }
        } else {

          if (strFlag.equals("N")) {
            // With "N" the user only has to appear somewhere inside the trimmed c_flwtchusr, so
            // "12" also matches a list holding "123".
            if (resultset.getString(19).trim().indexOf(c_usrnum) != -1) {
              vct.add(resultset.getString(1));
              vct.add(resultset.getString(2));
              vct.add(resultset.getString(3));
              vct.add(resultset.getString(4));
              vct.add(resultset.getString(5));
              vct.add(resultset.getString(6));
              vct.add(resultset.getString(7));
              vct.add(resultset.getString(8));
              vct.add(resultset.getString(9));
              vct.add(resultset.getString(10));
              vct.add(resultset.getString(11));
              vct.add(resultset.getString(12));
              vct.add(resultset.getString(13));
              vct.add(resultset.getString(14));
              vct.add(resultset.getString(15));
              vct.add(resultset.getString(16));
              vct.add(resultset.getString(17));
              vct.add(resultset.getString(18));
              vct.add(resultset.getString(19));
              vct.add(resultset.getString(20));
              vct.add(resultset.getString(21));
              vct.add(resultset.getString(22));
              vct.add(resultset.getString(23));
              vct.add(resultset.getString(24));
              vct.add(resultset.getString(25));
              vct.add(resultset.getString(26));
            }
          }
        }

      }
      cs.close();
      if (strCurFlw == null) strCurFlw = "";
      if (strCurflwtchnum == null) strCurflwtchnum = "";
      // With no current flow or step, the final element is an empty string, so callers can always
      // read the last entry.
      if (strCurFlw.trim().equals("") || strCurflwtchnum.trim().equals("")) {
        vct.add("");
      } else {

        Vector vctTmp = getOperaterArea(tenantID, strCurFlw, strCurflwtchnum);
        // A current step that has no operator area is treated as an error, not as an empty result.
        if (vctTmp.size() == 0) {
          throw new EJBException("在流程表中找不到当前的环节！" + strCurFlw + strCurflwtchnum);
        } else {
          vct.add(vctTmp.get(0));
        }
      }
    } catch (Exception ex) {
      // Every failure, the prerequisite-check exceptions included, is logged and rethrown as an
      // EJBException that carries only the message.
      System.out.println("error in WeltaNexBean-->getCurBnsPrp,sql:" + sql);
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getCurBnsPrp", ex.getMessage());
      throw new EJBException(ex.getMessage());
    } finally {
      try {
        // A failure while freeing the connection is also rethrown. If that happens after an error,
        // it replaces the original exception.
        if (connectionCommon != null)manager.freeConnection("enter" + tenantID, connectionCommon);
      } catch (Exception e) {
        log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getCurBnsPrp", e.getMessage());
        throw new EJBException(e.getMessage());
      }
    }
    return vct;
  }

  /**
   * Returns the trimmed c_flwoprflddes of the step the business is at. Returns "" when there is no
   * current-business row, or when the step row is not found.
   */
  public String getFlwOprFldDes(String tenantID, String c_innnam, String c_usrnum) {
    Connection connectionCommon = null;
    ResultSet resultset = null;
    String sql = "";
    String c_flwoprflddes = "";
    PreparedStatement cs = null;
    try {
      if (tenantID == null || tenantID.equals("")) tenantID = "DBA";
      connectionCommon = this.manager.getConnection("enter", tenantID);

      String c_flwnum = "";
      String c_flwtchnum = "";
      sql =
        "select c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,c_promrkfwd,c_promrkbck,c_flwtchnum,c_flparwtchnum,c_maibnsnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_synmrk,c_nesendmrk,c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_innnam,c_creman,c_creday,c_not from ts_wrkflwcurbns where c_innnam = ? ";
      cs = connectionCommon.prepareStatement(sql);
      cs.setString(1, c_innnam);
      resultset = cs.executeQuery();
      // When several rows share the same c_innnam, the last one read supplies the flow and step.
      while (resultset.next()) {
        c_flwnum = resultset.getString("c_flwnum"); //流程号
        c_flwtchnum = resultset.getString("c_flwtchnum"); //当前环节
      }
      if (c_flwnum.equals(""))
        return "";
      sql =
        "  select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ? and c_flwtchnum = ? order by c_sernum asc";
      cs = connectionCommon.prepareStatement(sql);
      cs.setString(1, c_flwnum);
      cs.setString(2, c_flwtchnum);
      resultset = cs.executeQuery();
      // Rows come in ascending c_sernum, so the value from the highest c_sernum is kept.
      while (resultset.next()) {
        c_flwoprflddes = resultset.getString("c_flwoprflddes").toString().trim();
      }
      cs.close();
    } catch (Exception ex) {
      System.out.println("error in WeltaNexBean-->getFlwOprFldDes,sql:" + sql);
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getFlwOprFldDes", ex.getMessage());
      throw new EJBException(ex.getMessage());
    } finally {
      try {
        if (connectionCommon != null)
          manager.freeConnection("enter" + tenantID, connectionCommon);
      } catch (Exception e) {
        log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getFlwOprFldDes", e.getMessage());
        throw new EJBException(e.getMessage());
      }
    }
    return c_flwoprflddes;
  }

  /**
   * Applies the state change for one user at one step. When dirrevlbl is "1", the step-wide update
   * runs before the user's own update; otherwise only the user's own update runs. A direction
   * outside F, B (and S when dirrevlbl is "1") skips the state updates but still reaches the final
   * update of the user's row.
   */
  public void setUsrSta(String tenantID, String c_curbnsnum, String c_flwnum, String c_flwtchnum, String c_usrnum, String c_freflwlbl, String c_flwdir, String c_bnsBakRsn, String c_protra, String dirrevlbl) {
    Connection connectionCommon = null;
    String sql = "";
    PreparedStatement cs = null;

    try {

      if (dirrevlbl.equals("1")) {
        if (c_flwdir.equals("F")) {//如正向
          updateWrkflwcurstaAll(tenantID, c_curbnsnum, c_flwnum, c_flwtchnum);
          updateWrkflwcurstaSelf_Fwd(tenantID, c_curbnsnum, c_flwnum, c_flwtchnum, c_usrnum);
          setOthUsrSta(tenantID, c_flwdir, c_usrnum, c_curbnsnum, c_flwnum, c_flwtchnum);
        } else if (c_flwdir.equals("B")) { //如反向
          updateWrkflwcurstaAll(tenantID, c_curbnsnum, c_flwnum, c_flwtchnum);
          updateWrkflwcurstaSelf_Bck(tenantID, c_curbnsnum, c_flwnum, c_flwtchnum, c_usrnum);
          setOthUsrSta(tenantID, c_flwdir, c_usrnum, c_curbnsnum, c_flwnum, c_flwtchnum);
        } else if (c_flwdir.equals("S")) {
          updateWrkflwcurstaAll(tenantID, c_curbnsnum, c_flwnum, c_flwtchnum);
          updateWrkflwcurstaSelf_Bck(tenantID, c_curbnsnum, c_flwnum, c_flwtchnum, c_usrnum);
          setOthUsrSta(tenantID, c_flwdir, c_usrnum, c_curbnsnum, c_flwnum, c_flwtchnum);
        }
      } else {
        if (c_flwdir.equals("F")) {//如正向
          updateWrkflwcurstaSelf_Fwd(tenantID, c_curbnsnum, c_flwnum, c_flwtchnum, c_usrnum);
          setOthUsrSta(tenantID, c_flwdir, c_usrnum, c_curbnsnum, c_flwnum, c_flwtchnum);
        } else if (c_flwdir.equals("B")) { //如反向
          updateWrkflwcurstaSelf_Bck(tenantID, c_curbnsnum, c_flwnum, c_flwtchnum, c_usrnum);
          setOthUsrSta(tenantID, c_flwdir, c_usrnum, c_curbnsnum, c_flwnum, c_flwtchnum);
        }
      }
      //更新当前用户
      if (tenantID == null || tenantID.equals("")) tenantID = "DBA";
      connectionCommon = this.manager.getConnection("enter", tenantID);
      // This runs after the direction-specific updates. It stamps the reason, c_protra and the
      // submission time only on the row that matches this business, flow, step and user.
      sql = "  update c_wrkflwcursta set c_bnsbakrsn = ?,c_protra = ?,c_subtim = ? where c_curbnsnum = ? and c_flwnum = ? and c_flwtchnum = ? and c_curusr = ?";
      cs = connectionCommon.prepareStatement(sql);
      // The submission time is cut to whole seconds, e.g. 10:15:42.731 is stored as 10:15:42.
      java.sql.Timestamp time = new java.sql.Timestamp((new java.util.Date()).getTime());
      time.setNanos(0);
      cs.setString(1, c_bnsBakRsn);
      cs.setString(2, c_protra);
      cs.setTimestamp(3, time);
      cs.setString(4, c_curbnsnum);
      cs.setString(5, c_flwnum);
      cs.setString(6, c_flwtchnum);
      cs.setString(7, c_usrnum);
      cs.executeUpdate();
      cs.close();
    } catch (Exception ex) {
      System.out.println("error in WeltaNexBean-->setUsrSta,sql:" + sql);
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "setUsrSta", ex.getMessage());
      throw new EJBException(ex.getMessage());
    } finally {
      try {
        if (connectionCommon != null)manager.freeConnection("enter" + tenantID, connectionCommon);
      } catch (Exception e) {
        log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "setUsrSta", e.getMessage());
        throw new EJBException(e.getMessage());
      }
    }
  }


  // Copies the current-business rows into ts_wrkflwcurbnsarc, then deletes them and the related message log rows.
  public void rcmAll(String tenantID, String c_curbnsnum, String c_flwnum, String c_innnam) {
    Connection connectionCommon = null;
    ResultSet resultset = null;
    String sql = "";
    PreparedStatement cs = null;

    try {

      if (tenantID == null || tenantID.equals("")) tenantID = "DBA";
      connectionCommon = this.manager.getConnection("enter", tenantID);
      sql = "select c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,c_promrkfwd,c_promrkbck,c_flwtchnum,c_flparwtchnum,c_maibnsnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_synmrk,c_nesendmrk,c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_innnam,c_creman,c_creday,c_not from ts_wrkflwcurbns where c_innnam = ? ";
      cs = connectionCommon.prepareStatement(sql);
      // With an empty c_curbnsnum, the business and flow are looked up through c_innnam instead.
      // The last matching row wins, and a missing row stops the call before anything is copied or
      // deleted.
      if (c_curbnsnum.equals("")) {
        cs.setString(1, c_innnam);
        resultset = cs.executeQuery();
        while (resultset.next()) {
          c_curbnsnum = resultset.getString("c_curbnsnum"); //当前业务
          c_flwnum = resultset.getString("c_flwnum"); //流程号
        }
        if (c_flwnum.equals(""))
          throw new EJBException("该记录找不到");
      }

      sql =
        "select c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,c_promrkfwd,c_promrkbck,c_flwtchnum,c_flparwtchnum,c_maibnsnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_synmrk,c_nesendmrk,c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_innnam,c_creman,c_creday,c_not from ts_wrkflwcurbns where c_curbnsnum = ? and c_flwnum = ?";
      cs = connectionCommon.prepareStatement(sql);
      cs.setString(1, c_curbnsnum);
      cs.setString(2, c_flwnum);
      resultset = cs.executeQuery();

      // Each row is copied before the delete below, because the delete removes the rows this loop
      // reads from.
      while (resultset.next()) {
        sql =
          "  insert into ts_wrkflwcurbnsarc(c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,c_promrkfwd,c_promrkbck,c_flwtchnum,c_flparwtchnum,c_maibnsnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_synmrk,c_nesendmrk,c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_innnam,c_creman,c_creday,c_not) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        cs = connectionCommon.prepareStatement(sql);
        cs.setString(1, resultset.getString(1));
        cs.setString(2, resultset.getString(2));
        cs.setString(3, resultset.getString(3));
        cs.setString(4, resultset.getString(4));
        cs.setString(5, resultset.getString(5));
        cs.setString(6, resultset.getString(6));
        cs.setString(7, resultset.getString(7));
        cs.setString(8, resultset.getString(8));
        cs.setString(9, resultset.getString(9));
        cs.setString(10, resultset.getString(10));
        cs.setString(11, resultset.getString(11));
        cs.setString(12, resultset.getString(12));
        cs.setString(13, resultset.getString(13));
        cs.setString(14, resultset.getString(14));
        cs.setString(15, resultset.getString(15));
        cs.setString(16, resultset.getString(16));
        cs.setString(17, resultset.getString(17));
        cs.setString(18, resultset.getString(18));
        cs.setString(19, resultset.getString(19));
        cs.setString(20, resultset.getString(20));
        cs.setString(21, resultset.getString(21));
        cs.setString(22, resultset.getString(22));
        cs.setString(23, resultset.getString(23));
        cs.setString(24, resultset.getString(24));
        // c_creday goes through as a timestamp so its time of day is kept. Every other column is
        // copied as a string.
        cs.setTimestamp(25, resultset.getTimestamp(25));
        cs.setString(26, resultset.getString(26));
        cs.executeUpdate();
      }
      // The delete uses the same business and flow keys as the copy, so it removes exactly the
      // rows that were just copied.
      sql = "delete from ts_wrkflwcurbns where c_curbnsnum = ? and c_flwnum = ?";
      cs = connectionCommon.prepareStatement(sql);
      cs.setString(1, c_curbnsnum);
      cs.setString(2, c_flwnum);
      cs.executeUpdate();

      // Message log rows are keyed by c_wrkflwnum, which holds the flow number here.
      sql = "select c_msgnum,c_curbnsnum,c_wrkflwnum,c_flwtchnum,c_curusr,c_msgsnd,c_msgrec,c_msgsrt,c_msgcnt,c_msgsndday from c_wrkflwmsglog where c_curbnsnum = ? and c_wrkflwnum = ?";
      cs = connectionCommon.prepareStatement(sql);
      cs.setString(1, c_curbnsnum);
      cs.setString(2, c_flwnum);
      resultset = cs.executeQuery();
      while (resultset.next()) {
        sql = "insert into c_wrkflwmsglog(c_msgnum,c_curbnsnum,c_wrkflwnum,c_flwtchnum,c_curusr,c_msgsnd,c_msgrec,c_msgsrt,c_msgcnt,c_msgsndday) values(?,?,?,?,?,?,?,?,?,?)";
        cs = connectionCommon.prepareStatement(sql);
        cs.setString(1, resultset.getString(1));
        cs.setString(2, resultset.getString(2));
        cs.setString(3, resultset.getString(3));
        cs.setString(4, resultset.getString(4));
        cs.setString(5, resultset.getString(5));
        cs.setString(6, resultset.getString(6));
        cs.setString(7, resultset.getString(7));
        cs.setString(8, resultset.getString(8));
        cs.setString(9, resultset.getString(9));
        cs.setTimestamp(10, resultset.getTimestamp(10));
        cs.executeUpdate();
      }
      sql = "delete from c_wrkflwmsglog where c_curbnsnum = ? and c_wrkflwnum = ?";
      cs = connectionCommon.prepareStatement(sql);
      cs.setString(1, c_curbnsnum);
      cs.setString(2, c_flwnum);
      cs.executeUpdate();
      cs.close();
    } catch (Exception ex) {
      System.out.println("error in WeltaNexBean-->rcmAll,sql:" + sql);
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "rcmAll", ex.getMessage());
      throw new EJBException(ex.getMessage());
    } finally {
      try {
        if (connectionCommon != null)manager.freeConnection("enter" + tenantID, connectionCommon);
      } catch (Exception e) {
        log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "rcmAll", e.getMessage());
        throw new EJBException(e.getMessage());
      }
    }
  }



}
