package weltanex;

import common.db.DBConnectionManager;
import common.db.DBManipulation1;
import common.log.Logger;
import enterepknl.MsgSesEJBBean;
import java.sql.Connection;
import java.util.StringTokenizer;

import javax.ejb.EJBException;

/**
 * Drives workflow business rows from ts_wrkflwcurbns. For each row it sends step messages to the
 * users involved and records that they were sent.
 */
public class WeltaNexBean {
    static DBConnectionManager manager = DBConnectionManager.getInstance();
    MsgSesEJBBean msgSesEJB = null;
    String strCommonIP = "";
    String strCommonUser = "";
    static Logger log = new Logger();
    /**
     * 流程实时控制
     */
    public void bnsFlwReaTimCtr(String tenantID){
        Connection connectionCommon = null;
        DBManipulation1 dbManipulation = null;
        java.sql.ResultSet resultsetAll  = null;
        java.sql.PreparedStatement csAll = null;
        String sql = "";
        try{
            // A null or empty tenant falls back to "DBA". The same value is then used for the usr
            // manipulation, the "enter" connection and message sending.
            if (tenantID == null || tenantID.equals("")) tenantID = "DBA";
            dbManipulation = new DBManipulation1("usr",tenantID);
            connectionCommon = manager.getConnection("enter",tenantID);
            sql = "  select c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,c_promrkfwd,c_promrkbck,c_flwtchnum,c_flparwtchnum,c_maibnsnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_synmrk,c_nesendmrk,c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_innnam,c_creman,c_creday,c_not from ts_wrkflwcurbns";
            csAll = connectionCommon.prepareStatement(sql);
            resultsetAll = csAll.executeQuery();
        while(resultsetAll.next()){
                // A new message bean is created for each row and kept in the field, so msgSnd
                // below uses the instance bound to the current tenant and identity.
                msgSesEJB = new MsgSesEJBBean();
                msgSesEJB.setService(tenantID,strCommonIP,strCommonUser);
                String strCur_curbnsnum = resultsetAll.getString("c_curbnsnum");
                String strCur_flwnum = resultsetAll.getString("c_flwnum");
                String strCur_flwtchnum = resultsetAll.getString("c_flwtchnum");
                String strCur_usrnum = resultsetAll.getString("c_creman");
                String strCur_nxtusrnum = resultsetAll.getString("c_nxtusrnum");
                
                String strFlag = resultsetAll.getString("c_freflwlbl");
                // A null c_not throws NullPointerException here. The outer catch takes it and ends
                // the whole run, not just this row.
                String strNot = resultsetAll.getString("c_not").trim();
                // A row whose c_not is "备注" is handled and marked "完毕", and then the method
                // returns. So each call handles at most one such row, and the rows after it are
                // not visited in that call.
                if("备注".equals(strNot)){
                    // c_freflwlbl "Y" marks a free flow: only the business number, next user and
                    // flag are passed on, and the flow and step fields are left empty.
                    if(strFlag.equals("Y")){
                        creUsrSta(tenantID,
                                resultsetAll.getString("c_curbnsnum"),
                                "",
                                "",
                                resultsetAll.getString("c_nxtusrnum"),
                                "",
                                "",
                                "",
                                "",
                                resultsetAll.getString("c_freflwlbl"));
                    }else
                    {
                        creUsrSta(tenantID,
                            resultsetAll.getString("c_curbnsnum"),
                            resultsetAll.getString("c_flwnum"),
                            resultsetAll.getString("c_flwtchnum"),
                            resultsetAll.getString("c_nxtusrnum"),
                            resultsetAll.getString("c_flwtchusr"),
                            resultsetAll.getString("c_usractpla"),
                            resultsetAll.getString("c_flwtchgrp"),
                            resultsetAll.getString("c_grpactpla"),
                            resultsetAll.getString("c_freflwlbl"));
                    }
                    sql = "update ts_wrkflwcurbns set c_not = ? where c_curbnsnum = ?";
                    java.sql.PreparedStatement cslocal = connectionCommon.prepareStatement(sql);
                    cslocal.setString(1,"完毕");
                    cslocal.setString(2,resultsetAll.getString("c_curbnsnum"));
                    cslocal.executeUpdate();
                    cslocal.close();
                    resultsetAll.close();
                    csAll.close();
                    manager.freeConnection("enter" + tenantID,connectionCommon);
                    dbManipulation.disConnect();
                    return;
                }
                // 控制是否参加流程实时控制
                if(strFlag == null){
                    throw new EJBException("自动流动标记设置有误");
                }else if(strFlag.equals("Y")){
                    String strPromrkfwd = resultsetAll.getString("c_promrkfwd");
                    // Only rows whose c_promrkfwd is "N" go on to message sending; other free-flow
                    // rows are skipped.
                    if("N".equals(strPromrkfwd)){
                        sql = "select c_sernum,c_curbnsnum,c_flwnum,c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,c_grpactpla,c_curstafwd,c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim from c_wrkflwcursta where c_flwnum = ? and c_curbnsnum = ? and c_msgsndlbl = 'N' order by c_sernum asc";
                        java.sql.PreparedStatement cs = connectionCommon.prepareStatement(sql);
                        cs.setString(1,"");
                        cs.setString(2,resultsetAll.getString("c_curbnsnum"));
                        java.sql.ResultSet resultset = cs.executeQuery();
                        if(resultset.next()){
                            String str_flwtchgrp = resultsetAll.getString("c_flwtchgrp");
                            // c_flwtchgrp 须为“用户ID|用户消息”格式
                            if (str_flwtchgrp.indexOf("|") == -1){
                                rcmCurBns(tenantID,strCur_curbnsnum,"",resultsetAll.getString("c_nesendtch"));
                                rcmCurBnsSta(tenantID,strCur_curbnsnum,"");
                                rcmCurBnsMsg(tenantID,strCur_curbnsnum,"");
                                //发短消息告知某某流程异常
                                msgSesEJB.msgSnd(
                                        tenantID,
                                        "L",
                                        "S",
                                        "System",
                                        strCur_curbnsnum,
                                        "文档流程发生异常错误" + resultsetAll.getString("c_curbnsnam"),
                                        "",
                                        "",
                                        "",
                                        "外部流程消息");
                                log.writeLog("INFO",strCommonIP,strCommonUser,"WeltaNexBean","bnsFlwReaTimCtr","事务号：" + strCur_curbnsnum + "；流程号：" + strCur_flwnum + "；" + resultsetAll.getString("c_flwtchgrp"));
                                throw new EJBException("事务表中的c_flwtchgrp字段内容有错误“用户ID|用户消息”，这条记录已经被删除");
                            }
                            // A trailing space is appended so that a value ending in "|" still
                            // yields a second token. For example "u01|" becomes "u01| ", giving
                            // "u01" and " ", which trims to an empty message. StringTokenizer
                            // skips empty tokens, so a value such as "|msg" yields only one token;
                            // the second nextToken then throws NoSuchElementException, which the
                            // outer catch absorbs.
                            str_flwtchgrp = str_flwtchgrp + " ";
                            StringTokenizer st = new StringTokenizer(str_flwtchgrp,"|");
                            String strUserTmp = st.nextToken();
                            String strMessageTmp = st.nextToken();
                            //去空格
                            strMessageTmp = strMessageTmp.trim();
                            String strMsg = "";
                            //取得用户名
                            sql = "select * from ts_usr where c_id = ?";
                            java.sql.PreparedStatement csUser = connectionCommon.prepareStatement(sql);
                            csUser.setString(1,strUserTmp);
                            java.sql.ResultSet resultsetUser = csUser.executeQuery();
                            String strUsrResult = "";
                            // When no ts_usr row matches, the raw user id is used in place of the
                            // name, so the message still has a sender.
                            if(resultsetUser.next()){
                                strUsrResult = resultsetUser.getString("c_nam");
                            }else
                            {
                                strUsrResult = strUserTmp;
                            }
                            resultsetUser.close();
                            csUser.close();                                                   
                            //取出文件符中文写入
                            String strSql = "SELECT  c_outnam FROM tbi_docInf where c_innnam='"+resultsetAll.getString("c_innnam").trim().replace("'", "''")+"'";
                            java.util.ArrayList list = dbManipulation.execSQL(strSql,1);
                            // 找到了文件（符）
                            if (list != null && list.size() > 0){
                                // Example: with user name "张三", document name "合同" and message
                                // "待审", the text is 张三的“合同”待审.
                                strMsg = strUsrResult + "的“" + ((java.util.ArrayList)list.get(0)).get(0).toString().trim() + "”" + strMessageTmp;
                            //发短消息
                            sndMsg(tenantID,strUserTmp,strCur_nxtusrnum,strMsg,"",resultsetAll.getString("c_curbnsnum"),resultsetAll.getString("c_innnam"));
                            //写流程短消息日志
                            addWrkflwmsglog(tenantID,strCur_curbnsnum,"","",strCur_usrnum,strUserTmp,strCur_nxtusrnum,"L",strMsg);
                            //修改c_wrkflwcursta短消息发送标记
                            setSendFlagY(tenantID,resultset.getString("c_sernum"));
                            }else{
                                continue;
                            }
                        }
                        resultset.close();
                        cs.close();
                    }else{
                        continue;
                    }
                }else if(strFlag.equals("N")){
                        // c_flwdir selects the handling: "F" is forward, "B" is return and "S" is
                        // synchronous. A null c_flwdir throws here and ends the run.
                        if (resultsetAll.getString("c_flwdir").equals("F")){//向前
                            // When c_promrkfwd is "Y", the flow is an integrated one and is handed
                            // to bnsCtnExc with direction "F" in place of sending step messages.
                            if ("Y".equals(resultsetAll.getString("c_promrkfwd"))){//集成的流程
                                //流程嵌套执行
                                bnsCtnExc(tenantID,strCur_curbnsnum,strCur_flwnum,strCur_flwtchnum,"F");
                                continue;
                            }
                                sql = "  select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ? and c_flwtchnum = ? order by c_sernum asc";
                                java.sql.PreparedStatement cs = connectionCommon.prepareStatement(sql);
                                cs.setString(1,resultsetAll.getString("c_flwnum"));
                                cs.setString(2,resultsetAll.getString("c_flwtchnum"));
                                java.sql.ResultSet resultset = cs.executeQuery();
                                String strMsg = "";
                                //取得用户名
                                sql = "select * from ts_usr where c_id = ?";
                                java.sql.PreparedStatement csUser = connectionCommon.prepareStatement(sql);
                                csUser.setString(1,strCur_usrnum);
                                java.sql.ResultSet resultsetUser = csUser.executeQuery();
                                String strUsrResult = "";
                                if(resultsetUser.next()){
                                    strUsrResult = resultsetUser.getString("c_nam");
                                }else
                                {
                                    strUsrResult = strCur_usrnum;
                                }
                                resultsetUser.close();
                                csUser.close();

                                boolean isHave = false;
                                // Only the first step row by c_sernum supplies the prompt; the
                                // break stops after it. A null c_flwtchmsg contributes an empty
                                // suffix.
                                while(resultset.next()){
                                    isHave = true;
                                    // Example: with user name "张三", business "报销" and step message
                                    // "请审批", the text is 张三的 “报销”请审批.
                                    strMsg = strUsrResult + "的 “" + resultsetAll.getString("c_curbnsnam") + "”"+  (resultset.getString("c_flwtchmsg") == null ? "" : resultset.getString("c_flwtchmsg"));
                                    break;
                                }
                                resultset.close();
                                cs.close();
                                // 找到提示语的情况下
                                if (isHave){
                                        sql = "select c_sernum,c_curbnsnum,c_flwnum,c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,c_grpactpla,c_curstafwd,c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim from c_wrkflwcursta where c_flwnum = ? and c_curbnsnum = ? and c_msgsndlbl = 'N' order by c_sernum asc";
                                        cs = connectionCommon.prepareStatement(sql);
                                        cs.setString(1,resultsetAll.getString("c_flwnum"));
                                        cs.setString(2,resultsetAll.getString("c_curbnsnum"));
                                        resultset = cs.executeQuery();
                                        //发短消息
                                        while(resultset.next()){
                                            if ("N".equals(resultset.getString("c_msgsndlbl"))){
                                                addWrkflwmsglog(tenantID,strCur_curbnsnum,strCur_flwnum,strCur_flwtchnum,resultset.getString("c_curusr"),strCur_usrnum,resultset.getString("c_curusr"),"L",strMsg);
                                                sndMsg(tenantID,strCur_usrnum,resultset.getString("c_curusr"),strMsg,resultsetAll.getString("c_flwnum"),resultsetAll.getString("c_curbnsnum"),resultsetAll.getString("c_innnam"));
                                                setSendFlagY(tenantID,resultset.getString("c_sernum"));
                                            }
                                        }
                                        resultset.close();
                                        cs.close();
                                }else{
                                    //取提示语发生错误
                                    throw new EJBException("取提示语发生错误：流程号：" + resultsetAll.getString("c_flwnum") + "环节号：" + resultsetAll.getString("c_flwtchnum"));
                                }
                        }else if (resultsetAll.getString("c_flwdir").equals("B")){//退回
                            // When c_promrkbck is "Y", returns of an integrated flow are handed to
                            // bnsCtnExc with direction "B".
                            if ("Y".equals(resultsetAll.getString("c_promrkbck"))){//集成的流程
                                //流程嵌套执行
                                bnsCtnExc(tenantID,strCur_curbnsnum,strCur_flwnum,strCur_flwtchnum,"B");
                                continue;
                            }
                                sql = "  select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot from ts_wrkflwtch where c_flwnum = ? and c_flwtchnum = ? order by c_sernum asc";
                                java.sql.PreparedStatement cs = connectionCommon.prepareStatement(sql);
                                cs.setString(1,resultsetAll.getString("c_flwnum"));
                                cs.setString(2,resultsetAll.getString("c_flwtchnum"));
                                java.sql.ResultSet resultset = cs.executeQuery();
                                String strMsg = "";
                                //取得用户名
                                sql = "select * from ts_usr where c_id = ?";
                                java.sql.PreparedStatement csUser = connectionCommon.prepareStatement(sql);
                                csUser.setString(1,strCur_usrnum);
                                java.sql.ResultSet resultsetUser = csUser.executeQuery();
                                String strUsrResult = "";
                                if(resultsetUser.next()){
                                    strUsrResult = resultsetUser.getString("c_nam");
                                }else
                                {
                                    strUsrResult = strCur_usrnum;
                                }
                                resultsetUser.close();
                                csUser.close();

                                boolean isHave = false;
                                while(resultset.next()){
                                    isHave = true;
                                    // The return branch builds the same text as the forward branch
                                    // with "被退回" appended. For example: 张三的 “报销”请审批被退回.
                                    strMsg = strUsrResult + "的 “" + resultsetAll.getString("c_curbnsnam") + "”"+  (resultset.getString("c_flwtchmsg") == null ? "" : resultset.getString("c_flwtchmsg")) + "被退回";
                                    break;
                                }
                                resultset.close();
                                cs.close();
                                // 找到提示语的情况下
                                if (isHave){
                                        sql = "  select c_sernum,c_curbnsnum,c_flwnum,c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,c_grpactpla,c_curstafwd,c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim from c_wrkflwcursta where c_flwnum = ? and c_curbnsnum = ? and c_msgsndlbl = 'N' order by c_sernum asc";
                                        cs = connectionCommon.prepareStatement(sql);
                                        cs.setString(1,resultsetAll.getString("c_flwnum"));
                                        cs.setString(2,resultsetAll.getString("c_curbnsnum"));
                                        resultset = cs.executeQuery();
                                        //发短消息
                                        while(resultset.next()){
                                            if ("N".equals(resultset.getString("c_msgsndlbl"))){
                                                addWrkflwmsglog(tenantID,strCur_curbnsnum,strCur_flwnum,strCur_flwtchnum,resultset.getString("c_curusr"),strCur_usrnum,resultset.getString("c_curusr"),"L",strMsg);
                                                sndMsg(tenantID,strCur_usrnum,resultset.getString("c_curusr"),strMsg,resultsetAll.getString("c_flwnum"),resultsetAll.getString("c_curbnsnum"),resultsetAll.getString("c_innnam"));
                                                setSendFlagY(tenantID,resultset.getString("c_sernum"));
                                            }
                                        }
                                        resultset.close();
                                        cs.close();
                                }else{
                                    //取提示语发生错误
                                    throw new EJBException("取提示语发生错误：流程号：" + resultsetAll.getString("c_flwnum") + "环节号：" + resultsetAll.getString("c_flwtchnum"));
                                }                                
                        }else if (resultsetAll.getString("c_flwdir").equals("S")){//同步
                        }
                    }else{
                        // Any flag other than null, "Y" or "N" is rejected the same way as a null
                        // flag.
                        throw new EJBException("自动流动标记设置有误");
                    }
            }
        }catch(Exception ex){
            System.out.println("error in WeltaNexBean-->bnsFlwReaTimCtr,sql:" + sql);
            return;
        }finally{
            // The connection is released and the usr manipulation disconnected on every path. A
            // failure during release is logged and rethrown as EJBException, the only way an error
            // leaves this method.
            try{
                if (connectionCommon!=null) manager.freeConnection("enter" + tenantID,connectionCommon);
                if (dbManipulation!=null) dbManipulation.disConnect();
            }
            catch(Exception e){
                log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","bnsFlwReaTimCtr",e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
    }

}
