package weltanex;

import common.URLManage;
import common.db.DBConnectionManager;
import common.log.Logger;
import common.utils.Utils;

import enterepknl.LogManSesEJBBean;
import enterepknl.MsgSesEJBBean;
import enterepknl.OptSesEJBBean;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;

import staticobject.UserState;
import staticobject.UserStateOne;

public class WeltaNexBean {
  static DBConnectionManager manager = DBConnectionManager.getInstance();

  OptSesEJBBean optSesEJB = null;

  MsgSesEJBBean msgSesEJB = null;
  /**
   * IP地址
   */
  String strCommonIP = "";
  /**
   * 公共使用中的用户名
   */
  String strCommonUser = "";
  /**
   * 使用中的数据库信息
   */
  String strDbname = "";
  /**
   * 手动设置日志信息
   */
  static Logger log = new Logger();

  /**
   * isUserOnline
   * @param tenantID String
   */
  private boolean isUserOnline(String tenantID){
    // Insertion order follows the online list; a user id seen twice keeps only its last activity
    // time.
    LinkedHashMap<String,Timestamp> expireUserMap = new LinkedHashMap <String,Timestamp> ();
    LogManSesEJBBean logManSesEJB = null;
    String optval = "";
    UserState userState = UserState.getInstance();
    try{
      // A null or empty tenant falls back to the "DBA" tenant, as in the other entry points.
      if (tenantID == null || tenantID.equals(""))
        tenantID = "DBA";
      OptSesEJBBean optSesEJB = new OptSesEJBBean();
      logManSesEJB = new LogManSesEJBBean();
      List<UserStateOne> usrLst = userState.getOnlineUsers();
      for(UserStateOne usr:usrLst){
        if(usr == null) continue;
        String usr_id = usr.getUserId();
        long actdate = usr.getUserIdLatestActivity();
        expireUserMap.put(usr_id, new Timestamp(actdate));
      }
      // Expiry interval in seconds is MSGRCVITV plus REATIMCTRITVTIM plus a 10 second margin, e.g.
      // 30 + 60 + 10 = 100. A non-numeric option value throws NumberFormatException and ends in
      // EJBException.
      optval = String.valueOf(Integer.parseInt(optSesEJB.getOptVal (tenantID, "MSGRCVITV"))+Integer.parseInt(optSesEJB.getOptVal (tenantID, "REATIMCTRITVTIM")) + 10);
    }catch(Exception ex){
      System.out.println("WeltaNexBean-->isUserOnline-->" + ex.getMessage());
      throw new EJBException(ex.getMessage());
    }
    try{
      for(Map.Entry<String, Timestamp> onePair:expireUserMap.entrySet()){
        Timestamp ts = onePair.getValue();
        // Nanos are dropped so both sides of the comparison are whole seconds.
        ts.setNanos(0);
        // Each entry's latest-activity time is advanced by the summed interval in seconds; a user
        // counts as expired only when the current time, with nanos dropped, is strictly after that
        // instant.
        Timestamp tsnew = dataChange(ts, Integer.parseInt(optval));
        Timestamp nowTime = new Timestamp(System.currentTimeMillis());
        nowTime.setNanos(0);
        if (nowTime.after(tsnew)) {
            String rcvusr_id = onePair.getKey();
            Timestamp tstamp =new Timestamp(System.currentTimeMillis());
            // User state is cleared before the document unlock and the log entry, so a failure in
            // either still leaves the user offline.
            userState.clearUserState(rcvusr_id);
            //解锁
            msgSesEJB.setUnlockDoc(tenantID,rcvusr_id);
            //保存日志
            logManSesEJB.logOpr(tenantID,tstamp,rcvusr_id,"","退出系统","G","");
        }
      }
    }catch(Exception e){
      // A failure for one user stops the loop; users after it are left for a later call.
      e.printStackTrace();
    }
    // The result is always false; the method is called for its side effect of expiring idle users.
    return false;
  }
  
  /**
   * 校验作为架构名拼入SQL的数据库标识
   * @param name String 数据库标识
   * @return String
   */
  private static String schemaName(String name) throws SQLException {
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#' && c != '@') {
        throw new SQLException("invalid schema name: " + name);
      }
    }
    return name;
  }

  /**
   * Rebuilds the time from the fixed "yyyy-mm-dd hh:mm:ss" layout of Timestamp.toString() in the
   * default time zone, then adds index seconds. Calendar.add carries across minutes, hours and
   * days, e.g. 23:59:30 plus 100 seconds gives 00:01:10 on the next day.
   */
  private Timestamp dataChange(Timestamp time,int index) {
    int year = Integer.parseInt(time.toString().substring(0,4));
    int month = Integer.parseInt(time.toString().substring(5,7));
    int day = Integer.parseInt(time.toString().substring(8,10));
    int h = Integer.parseInt(time.toString().substring(11,13));
    int m = Integer.parseInt(time.toString().substring(14,16));
    int ss = Integer.parseInt(time.toString().substring(17,19));
    GregorianCalendar worldTour = new GregorianCalendar(year,month-1,day,h,m,ss);
    worldTour.add(GregorianCalendar.SECOND, index);
    Date d= worldTour.getTime();
    Timestamp mytimestamp= new Timestamp(d.getTime());
    return mytimestamp;
  }

  /**
   * 清理邮箱日志
   *
   */
  private void delMailLog() throws Exception{
    // 系统当前时间
    //每天0:00定时启动清理
    Date dateCur = new Date();
    // The job runs only when the locale-formatted time starts with "0:00", so it depends on the
    // default locale's time format and on being called within that minute.
    String strTime = DateFormat.getTimeInstance().format(dateCur);
    if (!strTime.substring(0,4).trim().equals("0:00")) {
      return; //非清理的时间,直接返回
    }
    System.out.println("开始清理邮件日志");
    Connection conn = null;
    PreparedStatement cs = null;
    try {
      String tim = optSesEJB.getOptVal("", "DelMailLog");
      conn = manager.getConnection("enter");
      // The retention day count comes from the DelMailLog option and is joined into the SQL text
      // as it stands.
      String sql = "delete from ts_maillog where DATEDIFF(dd,c_writetime,getdate()) > " + tim;
      cs = conn.prepareStatement(sql);
      cs.executeUpdate();
    }
    catch (SQLException se) {
      System.out.println("WeltaNexBean.delMailLog Occur Errors:" +
                         se.getMessage());
    }
    finally {
      if (cs != null) {
        cs.close();
      }
      if (conn != null) {
        manager.freeConnection("enter", conn);
      }
    }
  }

  /**
   * 清理传真日志
   *
   */
  private void delFaxLog() throws Exception{
    // 系统当前时间
    //每天9:00定时启动清理
    Date dateCur = new Date();
    String strTime = DateFormat.getTimeInstance().format(dateCur);
    // Same time check as delMailLog, here for the "9:00" minute.
    if (!strTime.substring(0,4).trim().equals("9:00")) {
      return; //非清理的时间,直接返回
    }
    System.out.println("开始清理传真日志");
    Connection conn = null;
    PreparedStatement cs = null;
    String sql = "";
    try {
      //删除2天之前的数据
      conn = manager.getConnection("enter");
      // Fax log rows older than 2 days are removed; the DBA schema is fixed here.
      sql =
          "delete from DBA.ts_fax_log where DATEDIFF(dd,c_writedate,getdate()) > 2";
      cs = conn.prepareStatement(sql);
      cs.executeUpdate();
    }
    catch (SQLException se) {
      System.out.println("WeltaNexBean.delFaxLog-->Errors-->sql:" + sql);
      System.out.println("SQLException:" + se.getMessage());
    }catch(Exception se){
      System.out.println("WeltaNexBean.delFaxLog-->Errors-->sql:" + sql);
      System.out.println(se.getMessage());
    }
    finally {
      if (cs != null) {
        cs.close();
      }
      if (conn != null) {
        manager.freeConnection("enter", conn);
      }
    }
  }

  private void feeBackRegInfo(String dbURL) throws Exception{
    optSesEJB = new OptSesEJBBean();
    optSesEJB.setService(dbURL,strCommonIP,strCommonUser);
    String strCardID = null;
    String strClientName = null;
    String strWebSite = null;

    strCardID = this.getCardID();
    strClientName = this.getClientName(dbURL);
    strWebSite = optSesEJB.getOptVal("","WEBSITE");

    String httpURL = "http://www.vendor.example/visited.asp?ClientName=" +strClientName+
                     "&CardId="+strCardID+"&WebSite="+strWebSite;
    URLManage.readURL(httpURL);
  }

  private String getCardID(){
    return "";
  }

  /**
   * getClientName 获取单位名称
   *
   * @param dbURL String
   * @return String, 或许为空字符串
   */
  public String getClientName(String dbURL) {
    String strClientName = "";
    Connection conn = null;
    CallableStatement cs = null;
    ResultSet rs = null;
    try {
      conn = manager.getConnection("enter", dbURL);
      if ("ASE".equals(strDbname)) {
        cs = conn.prepareCall("execute dbo.entsp_tssysreg_getAll ");
      }
      else if ("ASA".equals(strDbname)) {
        // The ASA form uses JDBC call escape syntax; the ASE form uses a native execute.
        cs = conn.prepareCall("{call DBA.entsp_tssysreg_getAll())}");
      }
      else {
        // With no database name set, a non-empty dbURL selects the dbo form and an empty one the
        // DBA form.
        if (!"".equals(dbURL)) {
          cs = conn.prepareCall("execute dbo.entsp_tssysreg_getAll ");
        }
        else {
          cs = conn.prepareCall("{call DBA.entsp_tssysreg_getAll())}");
        }
      }
      rs = cs.executeQuery();
      if (rs.next()) {
        // Only the first row is read; with no rows or on SQLException the result stays "".
        strClientName = rs.getString("c_regnum");
      }
    }
    catch (SQLException se) {
      System.out.println(se.getMessage());
    }
    finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (cs != null) {
          cs.close();
        }
        if (conn != null) {
          manager.freeConnection("enter", conn);
        }
      }
      catch (SQLException e) {
      }
    }
    return strClientName;
  }

  /**
   * awoke
   *
   * @param tenantID String
   */
  public void awoke(String tenantID) {
    Connection connectionCommon = null;
    PreparedStatement cs = null;
    ResultSet rs = null;
    String c_awokesta = "";
    String sql = "";
    try {
      if (tenantID == null || tenantID.equals(""))
        tenantID = "DBA";
      msgSesEJB = new MsgSesEJBBean();
      msgSesEJB.setService(tenantID, strCommonIP, strCommonUser);
      connectionCommon = manager.getConnection("enter", tenantID);
      if (connectionCommon == null) {
        System.out.println("获取连接失败!");
        return;
      }
      // The same three conditions are used in the update below, so only reminders due by now and
      // not yet done are marked.
      sql = "SELECT c_usr,c_title,c_body,c_awokesta FROM ts_planDefine where c_realtime <= ? and (c_awokedone is null or c_awokedone ='N') and c_awokeflg = 'Y'";
      cs = connectionCommon.prepareStatement(sql);
      cs.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
      rs = cs.executeQuery();
      int flg = 0;
      while (rs.next()) {
        c_awokesta = rs.getString("c_awokesta");
        // A null c_usr, c_title or c_body throws NullPointerException here and ends the whole run
        // without marking any row done.
        String c_user = rs.getString("c_usr").trim();
        String c_title = rs.getString("c_title").trim();
        String c_body = rs.getString("c_body").trim();
        // "S" sends an "L" message, "M" sends an "M" message, and "B" sends both.
        if ("S".equals(c_awokesta) || "B".equals(c_awokesta)) {
          msgSesEJB.msgSnd(tenantID, "L", "S", "System", c_user,
                           c_title + "(" + c_body + ")", "", "", "", "日程管理消息");
        }
        if ("M".equals(c_awokesta) || "B".equals(c_awokesta)) {
          msgSesEJB.msgSnd(tenantID, "M", "S", "System", c_user,
                           c_title + "(" + c_body + ")", "", "", "", "日程管理消息");
        }
        // Set once any due row was read, so the update runs only when reminders were sent.
        flg = 1;
      }
      rs.close();
      cs.close();
      //执行完毕，将时间已到，但醒目还没有唤起的记录更新
      if (flg == 1) {
        //这样,如果执行到一半,服务器关闭,则会不再处理余下的提醒项目
        sql = "update ts_planDefine set c_awokedone = 'Y' where c_realtime <= ? and (c_awokedone is null or c_awokedone ='N') and c_awokeflg = 'Y'";
        cs = connectionCommon.prepareStatement(sql);
        // A fresh timestamp is taken, so rows that became due after the select are also marked
        // done without having been sent.
        cs.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
        cs.executeUpdate();
        cs.close();
      }
    }
    catch (Exception ex) {
      System.out.println("error in WeltaNexBean-->awoke,sql:" + sql);
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean",
                   "awoke", ex.getMessage());
      return;
    }finally{
      try{
        if(connectionCommon != null)
          manager.freeConnection("enter"+tenantID, connectionCommon);
      }catch(Exception e){}
    }
  }

  /**
   * 清理监控日志表
   */
  private void delStakeoutLog(String dbURL) throws Exception{
    optSesEJB = new OptSesEJBBean();
    optSesEJB.setService(dbURL,strCommonIP,strCommonUser);
    // 系统当前时间
    //每天0:00定时启动清理
    Date dateCur = new Date();
    String strTime = DateFormat.getTimeInstance().format(dateCur);
    if (!strTime.substring(0,4).trim().equals("0:00")) {
      return; //非清理的时间,直接返回
    }
    System.out.println("开始清理监控数据");
    // Falls back to 7 days when the STAKEOUTDELDAYS option is null; a non-numeric value throws
    // NumberFormatException out of this method.
    String stakeOutDelDays = optSesEJB.getOptVal("", "STAKEOUTDELDAYS");
    if (stakeOutDelDays == null) {
      stakeOutDelDays = "7";
    }
    Connection conn = null;
    PreparedStatement cs = null;

    String sql = "";
    try {
      // The schema name is checked before the connection is taken, so a rejected name opens no
      // connection.
      String schema = schemaName(dbURL);
      conn = manager.getConnection("enter",dbURL);
      sql =
          "  select c_listno,c_gettime,c_occurtime,isnull(b.c_userid,a.c_userid) as c_userid,c_sourceip,c_url from "+schema+".ts_browseweb as a"+
          " left outer join "+schema+".ts_usernetinfo as b on a.c_sourceip = c_ip where c_sourceip = ?" +
          " order by c_occurtime desc";
      cs = conn.prepareStatement(sql);
      cs.setInt(1, Integer.parseInt(stakeOutDelDays));
      cs.executeUpdate();
    }
    catch (SQLException se) {
      System.out.println("WeltaNexBean.delStakeoutLog Occur Errors:sql:" +
                         sql);
      System.out.println(se.getMessage());
    }
    finally {
      if (cs != null) {
        cs.close();
      }
      if (conn != null) {
        manager.freeConnection("enter", conn);
      }
    }
  }

  /**
   * 记录该文档的操作区域
   * @param dbURL String 数据库标识
   * @param strDocID String 文档ID
   * @param freeDTOLst List<WrkFlwFreeDTO> 用户选定书签信息
   * @return String 系统保存结果
   */
  public String createOprRegion(String dbURL,String strDocID,List<WrkFlwFreeDTO> freeDTOLst){
    Connection conn = null;
    PreparedStatement pst = null;
    if(dbURL == null ||"".equals(dbURL)) dbURL = "DBA";
    String sql = "";
    try{
      //先删除，后加入
      String schema = schemaName(dbURL);
      conn = manager.getConnection("usr",dbURL);
      pst = conn.prepareStatement("delete from "+schema+".tbi_docFolderFlow where c_innnam= ? ");
      pst.setString(1,strDocID);
      pst.executeUpdate();
      pst.close();
      sql = "insert into "+schema+".tbi_docFolderFlow(c_innnam,c_index,c_user,c_operateArea) values(?,?,?,?)";
      pst = conn.prepareStatement(sql);
      int i = 1;
      for(WrkFlwFreeDTO wrkFlwFreeDto:freeDTOLst){
        pst.setString(1,strDocID);
        // c_index is stored as text counting from "1" in list order; a null list throws
        // NullPointerException, an empty one leaves only the deletion.
        pst.setString(2,String.valueOf(i++));
        pst.setString(3,wrkFlwFreeDto.getAccount());
        pst.setString(4,wrkFlwFreeDto.getOprArea());
        pst.addBatch();
      }
      pst.executeBatch();
      // Failures are reported through the returned text rather than thrown.
      return "保存成功";
    }catch (SQLException se) {
      System.err.println("WeltaNexBean.createOprRegion()." + sql);
      System.err.println(se.getMessage());
      return "保存失败";
    }
    finally {
      try {
        if (pst != null) {
          pst.close();
        }
        if (conn != null) {
          manager.freeConnection("enter", conn);
        }
      }catch (SQLException ex) {
      }
    }
  }

  /**
   * 获取一个文档夹与之关联的操作区域信息
   * @param dbURL String 数据库标识
   * @param strDocID String  文档夹
   * @return List<DocFolderFlowDTO>
   */
  public List<DocFolderFlowDTO> getOneOprRegionInfo(String dbURL,String strDocID){
    Connection conn = null;
    PreparedStatement pst = null;
    ResultSet result = null;
    if(dbURL == null ||"".equals(dbURL)) dbURL = "DBA";
    // Returns an empty list, never null, when there are no rows or an SQLException occurs.
    List<DocFolderFlowDTO> dtoList = new LinkedList<DocFolderFlowDTO>();
    String sql = "";
    try{
      String schema = schemaName(dbURL);
      conn = manager.getConnection("usr",dbURL);
      // c_index is text, so ordering is by text: "10" sorts before "2".
      sql = "select c_innnam,c_index,c_user,c_operateArea from "+schema+".tbi_docFolderFlow where c_innnam= ? order by c_index asc";
      pst = conn.prepareStatement(sql);
      pst.setString(1,strDocID);

      result =pst.executeQuery();
      while(result.next()){
        DocFolderFlowDTO dto = new DocFolderFlowDTO();
        // Null columns are mapped through Utils.nullToSpace before being set on the DTO.
        dto.setC_innnam(Utils.nullToSpace(result.getString("c_innnam")));
        dto.setC_index(Utils.nullToSpace(result.getString("c_index")));
        dto.setC_user(Utils.nullToSpace(result.getString("c_user")));
        dto.setC_operateArea(Utils.nullToSpace(result.getString("c_operateArea")));
        dtoList.add(dto);
      }
    }catch (SQLException se) {
      System.err.println("WeltaNexBean.delStakeoutLog Occur Errors:sql:" + sql);
      System.err.println(se.getMessage());
    }
    finally {
      try {
        if (pst != null) {
          pst.close();
        }
        if (conn != null) {
          manager.freeConnection("usr", conn);
        }
      }
      catch (SQLException e) {
      }
    }
    return dtoList;
  }

  /**
   * 自由流转时更新当前流程表中文档的流程号
   * @param dbURL String 提供链接数据库的信息
   * @param strDocID String 文件档案管理中的文档的唯一ID
   * @param flw_sel String 用于实时更新当前流程表中数据
   */
  public void updateFlwForFree(String dbURL,String strDocID,String flw_sel){
    Connection conn = null;
    PreparedStatement cs = null;
    String sql = "";
    if(dbURL==null ||"".equals(dbURL)) dbURL = "DBA";
    try{
      // A null or empty dbURL has already fallen back to "DBA" before schema validation.
      String schema = schemaName(dbURL);
      conn = manager.getConnection("enter",dbURL);
      sql = "update "+schema+".ts_wrkflwcurbns set c_flwnum = ? where c_innnam = ? ";
      cs = conn.prepareStatement(sql);
      cs.setString(1,flw_sel);
      cs.setString(2,strDocID);
      // Every current-flow row for the document gets the same flow number; zero matching rows is
      // not reported.
      cs .executeUpdate();
    }catch(SQLException se){
      System.out.println("WeltaNexBean.updateFlwForFree Occur Errors:sql:" + sql);
      System.out.println(se.getMessage());
    }finally{
      try {
        if (cs != null) {
          cs.close();
        }
      }
      catch (SQLException e) {
      }
      if (conn != null) {
        manager.freeConnection("enter", conn);
      }
    }
  }
  
  private long FBChangeTim = 0;
  private long FBTimeSpace = 0;
  private String Tmptim = null;
}
