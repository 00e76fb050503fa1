package weltanex;
import common.db.DBConnectionManager;
import common.log.Logger;
import common.utils.Utils;
import enterepknl.OptSesEJBBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

import javax.ejb.EJBException;

public class WeltaNexBean
{
  /**
   * One connection-pool manager is shared by all instances. Every method gets a connection for the
   * tenant and hands it back in its finally block.
   */
  static DBConnectionManager manager = DBConnectionManager.getInstance(); //连接池管理实例
  OptSesEJBBean optSesEJB = null;
  String strCommonIP = "";
  String strCommonUser = "";
  static Logger log = new Logger();
  
  /** 获取流程的所有节点,每个节点依次放入21项 */
  public Collection getAllTch(String tenantID,String c_dirnum)
  {
    Vector vct=new Vector();
    Connection connectionCommon = null;
    try
    {
      // A null or empty tenant falls back to the default tenant "DBA".
      if(tenantID==null||tenantID.equals(""))
      tenantID="DBA";
      
      String sql="";
      connectionCommon = manager.getConnection("enter",tenantID);
      
      sql = "select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ? order by c_sernum asc";
      PreparedStatement cs = connectionCommon.prepareStatement(sql);
      cs.setString(1,c_dirnum);
      ResultSet resultset = cs.executeQuery();
      // Each row appends exactly 21 entries in a fixed order, so callers read node k at positions
      // 21*k to 21*k+20. Slots 8 and 10 come from c_flwtchusr, not from the columns of the same
      // position.
      while (resultset.next())
      {
        vct.add(Utils.nullToSpace(resultset.getString(1)));
        vct.add(Utils.nullToSpace(resultset.getString(2)));
        vct.add(Utils.nullToSpace(resultset.getString(3)));
        vct.add(Utils.nullToSpace(resultset.getString(4)));
        vct.add(Utils.nullToSpace(resultset.getString(5)));
        vct.add(Utils.nullToSpace(resultset.getString(6)));
        vct.add(Utils.nullToSpace(resultset.getString(7)));

        String strUsrGrp=Utils.nullToSpace(resultset.getString(8));//赋值(";USR1;USR2;USR3;")
        // c_flwtchusr has the form ";USR1;USR2;USR3;". When it starts with ';' the slot is left
        // empty. Otherwise the text before the first ';' fills the user slot.
        if(strUsrGrp.charAt(0)==';')
        {
          vct.add("");
        }
        else
        {
          String strtmp=strUsrGrp.substring(0,strUsrGrp.indexOf(";"));
          vct.add(strtmp);
        }
        vct.add(Utils.nullToSpace(resultset.getString(9)));    //用户活动方案
        
        // This mirrors the step above at the other end: the text after the last ';' fills the
        // group slot, unless the value ends with ';'.
        if(strUsrGrp.charAt(strUsrGrp.length()-1)==';')
        {
          vct.add("");
        }
        else
        {
          String strtmp=strUsrGrp.substring(strUsrGrp.lastIndexOf(";")+1);
          vct.add(strtmp);
        }
        vct.add(Utils.nullToSpace(resultset.getString(11)));   //用户组活动方案
        
        vct.add(Utils.nullToSpace(resultset.getString(12)));
        vct.add(Utils.nullToSpace(resultset.getString(13)));
        vct.add(Utils.nullToSpace(resultset.getString(14)));
        vct.add(Utils.nullToSpace(resultset.getString(15)));
        vct.add(Utils.nullToSpace(resultset.getString(16)));
        vct.add(Utils.nullToSpace(resultset.getString(17)));
        vct.add(Utils.nullToSpace(resultset.getString(18)));
        vct.add(Utils.nullToSpace(resultset.getString(19)));
        vct.add(Utils.nullToSpace(resultset.getString(20)));
        vct.add(Utils.nullToSpace(resultset.getString(21)));
        
      }
      cs.close();
      
      return vct;
    }
    catch(Exception ex)
    {
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","getAllTch",ex.getMessage());
      throw new EJBException(ex.getMessage()); //抛出EJB容器异常
    }
    finally
    {
      try
      {
        if(connectionCommon != null)
        manager.freeConnection("enter"+tenantID, connectionCommon);
      }
      catch(Exception e)
      {
        log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","getAllTch", e.getMessage());
        throw new EJBException(e.getMessage()); //抛出EJB容器异常
      }
    }
    
  }
  
  public Collection getAllGrpOrAllUsrHasChk(String tenantID,String UsrOrGrp,String mark)
  {
    return null;
  }
  
  /** 获取流程模板文件的相对路径 */
  public String redOneModFil(String tenantID,String flwnum)
  {
    String c_reldir = "";
    String c_flwnum = "";
    Connection connectionCommon = null;
    try
    {
      if(tenantID==null||tenantID.equals(""))
      tenantID="DBA";
      
      connectionCommon = manager.getConnection("enter",tenantID);
      
      String sql = "select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ? order by c_sernum asc";
      PreparedStatement cs = connectionCommon.prepareStatement(sql);
      cs.setString(1,flwnum);
      ResultSet rs = cs.executeQuery();
      while (rs.next())
      {
        //主流程节点记录文件目录
        if(rs.getString("c_flparwtchnum").trim().equals(""))
        {
          c_reldir = rs.getString("c_reldir");
          c_flwnum = rs.getString("c_flwnum");
        }
      }
      cs.close();
      
      // No main-flow row, or an empty c_reldir, means there is no saved template file, so the
      // method fails instead of returning a bare ".tab" name.
      if(c_reldir == null || c_reldir.equals(""))
      throw new EJBException("流程文件位置有误:"+c_reldir);
      // The stored relative directory ends with "/", so the flow number and ".tab" are appended to
      // it directly. This produces the same relative path that savOneModFil builds.
      c_reldir = c_reldir + c_flwnum + ".tab";
      
      return c_reldir;
    }
    catch(Exception ex)
    {
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","redOneModFil", ex.getMessage());
      throw new EJBException(ex.getMessage()); //抛出EJB容器异常
    }
    finally
    {
      try
      {
        if(connectionCommon != null)
        manager.freeConnection("enter"+tenantID, connectionCommon);
      }
      catch(Exception e)
      {
        log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","redOneModFil", e.getMessage());
        throw new EJBException(e.getMessage()); //抛出EJB容器异常
      }
    }
  }
  
  /** 保存流程模板文件 */
  public void savOneModFil(String tenantID,String flwnum,String moddata)
  {
    Connection connectionCommon = null;
    try
    {
      if(tenantID==null||tenantID.equals(""))
      tenantID="DBA";
      // The helper is set up for the tenant before use so that the base path option is read from
      // that tenant.
      optSesEJB = new OptSesEJBBean();
      optSesEJB.setService(tenantID,strCommonIP,strCommonUser);
      
      connectionCommon = manager.getConnection("enter",tenantID);
      
      String sql="";
      sql = "select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ? order by c_sernum asc";
      PreparedStatement cs1 = connectionCommon.prepareStatement(sql);
      cs1.setString(1,flwnum);
      ResultSet rs = cs1.executeQuery();
      rs.close();
      cs1.close();
      
      sql="update ts_wrkflwtch set c_reldir = ? where c_flwnum = ? and c_flparwtchnum = ''";
      PreparedStatement cs = connectionCommon.prepareStatement(sql);
      
      //流程编号每4位一级目录
      String str_newreldir = "";
      // Each full group of four characters in the flow number becomes one directory level, and a
      // trailing group shorter than four is dropped. For example, "ABCDEFGHIJ" gives
      // "/ABCD/EFGH/", and the file is written as base + "/ABCD/EFGH/ABCDEFGHIJ.tab".
      for(int i=0;i<flwnum.trim().length()/4;i++)
      str_newreldir = str_newreldir + "/" + flwnum.substring(i*4,i*4+4);
      str_newreldir = str_newreldir + "/";
      
      String str_basePath = optSesEJB.getOptVal(tenantID,"WRKFLWFILSYSDFTPTH");
      String str_fileName = str_basePath + str_newreldir + flwnum + ".tab";
      File file = new File(str_fileName);
      // The target is checked against the configured base directory before the database row is
      // updated or anything is written. If the check fails, c_reldir keeps its old value and no
      // file is created.
      if(!isInsideDir(new File(str_basePath + "/"), file))
      throw new EJBException("流程文件位置有误:"+str_newreldir);
      
      cs.setString(1,str_newreldir);
      cs.setString(2,flwnum);
      cs.executeUpdate();
      cs.close();
      
      // Parent directories are not created here, so createNewFile fails with an IOException when
      // the numbered directory levels do not already exist under the base path.
      file.createNewFile();
      
      // The template text is written in GBK and replaces any earlier content. Readers of this file
      // have to decode it with the same charset.
      OutputStreamWriter myWriter = new OutputStreamWriter(new FileOutputStream(str_fileName,false),"GBK"); //改写文件
      myWriter.write(moddata);
      myWriter.flush();
      myWriter.close();
      
      return;
    }
    catch(Exception ex)
    {
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","savOneModFil", ex.getMessage());
      throw new EJBException(ex.getMessage()); //抛出EJB容器异常
    }
    finally
    {
      try
      {
        if(connectionCommon != null)
        manager.freeConnection("enter"+tenantID , connectionCommon);
      }
      catch(Exception e)
      {
        log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","savOneModFil", e.getMessage());
        throw new EJBException(e.getMessage()); //抛出EJB容器异常
      }
    }
  }
  
  /** 分页获取流程模板列表,最后一项为总记录数 */
  public Collection getFlwModFilLst(String tenantID,int pageCount,int pageIndex)
  {
    Vector vct=new Vector();
    Connection connectionCommon = null;
    String sql="";
    try
    {
      if(tenantID==null||tenantID.equals(""))
      tenantID="DBA";
      
      connectionCommon = manager.getConnection("enter",tenantID);
      
      sql = "select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flparwtchnum = '' and c_reldir <> '' order by c_flwcreday desc";
      Statement cs = connectionCommon.createStatement();
      ResultSet resultset = cs.executeQuery(sql);
      int index = 0;
      while (resultset.next())
      {
        // Pages are numbered from 1. With pageCount 10 and pageIndex 2, rows with index 10 to 19
        // are kept. Every row is still scanned so that index ends up as the full count.
        if(index >= pageCount*(pageIndex-1) && index < pageCount*pageIndex)
        {
          //根据索引值进行指向,添加该条记录
          vct.add(Utils.nullToSpace(resultset.getString(1)));
          vct.add(Utils.nullToSpace(resultset.getString(2)));
          vct.add(Utils.nullToSpace(resultset.getString(3)));
          // Each kept row contributes 8 entries: columns 1, 2 and 3, then columns 16 to 20.
          vct.add(Utils.nullToSpace(resultset.getString(16)));
          vct.add(Utils.nullToSpace(resultset.getString(17)));
          vct.add(Utils.nullToSpace(resultset.getString(18)));
          vct.add(Utils.nullToSpace(resultset.getString(19)));
          vct.add(Utils.nullToSpace(resultset.getString(20)));
        }
        index++;
      }
      
      resultset.close();
      cs.close();
      // The total number of rows is appended last. The list length is therefore 8 times the page
      // size plus 1, and the caller reads the count from the final element.
      vct.add(String.valueOf(index));
      
      return vct;
    }
    catch(Exception ex)
    {
      System.out.println("error in WeltaNexBean-->getFlwModFilLst,sql:"+sql);
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","getFlwModFilLst", ex.getMessage());
      throw new EJBException(ex.getMessage()); //抛出EJB容器异常
    }
    finally
    {
      try
      {
        if(connectionCommon != null)
        manager.freeConnection("enter"+tenantID, connectionCommon);
      }
      catch(Exception e)
      {
        log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","getFlwModFilLst", e.getMessage());
        throw new EJBException(e.getMessage()); //抛出EJB容器异常
      }
    }
  }
  
  public Collection getAllDir(String tenantID,String usrid)
  {
    return null;
  }
  
  /**
   * Both paths are canonicalized first, so ".." segments and symbolic links are resolved before
   * the prefix test. The separator is appended so that a base of "/data/flw" does not accept a
   * sibling such as "/data/flw2/x.tab".
   */
  private static boolean isInsideDir(File dir, File file) throws IOException
  {
    String dirPath = dir.getCanonicalPath();
    if(!dirPath.endsWith(File.separator))
    dirPath = dirPath + File.separator;
    return file.getCanonicalPath().startsWith(dirPath);
  }
  
  /** 保存流程节点*/
  public Boolean savAllWrkFlwTch(String tenantID,String usrid,String c_flwnum,Vector vct)
  {
    Connection connectionCommon = null;
    String sql = "";
    try
    {
      if(tenantID==null||tenantID.equals(""))
      tenantID="DBA";
      
      connectionCommon = manager.getConnection("enter",tenantID);
      
      //先删除原节点再添加
      sql = "delete from ts_wrkflwtch where c_flwnum = ? and c_flparwtchnum <> ''";
      PreparedStatement cs = connectionCommon.prepareStatement(sql);
      cs.setString(1,c_flwnum);
      cs.executeUpdate();
      cs.close();
      
      int index = 0;
      
      //首先处理主流程节点
      sql = "update ts_wrkflwtch set c_flwtchnum = ?, c_flwtchnam = ?, c_flwtchmsg = ?, c_flwtchusr = ?, c_usractpla = ?, c_flwtchgrp = ?, c_grpactpla = ?, c_flwoprflddes = ?,c_flwnot = ? where c_flwnum = ? and c_flparwtchnum = ''";
      cs = connectionCommon.prepareStatement(sql);
      String strUsr = makStr(tenantID, vct.get(5).toString().trim(), vct.get(7).toString().trim());//赋值(";USR1;USR2;USR3;")
      
      cs.setString(1,vct.get(0).toString().trim());
      cs.setString(2,vct.get(3).toString().trim());
      cs.setString(3,vct.get(4).toString().trim());
      cs.setString(4,strUsr);
      cs.setString(5,vct.get(6).toString().trim());
      cs.setString(6,"");
      cs.setString(7,vct.get(8).toString().trim());
      cs.setString(8,vct.get(9).toString().trim());
      cs.setString(9,vct.get(10).toString().trim());
      cs.setString(10,c_flwnum);
      cs.execute();
      cs.close();
      
      index += 11;
      while(index < vct.size())
      {
        // The next serial number is the table-wide maximum plus one, read again before each
        // insert. The insert just made is therefore counted when the next number is taken.
        sql = "select max(c_sernum) as c_sernum from ts_wrkflwtch";
        cs = connectionCommon.prepareStatement(sql);
        ResultSet rs = cs.executeQuery();
        long lng_sernum = 0;
        while(rs.next())
        lng_sernum = Integer.parseInt(rs.getString("c_sernum").trim());
        cs.close();
        
        String str_sernum = "";
        lng_sernum++;
        // The serial number is left-padded with zeros to 8 digits. For example, 42 becomes
        // "00000042".
        if(lng_sernum < 10)
        str_sernum = "0000000" + lng_sernum;
        else if(lng_sernum < 100)
        str_sernum = "000000" + lng_sernum;
        else if(lng_sernum < 1000)
        str_sernum = "00000" + lng_sernum;
        else if(lng_sernum < 10000)
        str_sernum = "0000" + lng_sernum;
        else if(lng_sernum < 100000)
        str_sernum = "000" + lng_sernum;
        else if(lng_sernum < 1000000)
        str_sernum = "00" + lng_sernum;
        else if(lng_sernum < 10000000)
        str_sernum = "0" + lng_sernum;
        else if(lng_sernum < 100000000)
        str_sernum = lng_sernum + "";
        
        sql = "insert into ts_wrkflwtch(c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        cs = connectionCommon.prepareStatement(sql);
        Timestamp senTim = new Timestamp(new Date().getTime());
        // Fractional seconds are cleared so that the stored creation time has whole-second
        // precision.
        senTim.setNanos(0);
        
        String str_flwnam = vct.get(index+2).toString();
        // Within a child group, the node number is at offset 0, the parent at 1 and the flow name
        // at 2. This order differs from the column order of the insert.
        String str_flwtchnum = vct.get(index).toString();
        String str_flwtchnam = vct.get(index+3).toString();
        String str_flparwtchnum = vct.get(index+1).toString();
        String str_flwtchmsg = vct.get(index+4).toString();
        String str_usractpla = vct.get(index+6).toString();
        String str_flwtchgrp = vct.get(index+7).toString();
        String str_grpactpla = vct.get(index+8).toString();
        String str_flwoprflddes = vct.get(index+9).toString();
        String str_flwnot = vct.get(index+10).toString();
        String strUsrSub = makStr(tenantID, vct.get(index+5).toString().trim(), vct.get(index+7).toString().trim());//赋值(";USR1;USR2;USR3;")
        
        cs.setString(1,str_sernum);
        cs.setString(2,c_flwnum);
        cs.setString(3,str_flwnam);
        cs.setString(4,str_flwtchnum);
        cs.setString(5,str_flwtchnam);
        cs.setString(6,str_flparwtchnum);
        // Empty optional fields are stored as SQL NULL rather than as empty strings.
        if(str_flwtchmsg != null && !str_flwtchmsg.equals(""))
        cs.setString(7,str_flwtchmsg);
        else
        cs.setString(7,null);
        cs.setString(8,strUsrSub);   //子结点用户
        if(str_usractpla != null && !str_usractpla.equals(""))
        cs.setString(9,str_usractpla);
        else
        cs.setString(9,null);
        if(str_flwtchgrp != null && !str_flwtchgrp.equals(""))
        cs.setString(10,"");
        else
        cs.setString(10,null);   //子结点用户组赋空
        if(str_grpactpla != null && !str_grpactpla.equals(""))
        cs.setString(11,str_grpactpla);
        else
        cs.setString(11,null);
        cs.setString(12,null);
        cs.setString(13,null);
        cs.setString(14,null);
        cs.setString(15,null);
        cs.setString(16,str_flwoprflddes);
        cs.setByte(17,(byte)0);
        cs.setString(18,null);
        cs.setTimestamp(19,senTim);
        cs.setString(20,usrid);
        cs.setString(21,str_flwnot);
        cs.executeUpdate();
        cs.close();
        index = index + 11;
      }
      
      // The return value is always null. Success is signalled only by the absence of an
      // EJBException.
      return null;
    }
    catch(Exception ex)
    {
      System.out.println("error in WeltaNexBean-->savAllWrkFlwTch,sql:"+sql);
      log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","savAllWrkFlwTch", ex.getMessage());
      throw new EJBException(ex.getMessage()); //抛出EJB容器异常
    }
    finally
    {
      try
      {
        if(connectionCommon != null)
        manager.freeConnection("enter"+tenantID, connectionCommon);
      }
      catch(Exception e)
      {
        log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean","savAllWrkFlwTch", e.getMessage());
        throw new EJBException(e.getMessage()); //抛出EJB容器异常
      }
    }
  }
  
}
