package weltanex;
import common.db.DBConnectionManager;
import common.db.DBManipulation1;
import common.log.Logger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import javax.ejb.EJBException;

public class WeltaNexBean
{
    /**
     * One manager instance is shared by every bean, and each method below takes its connection
     * from it and hands it back in its finally block.
     */
    static DBConnectionManager manager = DBConnectionManager.getInstance();
    String strCommonIP = "";//本机IP
    String strCommonUser = "";//登录用户
    String strDbname = "";
    static Logger log = new Logger();

    //根据传入的流程编号取最大得流程环节编号
    private String getMaxFlwtchnum(String tenantID, String inFlwnum)
    {
        Connection     connectionCommon = null;
	    String sql = "";
        try
        {
            // An empty or null tenant falls back to "DBA". The reassigned value is also used when
            // the connection is released in finally, so both calls see the same tenant.
            if(tenantID == null || tenantID.equals(""))
            {
                tenantID = "DBA";
            }
            String strReturn = "";
            connectionCommon = manager.getConnection("enter", tenantID); //DB connection
            sql = "select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg," +
                        "c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt," +
                        "c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot " +
                        "from ts_wrkflwtch where c_flwnum = ? order by c_sernum asc";

            PreparedStatement cs = connectionCommon.prepareStatement(sql);
            cs.setString(1,inFlwnum);
            ResultSet resultset = cs.executeQuery();
            // The rows are sorted by c_sernum ascending and each row overwrites strReturn, so the
            // value left after the loop comes from the last, largest row. Changing the ORDER BY
            // changes what this method returns.
            while(resultset.next())
            {
                strReturn = resultset.getString("c_flwtchnum");
                //当遍历完所有记录得时候，会自动将最大环节编号（也就是最后一个环节编号）返回
            }
            resultset.close();
            cs.close();
            return strReturn;
        }//end of try
        catch(Exception ex)
        {
            System.out.println("error WeltaNexBean-->getMaxFlwtchnum,sql:"+sql);
            log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","getMaxFlwtchnum",ex.getMessage());
            // The message is built as date;03;text;cause, so the caller can split it on
            // semicolons.
            throw new EJBException(new Date()+";03;内部错误;"+ex.getMessage());
        }//end of catch
        finally
        {
            try
            {
                if(connectionCommon!=null)
                {
                    manager.freeConnection("enter"+tenantID, connectionCommon);
                }
            }//end of try
            catch(Exception e)
            {
                log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","getMaxFlwtchnum",e.getMessage());
                throw new EJBException(e.getMessage());
            }//end of catch
        }//end of finally
    }//end of getMaxFlwtchnum

    //根据传入的流程编号取最小得流程环节编号
    private String getMinFlwtchnum(String tenantID, String inFlwnum)
    {
        Connection     connectionCommon = null;
	    String sql = "";
        try
        {
            if(tenantID == null || tenantID.equals(""))
            {
                tenantID = "DBA";
            }
            String strReturn = "";
            connectionCommon = manager.getConnection("enter", tenantID); //DB connection
            sql = "select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,c_flparwtchnum,c_flwtchmsg," +
                        "c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt," +
                        "c_flwctrvallft,c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot " +
                        "from ts_wrkflwtch where c_flwnum = ? order by c_sernum asc";

            PreparedStatement cs = connectionCommon.prepareStatement(sql);
            cs.setString(1,inFlwnum);
            ResultSet resultset = cs.executeQuery();
            if(resultset.next())
            {
                strReturn = resultset.getString("c_flwtchnum");
                //要得到最小环节编号，直接获取第一条记录就可以
            }
            resultset.close();
            cs.close();
            return strReturn;
        }//end of try
        catch(Exception ex)
        {
            // The log and console entries here carry the name getMaxFlwtchnum, so failures from
            // both lookups look the same in the log.
            System.out.println("error WeltaNexBean-->getMaxFlwtchnum,sql:"+sql);
            log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","getMaxFlwtchnum",ex.getMessage());
            throw new EJBException(new Date()+";03;内部错误;"+ex.getMessage());
        }//end of catch
        finally
        {
            try
            {
                if(connectionCommon!=null)
                {
                    manager.freeConnection("enter"+tenantID, connectionCommon);
                }
            }//end of try
            catch(Exception e)
            {
                log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","getMaxFlwtchnum",e.getMessage());
                throw new EJBException(e.getMessage());
            }//end of catch
        }//end of finally
    }//end of getMinFlwtchnum

    //恢复当前业务关联文档的状态，调用存储过程sp_rcm，必要时进行流程回排
    private void rcmCurBns(String tenantID,String c_curbnsnum,String c_flwnum,String nesendtch)
    {
        Connection     connectionCommon = null;
        DBManipulation1 dbManipulation = null;
   	    String sql = "";
        try
        {
            if(tenantID == null || tenantID.equals(""))
            {
                tenantID = "DBA";
            }
            // Document updates go through a separate DBManipulation1 on "usr", while the rest of
            // the work uses the shared "enter" connection. Both are released in finally.
            dbManipulation = new DBManipulation1("usr",tenantID);
            connectionCommon = manager.getConnection("enter", tenantID); //DB connection
            PreparedStatement cs3 = null;
            ResultSet rs = null;

            sql = "select c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,c_promrkfwd,c_promrkbck,c_flwtchnum," +
                    "c_flparwtchnum,c_maibnsnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_synmrk,c_nesendmrk," +
                    "c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla," +
                    "c_innnam,c_creman,c_creday,c_not "+
                    "from ts_wrkflwcurbns where c_curbnsnum = ? and c_flwnum = ?";

            cs3 = connectionCommon.prepareStatement(sql);
            cs3.setString(1,c_curbnsnum);
            cs3.setString(2,c_flwnum);
            rs = cs3.executeQuery();
            if(rs.next())
            {
                // If c_innnam is null, toString() throws. That exception is logged and swallowed,
                // and neither sp_rcm nor the replay runs.
                String innnam = rs.getString("c_innnam").toString().trim();
                //修改文档状态，文档与流程脱离关系
                String sqlStr = "update tbi_docInf set c_fig='N' where c_innnam='"+innnam.replace("'", "''")+"'";
                dbManipulation.execUpdate(sqlStr);
            }
            rs.close();
            cs3.close();

            CallableStatement cs2 = null;
            //根据数据库类型调用存储过程sp_rcm
            if("ASE".equals(strDbname))
            {
                // A null c_curbnsnum is concatenated as the text null inside the quotes. It is not
                // a SQL NULL.
                cs2 = connectionCommon.prepareCall("execute dbo.sp_rcm '"+(c_curbnsnum == null ? null : c_curbnsnum.replace("'", "''"))+"'");
            }
            else if ("ASA".equals(strDbname))
            {
                cs2 = connectionCommon.prepareCall("{call DBA.sp_rcm(?)}");
                cs2.setString(1,c_curbnsnum);
            }
            else if(!"".equals(tenantID) && tenantID.equals("DBA"))
            {
                cs2 = connectionCommon.prepareCall("execute dbo.sp_rcm '"+(c_curbnsnum == null ? null : c_curbnsnum.replace("'", "''"))+"'");
            }
            else
            {
                cs2 = connectionCommon.prepareCall("{call DBA.sp_rcm(?)}");
                cs2.setString(1,c_curbnsnum);
            }
            cs2.executeUpdate();
            cs2.close();
            // nesendtch is a ";"-separated list, and fields 0 to 6 are passed to excModBtwWrkFlw
            // with the mode 1. With fewer than seven fields, the array index throws. That is
            // logged like any other error, after sp_rcm has already run.
            if(nesendtch != null && !nesendtch.trim().equals(""))
            {
                String[] arrayNesentch = nesendtch.split(";");
                excModBtwWrkFlw(tenantID,arrayNesentch[0].trim(),arrayNesentch[1].trim(),arrayNesentch[2].trim(),arrayNesentch[3].trim(),arrayNesentch[4].trim(),arrayNesentch[5].trim(),arrayNesentch[6].trim(),1);//流程回排
            }
        }//end of try
        catch(Exception ex)
        {
            System.out.println("error in WeltaNexBean-->rcmCurBns,sql:"+sql);
            log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","rcmCurBns",ex.getMessage());
        }//end of catch
        finally
        {
            try
            {
                if(connectionCommon!=null)
                {
                    manager.freeConnection("enter"+tenantID, connectionCommon);
                }
                if (dbManipulation != null)
                {
                    dbManipulation.disConnect();//断开dbManipulation连接
                }
            }//end of try
            catch(Exception e)
            {
                log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","rcmCurBns",e.getMessage());
                throw new EJBException(e.getMessage());
            }//end of catch
        }//end of finally
    }//end of rcmCurBns

    //将c_wrkflwcursta中记录移入c_wrkflwstaarc中
    private void rcmCurBnsSta(String tenantID,String c_curbnsnum,String c_flwnum)
    {
        Connection     connectionCommon = null;
        String sql = "";
        try
        {
            if(tenantID == null || tenantID.equals(""))
            {
                tenantID = "DBA";
            }
            connectionCommon = manager.getConnection("enter", tenantID); //DB connection

            sql = "select c_sernum,c_curbnsnum,c_flwnum,c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,"+
                "c_grpactpla,c_curstafwd,c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim " +
                "from c_wrkflwcursta where c_curbnsnum = ? and c_flwnum = ? ";

            PreparedStatement cs = connectionCommon.prepareStatement(sql);
            cs.setString(1,c_curbnsnum);
            cs.setString(2,c_flwnum);

            ResultSet rs = cs.executeQuery();
            while(rs.next())
            {
                //取c_wrkflwstaarc中最大流水号，加1生成新的流水号
                sql = "select max(c_sernum) as c_sernum from c_wrkflwstaarc";

                Statement csIn1 = connectionCommon.createStatement();
                ResultSet rs1 = csIn1.executeQuery(sql);
                long lng_sernum = 0;
                while(rs1.next())
                {
                    // An empty archive table gives MAX = null. That is treated as 0, so the first
                    // archived serial is "00000001".
                    if(rs1.getString("c_sernum") == null)
                    {
                        lng_sernum = 0;
                    }
                    else
                    {
                        // c_sernum is parsed as an int. Any value that is not numeric or does not
                        // fit in an int throws, and the whole archive step is aborted with an
                        // EJBException.
                        lng_sernum = Integer.parseInt(rs1.getString("c_sernum").trim());
                    }
                }
                rs1.close();
                csIn1.close();
                String str_sernum = "";
                // The next number is padded to eight digits. For example, a max of "00000041"
                // gives 42 and then "00000042". A value of 100000000 or more matches no branch,
                // and str_sernum stays "".
                lng_sernum = lng_sernum + 1;
                if (lng_sernum < 10)
                {
                    str_sernum = "0000000" + lng_sernum + "";
                }
                else if (lng_sernum < 100)
                {
                    str_sernum = "000000" + lng_sernum + "";
                }
                else if (lng_sernum < 1000)
                {
                    str_sernum = "00000" + lng_sernum + "";
                }
                else if (lng_sernum < 10000)
                {
                    str_sernum = "0000" + lng_sernum + "";
                }
                else if (lng_sernum < 100000)
                {
                    str_sernum = "000" + lng_sernum + "";
                }
                else if (lng_sernum < 1000000)
                {
                    str_sernum = "00" + lng_sernum + "";
                }
                else if (lng_sernum < 10000000)
                {
                    str_sernum = "0" + lng_sernum + "";
                }
                else if (lng_sernum < 100000000)
                {
                    str_sernum = lng_sernum + "";
                }
                sql = "insert into c_wrkflwstaarc" +
                        "(c_sernum,c_curbnsnum,c_flwnum,c_flwtchnum,c_curusr,c_usrorgrp,c_usractpla,"+
                        "c_grpactpla,c_curstafwd,c_curstabck,c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim)" +
                        " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                PreparedStatement csIn = connectionCommon.prepareStatement(sql);
                csIn.setString(1, str_sernum);
                // Columns 2 to 14 are copied by position in the SELECT order above. Column 1, the
                // old c_sernum, is replaced by the new serial, so both column lists must keep the
                // same order.
                csIn.setString(2, rs.getString(2));
                csIn.setString(3, rs.getString(3));
                csIn.setString(4, rs.getString(4));
                csIn.setString(5, rs.getString(5));
                csIn.setString(6, rs.getString(6));
                csIn.setString(7, rs.getString(7));
                csIn.setString(8, rs.getString(8));
                csIn.setString(9, rs.getString(9));
                csIn.setString(10, rs.getString(10));
                csIn.setString(11, rs.getString(11));
                csIn.setString(12, rs.getString(12));
                csIn.setString(13, rs.getString(13));
                // c_subtim is copied as a Timestamp so the time of day is kept and not just the
                // date.
                csIn.setTimestamp(14, rs.getTimestamp(14));
                csIn.executeUpdate();
                csIn.close();
            }//end of while
            rs.close();
            cs.close();

            sql = "delete from c_wrkflwcursta where c_curbnsnum = ? and c_flwnum = ?";
            cs = connectionCommon.prepareStatement(sql);
            cs.setString(1, c_curbnsnum);
            cs.setString(2, c_flwnum);
            cs.executeUpdate();
            cs.close();
        }//end of try
        catch(Exception ex)
        {
            System.out.println("error sql:"+sql);
            // This logs the failing SQL text instead of the exception message. The message is
            // still in the EJBException thrown below.
            log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","rcmCurBnsSta",sql);
            throw new EJBException(new Date()+";03;内部错误;"+ex.getMessage());
        }//end of catch
        finally
        {
            try
            {
                if(connectionCommon!=null)
                {
                    manager.freeConnection("enter"+tenantID, connectionCommon);
                }
            }//end of try
            catch(Exception e)
            {
                throw new EJBException(e.getMessage());
            }//end of catch
        }//end of finally
    }//end of rcmCurBnsSta

    //将c_wrkflwmsglog中当前业务的消息记录以新编号重新写入，随后删除该业务的消息记录
    private void rcmCurBnsMsg(String tenantID,String c_curbnsnum,String c_flwnum)
    {
        Connection     connectionCommon = null;
        String sql = "";
        try
        {
            if(tenantID == null || tenantID.equals(""))
            {
                tenantID = "DBA";
            }
            connectionCommon = manager.getConnection("enter", tenantID); //DB connection
            sql = "select c_msgnum,c_curbnsnum,c_wrkflwnum,c_flwtchnum,c_curusr,c_msgsnd,c_msgrec,c_msgsrt,c_msgcnt,c_msgsndday " +
                    "from c_wrkflwmsglog " +
                    "where c_curbnsnum = ? and c_wrkflwnum = ?";
            PreparedStatement cs = connectionCommon.prepareStatement(sql);
            cs.setString(1,c_curbnsnum);
            cs.setString(2,c_flwnum);

            ResultSet rs = cs.executeQuery();
            while(rs.next())
            {
                //取c_wrkflwmsglog中最大消息编号，加1生成新的编号
                sql = "select max(c_msgnum) as c_msgnum from c_wrkflwmsglog";

                Statement csIn1 = connectionCommon.createStatement();
                ResultSet rs1 = csIn1.executeQuery(sql);
                long lng_msgnum = 0;
                while(rs1.next())
                {
                    // An empty table yields null, which starts the numbering at "00000001".
                    if(rs1.getString("c_msgnum") == null)
                    {
                        lng_msgnum = 0;
                    }
                    else
                    {
                        lng_msgnum = Integer.parseInt(rs1.getString("c_msgnum").trim());
                    }
                }
                rs1.close();
                csIn1.close();
                String str_msgnum = "";
                // This is the same eight-digit padding as the serial number. For example, 9
                // becomes "00000009" and 12345 becomes "00012345". Values of 100000000 or more
                // leave str_msgnum as "".
                lng_msgnum = lng_msgnum + 1;
                if (lng_msgnum < 10)
                {
                    str_msgnum = "0000000" + lng_msgnum + "";
                }
                else if (lng_msgnum < 100)
                {
                    str_msgnum = "000000" + lng_msgnum + "";
                }
                else if (lng_msgnum < 1000)
                {
                    str_msgnum = "00000" + lng_msgnum + "";
                }
                else if (lng_msgnum < 10000)
                {
                    str_msgnum = "0000" + lng_msgnum + "";
                }
                else if (lng_msgnum < 100000)
                {
                    str_msgnum = "000" + lng_msgnum + "";
                }
                else if (lng_msgnum < 1000000)
                {
                    str_msgnum = "00" + lng_msgnum + "";
                }
                else if (lng_msgnum < 10000000)
                {
                    str_msgnum = "0" + lng_msgnum + "";
                }
                else if (lng_msgnum < 100000000)
                {
                    str_msgnum = lng_msgnum + "";
                }

                sql = "insert into c_wrkflwmsglog" +
                        "(c_msgnum,c_curbnsnum,c_wrkflwnum,c_flwtchnum,c_curusr,c_msgsnd,c_msgrec,c_msgsrt,c_msgcnt,c_msgsndday) values(?,?,?,?,?,?,?,?,?,?)";
                PreparedStatement csIn = connectionCommon.prepareStatement(sql);
                csIn.setString(1, str_msgnum);
                csIn.setString(2, rs.getString(2));//c_curbnsnum
                csIn.setString(3, rs.getString(3));//c_wrkflwnum
                csIn.setString(4, rs.getString(4));//c_flwtchnum
                csIn.setString(5, rs.getString(5));//c_curusr
                csIn.setString(6, rs.getString(6));//c_msgsnd
                // Fields 7 to 9 are c_msgrec, c_msgsrt and c_msgcnt in SELECT order. Field 10,
                // c_msgsndday, is copied as a Timestamp.
                csIn.setString(7, rs.getString(7));
                csIn.setString(8, rs.getString(8));
                csIn.setString(9, rs.getString(9));
                csIn.setTimestamp(10, rs.getTimestamp(10));
                csIn.executeUpdate();
                csIn.close();
            }//end of while
            rs.close();
            cs.close();

            // The delete uses the same business and flow filter as the SELECT above.
            sql = "delete from c_wrkflwmsglog where c_curbnsnum = ? and c_wrkflwnum = ?";
            cs = connectionCommon.prepareStatement(sql);
            cs.setString(1, c_curbnsnum);
            cs.setString(2, c_flwnum);
            cs.executeUpdate();
            cs.close();
        }//end of try
        catch(Exception ex)
        {
            System.out.println("error sql:"+sql);
            // The log entries in this method are tagged rcmCurBnsSta.
            log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","rcmCurBnsSta",ex.getMessage());
            throw new EJBException(new Date()+";03;内部错误;"+ex.getMessage());
        }//end of catch
        finally
        {
            try
            {
                if(connectionCommon!=null)
                {
                    manager.freeConnection("enter"+tenantID, connectionCommon);
                }
            }//end of try
            catch(Exception e)
            {
                log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","rcmCurBnsSta",e.getMessage());
                throw new EJBException(e.getMessage());
            }//end of catch
        }//end of finally
    }//end of rcmCurBnsMsg

    //根据传入的流水号，将c_wrkflwcursta中对应记录的c_msgsndlbl设置为Y
    private void setSendFlagY(String tenantID,String c_sernum)
    {
        Connection     connectionCommon = null;
        String sql = "";
        try
        {
            if(tenantID == null || tenantID.equals(""))
            {
                tenantID = "DBA";
            }
            connectionCommon = manager.getConnection("enter", tenantID); //DB connection
            sql = "update c_wrkflwcursta set c_msgsndlbl = 'Y' where c_sernum = ?";
            PreparedStatement cs = connectionCommon.prepareStatement(sql);
            cs.setString(1, c_sernum);//流水号
            cs.executeUpdate();
            cs.close();
        }//end of try
        catch(Exception ex)
        {
            System.out.println("error in WeltaNexBean-->setSendFlagY,sql:"+sql);
            log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","setSendFlagY",ex.getMessage());
            throw new EJBException(new Date()+";03;内部错误;"+ex.getMessage());
        }//end of catch
        finally
        {
            try
            {
                if(connectionCommon!=null)
                {
                    manager.freeConnection("enter"+tenantID, connectionCommon);
                }
            }//end of try
            catch(Exception e)
            {
                log.writeLog("ERROR",strCommonIP,strCommonUser,"WeltaNexBean","setSendFlagY",e.getMessage());
                throw new EJBException(e.getMessage());
            }//end of catch
        }//end of finally
    }//end of setSendFlagY

}
