package weltanex;
import common.db.DBConnectionManager;
import common.log.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import javax.ejb.EJBException;

public class WeltaNexBean {
  static DBConnectionManager manager = DBConnectionManager.getInstance();
  String strCommonIP="";
  String strCommonUser="";
  static Logger log = new Logger();
  private void addWrkflwmsglog(String tenantID,String curbnsnum,String wrkflwnum,String flwtchnum,String curusr,String msgsnd,String msgrec,String msgsrt,String msgcnt)
  {
    Connection connectionCommon = null;
    String sql = "";
    try {
      // A null or empty tenant falls back to "DBA". The same rule is repeated in every method so
      // that the pool key used to free the connection matches the one used to get it.
      if (tenantID==null||tenantID.equals("")){
        tenantID="DBA";
      }
      connectionCommon= manager.getConnection("enter",tenantID);
      //取当前发送的消息的序号
      sql="select max(c_msgnum) as c_msgnum from c_wrkflwmsglog";
      PreparedStatement cs = connectionCommon.prepareStatement(sql);
      ResultSet rs=cs.executeQuery();
      long lng_curmsgnum=0;
      // An empty table gives one row with a null max, so the counter stays 0 and the first message
      // is numbered "00000001".
      while (rs.next()){
        if (rs.getString("c_msgnum")!=null){
          // Parsed with Integer.parseInt although the counter is a long, so a stored maximum above
          // 2147483647 or with non-digit text throws and becomes the EJBException below.
          lng_curmsgnum=(Integer.parseInt(rs.getString("c_msgnum").trim()));//日志最大id号
        }
      }
      rs.close();
      cs.close();
      lng_curmsgnum=lng_curmsgnum+1; //当前日志id号
      String str_curmsgnum="";
      // Left-pads the next number to eight digits, e.g. 42 becomes "00000042". At 100000000 or
      // more no branch matches and the empty string is inserted as the key.
      if (lng_curmsgnum<10){
        str_curmsgnum="0000000"+lng_curmsgnum;
      }else if (lng_curmsgnum<100){
        str_curmsgnum="000000"+lng_curmsgnum;
      }else if (lng_curmsgnum<1000){
        str_curmsgnum="00000"+lng_curmsgnum;
      }else if (lng_curmsgnum<10000){
        str_curmsgnum="0000"+lng_curmsgnum;
      }else if (lng_curmsgnum<100000){
        str_curmsgnum="000"+lng_curmsgnum;
      }else if (lng_curmsgnum<1000000){
        str_curmsgnum="00"+lng_curmsgnum;
      }else if (lng_curmsgnum<10000000){
        str_curmsgnum="0"+lng_curmsgnum;
      }else if (lng_curmsgnum<100000000){
        str_curmsgnum=String.valueOf(lng_curmsgnum);
      }
      //新增消息是一条日志信息
      sql =  "  insert into c_wrkflwmsglog(c_msgnum,c_curbnsnum,c_wrkflwnum,c_flwtchnum,c_curusr,c_msgsnd,c_msgrec,c_msgsrt,c_msgcnt,c_msgsndday) values(?,?,?,?,?,?,?,?,?,?)";
      cs = connectionCommon.prepareStatement(sql);
      Timestamp senTim=new Timestamp(new java.util.Date().getTime());
      cs.setString(1,str_curmsgnum);
      cs.setString(2,curbnsnum);
      cs.setString(3,wrkflwnum);
      cs.setString(4,flwtchnum);
      cs.setString(5,curusr);
      cs.setString(6,msgsnd);
      cs.setString(7,msgrec);
      cs.setString(8,msgsrt);
      cs.setString(9,msgcnt);
      cs.setTimestamp(10,senTim);
      cs.executeUpdate();
      cs.close();
    } catch (Exception ex) {
      System.out.println("error in WeltaNexBean-->addWrkflwmsglog,sql:"+sql);
      log.writeLog("ERROR", strCommonIP,strCommonUser, "WeltaNexBean", "addWrkflwmsglog", ex.getMessage());
      // Every failure is rethrown as an EJBException whose text is the current date, ";03;" and
      // the cause message.
      throw new EJBException(new java.util.Date()+";03;内部错误;"+ex.getMessage());
    } finally {
      try {
        if(connectionCommon!=null)
          manager.freeConnection("enter"+tenantID, connectionCommon);
      } catch (Exception e) {
        log.writeLog("ERROR", strCommonIP,strCommonUser, "WeltaNexBean", "addWrkflwmsglog", e.getMessage());
        throw new EJBException(e.getMessage());
      }
    }
  }
  /**
   * Returns true only when every current-state row of this business and flow lets the step move in
   * direction c_flwdir ("F" reads c_curstafwd, "B" reads c_curstabck). Returns false when the step
   * still waits on a user or group. Throws when no row exists.
   */
  private boolean checkBnsContinue(String tenantID,String c_curbnsnum,String c_flwnum,String c_flwtchnum,String c_flwdir){
    Connection connectionCommon = null;
    String sql = "";
    try {
      if (tenantID==null||tenantID.equals("")){
        tenantID="DBA";
      }
      connectionCommon= manager.getConnection("enter",tenantID);
      sql =  "select c_sernum,c_curbnsnum,c_flwnum,c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,c_grpactpla,";
      sql+= "c_curstafwd,c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim ";
      sql+= "from c_wrkflwcursta where c_curbnsnum = ? and c_flwnum = ?";
      PreparedStatement cs = connectionCommon.prepareStatement(sql);
      cs.setString(1,c_curbnsnum);
      cs.setString(2,c_flwnum);
      ResultSet rs=cs.executeQuery();
      boolean boolean_recordfound=false;
      String strU1="";
      String strU2="";
      String strG1="";
      String strG2="";
      while (rs.next()) {
        boolean_recordfound=true;
        String c_usrorgrp=rs.getString("c_usrorgrp");
        String c_usractpla=rs.getString("c_usractpla");
        String c_curstafwd=rs.getString("c_curstafwd");
        String c_curstabck=rs.getString("c_curstabck");
        // A row with a null kind or null action plan stops the step at once, as does any value
        // other than U/G or A/S below.
        if (c_usrorgrp==null||c_usractpla==null){
          // Early returns skip cs.close(). The connection is still freed in finally.
          return false;
        }
        //判断是否这一步已经处理完成
        if (!c_usrorgrp.equals("U")&&!c_usrorgrp.equals("G")){
          return false;
        }
        if (!c_usractpla.equals("A")&&!c_usractpla.equals("S")){
          return false;
        }
        // Any other direction value matches neither branch, so only the null and U/G, A/S checks
        // apply. c_curstafwd or c_curstabck being null throws a NullPointerException, which is
        // rethrown as EJBException.
        if (c_flwdir.equals("F")){
          if (c_usrorgrp.equals("U")&&c_usractpla.equals("A")&&c_curstafwd.equals("N")){
            return false;
          }else{
            if (c_usrorgrp.equals("U")&&c_usractpla.equals("S")&&c_curstafwd.equals("Y")){
              strU1="Y";   //此步骤某个用户已经提交，但是其他用户还没有处理
            }
            if (c_usrorgrp.equals("U")&&c_usractpla.equals("S")&&c_curstafwd.equals("N")){
              strU2="Y";   //此步骤某个用户处理后又收回待审批，需要再审批
            }
            if (c_usrorgrp.equals("G")&&c_usractpla.equals("A")&&c_curstafwd.equals("N")){
              return false;
            }
            if (c_usrorgrp.equals("G")&&c_usractpla.equals("S")&&c_curstafwd.equals("Y")){
              strG1="Y";   //此步骤某个组已经提交，但是其他组还没有处理
            }
            if (c_usrorgrp.equals("G")&&c_usractpla.equals("S")&&c_curstafwd.equals("N")){
              strG2="Y";   //此步骤某个组已经处理完完成，又被收回校部审再审批
            }
          }
        }
        if (c_flwdir.equals("B")){
          if (c_usrorgrp.equals("U")&&c_usractpla.equals("A")&&c_curstabck.equals("N")){
            return false;
          }else{
            if (c_usrorgrp.equals("U")&&c_usractpla.equals("S")&&c_curstabck.equals("Y")){
              strU1="Y";   //此步骤某个用户已经提交，但是其他用户还没有处理
            }
            if (c_usrorgrp.equals("U")&&c_usractpla.equals("S")&&c_curstabck.equals("N")){
              strU2="Y";   //此步骤某个用户处理后又收回待审批，需要再审批
            }
            if (c_usrorgrp.equals("G")&&c_usractpla.equals("A")&&c_curstabck.equals("N")){
              return false;
            }
            if (c_usrorgrp.equals("G")&&c_usractpla.equals("S")&&c_curstabck.equals("Y")){
              strG1="Y";   //此步骤某个组已经提交，但是其他组还没有处理
            }
            if (c_usrorgrp.equals("G")&&c_usractpla.equals("S")&&c_curstabck.equals("N")){
              strG2="Y";   //此步骤某个组已经处理完完成，又被收回校部审再审批
            }
          }
        }

      }
      //这一步骤是以用户或用户组为单位的，则需要查看是否所有的用户或用户组已经提交
      if (strU1.equals("")&&strU2.equals("Y")){
        return false;
      }
      if (strG1.equals("")&&strG2.equals("Y")){
        return false;
      }
      // Only reached after the loop, so an empty result set fails here rather than returning true.
      if (!boolean_recordfound){
        throw new EJBException("没有找到记录！");
      }
      cs.close();
    } catch (Exception ex) {
      log.writeLog("ERROR", strCommonIP,strCommonUser, "WeltaNexBean", "checkBnsContinue", ex.getMessage());
      throw new EJBException(new java.util.Date()+";03;内部错误;"+ex.getMessage());
    } finally {
      try {
        if(connectionCommon!=null)
          manager.freeConnection("enter"+tenantID, connectionCommon);
      } catch (Exception e) {
        log.writeLog("ERROR", strCommonIP,strCommonUser, "WeltaNexBean", "checkBnsContinue", e.getMessage());
        throw new EJBException(e.getMessage());
      }
    }
    return true;
  }
  /**
   * Overwrites only the flow direction of the current business; other columns stay as they are.
   */
  private void setcurbnsDir(String tenantID,String curbnsnum,String inFlag){
    Connection connectionCommon = null;
    String sql = "";
    try {
      if (tenantID==null||tenantID.equals("")){
        tenantID="DBA";
      }
      connectionCommon= manager.getConnection("enter",tenantID);
      sql =  "  update ts_wrkflwcurbns set c_flwdir = ? where c_curbnsnum = ?";
      PreparedStatement cs = connectionCommon.prepareStatement(sql);
      cs.setString(1,inFlag);
      cs.setString(2,curbnsnum);
      cs.executeUpdate();
      cs.close();
    } catch (Exception ex) {
      System.out.println("error in WeltaNexBean-->setcurbnsDir,sql:"+sql);
      log.writeLog("ERROR", strCommonIP,strCommonUser, "WeltaNexBean", "setcurbnsDir", ex.getMessage());
      throw new EJBException(new java.util.Date()+";03;内部错误;"+ex.getMessage());
    } finally {
      try {
        if(connectionCommon!=null)
          manager.freeConnection("enter"+tenantID, connectionCommon);
      } catch (Exception e) {
        log.writeLog("ERROR", strCommonIP,strCommonUser, "WeltaNexBean", "setcurbnsDir", e.getMessage());
        throw new EJBException(e.getMessage());
      }
    }

  }
  /**
   * Rows are matched on c_curbnsnum alone. A number with no row updates nothing and raises no
   * error.
   */
  private void updateCurBns(String tenantID,String c_curbnsnum,String c_flwdir,String c_flwtchnum,String strNextUserInfo,String c_usractpla,String c_flwtchgrp,String c_grpactpla) {
    Connection connectionCommon = null;
    String sql = "";
    try {
      if (tenantID==null||tenantID.equals("")){
        tenantID="DBA";
      }
      connectionCommon= manager.getConnection("enter",tenantID);
      // Moving to the next step also resets both processing marks to 'N', so the new handlers
      // start as unprocessed in both directions.
      sql =  "update ts_wrkflwcurbns set c_flwdir = ?, c_promrkfwd = 'N', c_promrkbck = 'N'";
      sql+= ", c_flwtchnum = ?, c_flwtchusr = ?,c_usractpla = ?,c_flwtchgrp = ?,c_grpactpla = ? ";
      sql+= "where c_curbnsnum = ?";
      PreparedStatement cs = connectionCommon.prepareStatement(sql);
      cs.setString(1,c_flwdir);
      cs.setString(2,c_flwtchnum);
      cs.setString(3,strNextUserInfo);
      cs.setString(4,c_usractpla);
      cs.setString(5,c_flwtchgrp);
      cs.setString(6,c_grpactpla);
      cs.setString(7,c_curbnsnum);
      cs.executeUpdate();
      cs.close();
    } catch (Exception ex) {
      System.out.println("error in WeltaNexBean-->updateCurBns,sql:"+sql);
      log.writeLog("ERROR", strCommonIP,strCommonUser, "WeltaNexBean", "updateCurBns", ex.getMessage());
      throw new EJBException(new java.util.Date()+";03;内部错误;"+ex.getMessage());
    } finally {
      try {
        if(connectionCommon!=null)
          manager.freeConnection("enter"+tenantID, connectionCommon);
      } catch (Exception e) {
        log.writeLog("ERROR", strCommonIP,strCommonUser, "WeltaNexBean", "updateCurBns", e.getMessage());
        throw new EJBException(e.getMessage());
      }
    }
  }
}
