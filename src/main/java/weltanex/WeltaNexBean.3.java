package weltanex;
import common.db.DBConnectionManager;
import common.log.Logger;
import enterepknl.UsrPrmSesEJBBean;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.ejb.EJBException;

public class WeltaNexBean {
    static DBConnectionManager manager = DBConnectionManager.getInstance();

    UsrPrmSesEJBBean usrPrmSes = null;
    String strCommonIP = "";
    String strCommonUser = ""; //增加当前用户为了日志用
    String strDbname = ""; //用来记录数据库类型
    static Logger log = new Logger();

    private String makStr(String tenantID, String inUsr, String inGrp) {
        try {
            if ((tenantID == null) || (tenantID.equals(""))) {
                tenantID = "DBA";
            }
            usrPrmSes = new UsrPrmSesEJBBean();
            usrPrmSes.setService(tenantID, strCommonIP, strCommonUser);
            String strgrpusr = "";
            if (inGrp.indexOf(",") != -1) {
                StringTokenizer stToken = new StringTokenizer(inGrp, ",");
                Vector vct = new Vector();
                while (stToken.hasMoreTokens()) {
                    Vector vctTmp = new Vector(usrPrmSes.getUsrLst(tenantID, stToken.nextToken().trim()));
                    for (int i = 0; i < vctTmp.size(); i += 4) {
                        int flag = 0;
                        for (int k = 0; k < vct.size(); k++) {
                            if (vctTmp.get(i).toString().trim().equals(vct.get(k).toString().trim())) {
                                flag = 1;
                                break;
                            }
                        }
                        if (flag == 0) {
                            vct.add(vctTmp.get(i).toString().trim());
                        }
                    }
                }
                for (int j = 0; j < vct.size(); j++) {
                    if (!strgrpusr.equals(""))
                        strgrpusr = strgrpusr + "," + vct.get(j).toString().trim();
                    else
                        strgrpusr = strgrpusr + vct.get(j).toString().trim();
                }
            } else {
                Vector vctTmp = new Vector(usrPrmSes.getUsrLst(tenantID, inGrp));
                for (int i = 0; i < vctTmp.size(); i += 4) {
                    if (!strgrpusr.equals(""))
                        strgrpusr = strgrpusr + "," + vctTmp.get(i).toString().trim();
                    else
                        strgrpusr = strgrpusr + vctTmp.get(i).toString().trim();
                }
            }
            return inUsr + ";" + strgrpusr + ";" + inGrp;
        }catch (Exception ex) {
            log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "makStr", ex.getMessage());
            throw new EJBException(ex.getMessage());
        }
    }

    public void creOneCurBns(String dbURL,String c_freflwlbl,String c_nxtusrnum, String c_nxtmsg,String c_curbnsnam, String c_innnam, String c_flwdir, String c_flwnum,
                            String c_creman, String c_not) {
        Connection connectionCommon = null;
        try {
            connectionCommon = manager.getConnection("enter",dbURL);
            Timestamp senTim = new Timestamp((new java.util.Date()).getTime());
            senTim.setNanos(0);
            int returnMax = 0;
            //有c_flwnum时调用sp_add2，否则调用sp_add1
            if ((c_flwnum != null) && (!c_flwnum.equals(""))) {
                CallableStatement cs = null;
                String str="0";
                if("ASE".equals(strDbname)){
                  str="1";
                }else if("ASA".equals(strDbname)){
                  str="0";
                }else if(!"".equals(dbURL)){
                  str="1";
                }else{
                  str="0";
                }
                if(str.equals("1")){
                  // 单引号转义后拼入SQL字面量
                  cs = connectionCommon.prepareCall("execute dbo.sp_add2 '"+String.valueOf(c_curbnsnam).replace("'", "''")+"','"+String.valueOf(c_flwnum).replace("'", "''")+"','F','N','N','','','','','','','','"+String.valueOf(c_freflwlbl).replace("'", "''")+"','','"+String.valueOf(c_innnam).replace("'", "''")+"','"+String.valueOf(c_creman).replace("'", "''")+"','"+senTim+"','"+String.valueOf(c_not).replace("'", "''")+"',"+returnMax);
                }else{
                  cs = connectionCommon.prepareCall("{call DBA.sp_add2(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
                  cs.setString(1,c_curbnsnam);
                  cs.setString(2,c_flwnum);
                  cs.setString(3,"F");
                  cs.setString(4,"N");
                  cs.setString(5,"N");
                  cs.setString(6,"");
                  cs.setString(7,"");
                  cs.setString(8,"");
                  cs.setString(9,"");
                  cs.setString(10,"");
                  cs.setString(11,"");
                  cs.setString(12,"");
                  cs.setString(13,c_freflwlbl);
                  cs.setString(14,"");
                  cs.setString(15,c_innnam);
                  cs.setString(16,c_creman);
                  cs.setTimestamp(17,senTim);
                  cs.setString(18,c_not);
                  cs.setInt(19,returnMax);
                }
                if (cs.executeUpdate() == 0)
                    throw new EJBException("创建流程失败");
                cs.close();
            }else {
                CallableStatement cs = null;
                String str="0";
                if("ASE".equals(strDbname)){
                  str="1";
                }else if("ASA".equals(strDbname)){
                  str="0";
                }else if(!"".equals(dbURL)){
                  str="1";
                }else{
                  str="0";
                }
                if(str.equals("1")){
                  // 单引号转义后拼入SQL字面量
                  cs = connectionCommon.prepareCall("execute dbo.sp_add1 '"+String.valueOf(c_curbnsnam).replace("'", "''")+"','','','','N','','','','','','','','','','','Y',"+"'"+String.valueOf(c_nxtusrnum).replace("'", "''")+"','','','"+String.valueOf(c_creman).replace("'", "''")+"|"+String.valueOf(c_nxtmsg).replace("'", "''")+"','','"+String.valueOf(c_innnam).replace("'", "''")+"','"+String.valueOf(c_creman).replace("'", "''")+"','"+senTim+"','"+String.valueOf(c_not).replace("'", "''")+"',"+returnMax);
                }else{
                  cs = connectionCommon.prepareCall("{call DBA.sp_add1(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
                  cs.setString(1,c_curbnsnam);
                  cs.setString(2,"");
                  cs.setString(3,"");
                  cs.setString(4,"");
                  cs.setString(5,"N");
                  cs.setString(6,"");
                  cs.setString(7,"");
                  cs.setString(8,"");
                  cs.setString(9,"");
                  cs.setString(10,"");
                  cs.setString(11,"");
                  cs.setString(12,"");
                  cs.setString(13,"");
                  cs.setString(14,"");
                  cs.setString(15,"");
                  cs.setString(16,"Y");
                  cs.setString(17,c_nxtusrnum);
                  cs.setString(18,"");
                  cs.setString(19,"");
                  cs.setString(20,c_creman+"|"+c_nxtmsg);
                  cs.setString(21,"");
                  cs.setString(22,c_innnam);
                  cs.setString(23,c_creman);
                  cs.setTimestamp(24,senTim);
                  cs.setString(25,c_not);
                  cs.setInt(26,returnMax);
                }
                if (cs.executeUpdate() == 0)
                    throw new EJBException("创建流程失败");
                cs.close();
            }
        } catch (Exception ex) {
            log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "creOneCurBns", ex.getMessage());
            throw new EJBException(ex.getMessage());
        } finally {
            try {
                if (connectionCommon != null)
                    manager.freeConnection("enter" + dbURL, connectionCommon);
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "creOneCurBns", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
    }


    public String getConfirmUsr(String tenantID,String c_curbnsnum, String c_flwnum) {
        Connection connectionCommon = null;
        String sql="";
        try {
            if ((tenantID == null) || (tenantID.equals(""))) {
                tenantID = "DBA";
            }
            connectionCommon = manager.getConnection("enter",tenantID);
            sql = "select c_sernum,c_curbnsnum,c_flwnum,c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,c_grpactpla,c_curstafwd,c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim from c_wrkflwcursta where c_curbnsnum = ? and c_flwnum = ?";
            PreparedStatement csUser = connectionCommon.prepareStatement(sql);
            csUser.setString(1, c_curbnsnum);
            csUser.setString(2, c_flwnum);
            ResultSet resultsetUser = csUser.executeQuery();
            int count=0;
            while (resultsetUser.next()) {
                count++;
            }
            resultsetUser.close();
            csUser.close();
            return String.valueOf(count);
        } catch (Exception ex) {
           System.out.println("error in WeltaNexBean-->getConfirmUsr,sql:"+sql);
           log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getConfirmUsr", ex.getMessage());
           throw new EJBException("" + (new java.util.Date()) + ";03;内部错误;" + ex.getMessage());
        } finally {
            try {
                if (connectionCommon != null)
                    manager.freeConnection("enter" + tenantID, connectionCommon);
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getConfirmUsr", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
    }

}
