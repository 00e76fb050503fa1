package weltanex;
import common.db.DBConnectionManager;
import common.log.Logger;

import enterbean.EntSys;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Vector;

import javax.ejb.EJBException;

public class WeltaNexBean {
    /**
     * One manager instance is shared by all beans, and the logger below is likewise static. The
     * user fields are per-instance, start empty and are used only as log context.
     */
    static DBConnectionManager manager = DBConnectionManager.getInstance();
    // 用户信息
    String strCommonIP = "";
    String strCommonUser = "";

    // 日志
    static Logger log = new Logger();

    /**
     * 判断流程中的该结点是否为控制结点（c_flwtchtyp 为 Y）
     *
     * @param strCurFlwnum 流程ID号
     * @param strCurFlwtchnum 结点号
     */
    private boolean isControlNote(String strOpTenantID, String strCurFlwnum, String strCurFlwtchnum) {
        Connection conTmp = null;
        String strSql = "";
        try {
            if (strOpTenantID == null || strOpTenantID.equals("")) {
                strOpTenantID = "DBA";
            }
            // 实例更换数据库
            conTmp = manager.getConnection("enter", strOpTenantID);
            strSql = "  select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,"
                    + "c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,"
                    + "c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,"
                    + "c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,c_flwnot"
                    + " from ts_wrkflwtch where c_flwnum = ? and c_flwtchnum = ? order by c_sernum asc";
            PreparedStatement cs = conTmp.prepareStatement(strSql);
            cs.setString(1, strCurFlwnum);
            cs.setString(2, strCurFlwtchnum);
            ResultSet resultset = cs.executeQuery();
            // An empty result is treated as an error rather than as false. The throw happens
            // inside the try, so the catch below rewraps it with the date and the ";03;" prefix.
            if (!resultset.next()) {
                throw new EJBException("isControlNote\u51fd\u6570\u91cc\uff0c\u6ca1\u6709\u627e\u5230\u8bb0\u5f55");
            }
            // Only the first row in c_sernum order decides the result. The comparison is
            // case-sensitive, and a NULL column counts as not a control node.
            if ("Y".equals(resultset.getString("c_flwtchtyp"))) {
                resultset.close();
                cs.close();
                return true;
            } else {
                resultset.close();
                cs.close();
                return false;
            }
        } catch (Exception ex) {
            System.out.println("error sql in WeltaNexBean-->isControlNote,sql:" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "isControlNote", ex.getMessage());
            throw new EJBException(new Date() + ";03;\u5185\u90e8\u9519\u8bef;" + ex.getMessage());
        } finally { // 更换数据库结束时连接的清理。
            try {
                if (conTmp != null) {
                    manager.freeConnection("enter" + strOpTenantID, conTmp);
                }
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "isControlNote", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
    }

    /**
     * 按父结点的条件值，取该结点下取值范围符合的第一个分支结点
     *
     * @param strCurFlwnum 流程ID号
     * @param strCurFlwtchnum 结点号
     */
    private String getNoteByValue(String strOpTenantID, String strCurFlwnum, String strCurFlwtchnum) {
        Connection conTmp = null;
        String strSql = "";
        try {
            if (strOpTenantID == null || strOpTenantID.equals("")) {
                strOpTenantID = "DBA";
            }
            // 实例更换数据库
            conTmp = manager.getConnection("enter", strOpTenantID);
            // 取父结点的条件值
            Vector vctTmp = getFatherNoteBySonNote(strOpTenantID, strCurFlwnum, strCurFlwtchnum);
            String inCurValue = "";
            if (vctTmp.size() == 0) {
                throw new EJBException("getNoteByValue\u4e2d\u627e\u4e0d\u5230\u8bb0\u5f55");
            }
            // The lookup of the parent node's value is taken from index 1 of the returned vector,
            // so a vector holding exactly one element passes the size check and still fails here.
            // The value must also be an integer string, because the loop parses it with
            // Integer.parseInt and a non-numeric value ends in the catch below.
            inCurValue = vctTmp.get(1).toString().trim();
            Vector vctReturn = new Vector();
            String str_Return = "";
            strSql = "select c_sernum,c_flwnum,c_flwnam,c_flwtchnum,c_flwtchnam,"
                    + "c_flparwtchnum,c_flwtchmsg,c_flwtchusr,c_usractpla,c_flwtchgrp,"
                    + "c_grpactpla,c_flwtchtyp,c_flwctrvar,c_flwctrvalrgt,c_flwctrvallft,"
                    + "c_flwoprflddes,c_filcon,c_reldir,c_flwcreday,c_flwcreman,"
                    + "c_flwnot from ts_wrkflwtch where c_flwnum = ? and c_flparwtchnum = ? "
                    + "order by c_sernum asc";
            PreparedStatement cs = conTmp.prepareStatement(strSql);
            cs.setString(1, strCurFlwnum);
            cs.setString(2, strCurFlwtchnum);
            ResultSet resultset = cs.executeQuery();
            while (resultset.next()) {
                int intMax;
                int intMin;
                // A NULL range column is read by getInt as 0, so a branch with both bounds NULL
                // covers no value.
                intMax = resultset.getInt("c_flwctrvalrgt");
                intMin = resultset.getInt("c_flwctrvallft");
                // A branch matches when its range is half-open: lower bound included, upper bound
                // excluded. With a left value of 10 and a right value of 20, the value 10 matches
                // and 20 does not. Rows are scanned in c_sernum order and only the first match is
                // taken, so overlapping ranges resolve to the lowest serial number.
                if (Integer.parseInt(inCurValue) >= intMin && Integer.parseInt(inCurValue) < intMax) {
                    vctReturn.add(resultset.getString("c_flwtchnum"));
                    str_Return = resultset.getString("c_flwtchnum");
                    // 只取第一个符合的分支
                    break;
                }
            }
            // If no branch range contains the value, this throws inside the try block, so it is
            // rewrapped by the catch with the date and the ";03;" code prefix.
            if (vctReturn.size() == 0) {
                throw new EJBException("getNoteByValue\u51fd\u6570\u91cc\uff0c\u6ca1\u6709\u627e\u5230\u5206\u652f\u8bb0\u5f55");
            }
            resultset.close();
            cs.close();
            return str_Return;
        } catch (Exception ex) {
            System.out.println("error sql in WeltaNexBean-->getNoteByValue,sql:" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getNoteByValue", ex.getMessage());
            throw new EJBException(new Date() + ";03;\u5185\u90e8\u9519\u8bef;" + ex.getMessage());
        } finally { // 更换数据库结束时连接的清理。
            try {
                if (conTmp != null) {
                    manager.freeConnection("enter" + strOpTenantID, conTmp);
                }
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getNoteByValue", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
    }

    /**
     * 判断该流程定义是否正在流转中(在当前流程种子表或流程种子表中有使用)
     *
     * @param strOpTenantID 租户ID，为空时使用DBA
     * @param strCurFlwnum 流程ID
     * @return [类型][取值 0：没有被使用；2：在当前流程种子表中有使用；1：在流程种子表中有使用]
     */
    public String isUseInCurbns(String strOpTenantID, String strCurFlwnum) {
        // The result starts as "0" and is overwritten only when a query finds a row.
        String str_Return = "0";
        Connection conTmp = null;
        String strSql = "";
        try {
            if (strOpTenantID == null || strOpTenantID.equals("")) {
                strOpTenantID = "DBA";
            }
            // 实例更换数据库
            conTmp = manager.getConnection("enter", strOpTenantID);
            strSql = "  select c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,"
                    + "c_promrkfwd,c_promrkbck,c_flwtchnum,c_flparwtchnum,"
                    + "c_maibnsnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_synmrk,"
                    + "c_nesendmrk,c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,"
                    + "c_usractpla,c_flwtchgrp,c_grpactpla,c_innnam,c_creman,c_creday,c_not "
                    + "from ts_wrkflwcurbnsarc where c_flwnum = ?";
            PreparedStatement cs = conTmp.prepareStatement(strSql);
            cs.setString(1, strCurFlwnum);
            ResultSet resultset = cs.executeQuery();
            // Only whether a row exists matters here, so the selected columns are never read.
            if (resultset.next()) {
                str_Return = "1";
            }
            resultset.close();
            cs.close();
            // The second query runs after the first one, so a flow found in both tables reports
            // "2". A flow found only in the archive table keeps "1", and a flow found in neither
            // keeps "0".
            strSql = "  select c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,"
                    + "c_promrkfwd,c_promrkbck,c_flwtchnum,c_flparwtchnum,"
                    + "c_maibnsnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_synmrk,"
                    + "c_nesendmrk,c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,"
                    + "c_usractpla,c_flwtchgrp,c_grpactpla,c_innnam,c_creman,c_creday,c_not "
                    + "from ts_wrkflwcurbns where c_flwnum = ?";
            // The first statement has already been closed above, so reusing the variable for the
            // second query does not leave it open. If an exception occurs, only the connection is
            // released in finally, not the statement or result set.
            cs = conTmp.prepareStatement(strSql);
            cs.setString(1, strCurFlwnum);
            resultset = cs.executeQuery();
            if (resultset.next()) {
                str_Return = "2";
            }
            resultset.close();
            cs.close();
            return str_Return;
        } catch (Exception ex) {
            System.out.println("error sql in WeltaNexBean-->isUseInCurbns,sql:" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "isUseInCurbns", ex.getMessage());
            throw new EJBException(new Date() + ";03;\u5185\u90e8\u9519\u8bef;" + ex.getMessage());
        } finally { // 更换数据库结束时连接的清理。
            try {
                if (conTmp != null) {
                    manager.freeConnection("enter" + strOpTenantID, conTmp);
                }
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "isUseInCurbns", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
    }

    /**
     * 查询该用户的所有现存流程种子表
     *
     * @param strOpTenantID dba
     * @param strUser 用户
     * @return 每条记录依次为流水号、名称、内部名称、创建日期、流程号
     */
    public Vector getAllBnsByUser(String strOpTenantID, String strUser) {
        Connection con = null;
        Vector vctReturn = new Vector();
        String strSql = "";
        // The empty tenant ID is replaced with "DBA" only when the system is offline. When online,
        // a null or empty tenant ID is passed to getConnection unchanged.
        if (EntSys.getSysOnline() == false) {
            if (strOpTenantID == null || strOpTenantID.equals("")) {
                strOpTenantID = "DBA";
            }
        }
        try {
            con = manager.getConnection("enter", strOpTenantID);
            strSql = "SELECT * FROM ts_wrkflwcurbns  where  c_creman=? and c_freflwlbl='N' order by c_creday desc";
            PreparedStatement pstmt = con.prepareStatement(strSql);
            pstmt.setString(1, strUser);
            ResultSet rs = pstmt.executeQuery();
            // Each row appends 5 consecutive entries: serial number, name, internal name, creation
            // date and flow number. Callers step in strides of 5. Only rows with c_freflwlbl equal
            // to 'N' are listed, newest first.
            while (rs.next()) {
                vctReturn.add(rs.getString("c_curbnsnum"));
                vctReturn.add(rs.getString("c_curbnsnam"));
                vctReturn.add(rs.getString("c_innnam"));
                vctReturn.add(rs.getString("c_creday"));
                vctReturn.add(rs.getString("c_flwnum"));
            }
            rs.close();
            pstmt.close();
            return vctReturn;
        } catch (Exception ex) {
            System.out.println("error sql in WeltaNexBean-->getAllBnsByUser,sql:" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getAllBnsByUser", ex.getMessage());
            throw new EJBException(new Date() + ";03;\u5185\u90e8\u9519\u8bef;" + ex.getMessage());
        } finally { // 更换数据库结束时连接的清理。
            try {
                if (con != null) {
                    manager.freeConnection("enter" + strOpTenantID, con);
                }
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getAllBnsByUser", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
    }

    /**
     * 查询该用户的所有已归档流程种子表
     *
     * @param strOpTenantID dba
     * @param strUser 用户
     * @return 每条记录依次为流水号、名称、内部名称、创建日期
     */
    public Vector getAllBnsArcByUser(String strOpTenantID, String strUser) {
        Connection conTmp = null;
        Vector vctReturn = new Vector();
        String strSql = "";
        if (EntSys.getSysOnline() == false) {
            if (strOpTenantID == null || strOpTenantID.equals("")) {
                strOpTenantID = "DBA";
            }
        }
        try {
            conTmp = manager.getConnection("enter", strOpTenantID);
            strSql = "SELECT * FROM ts_wrkflwcurbnsarc where c_creman=? order by c_creday desc";
            PreparedStatement pstmt = conTmp.prepareStatement(strSql);
            pstmt.setString(1, strUser);
            ResultSet rs = pstmt.executeQuery();
            // Each row appends 4 entries, one fewer than getAllBnsByUser, so the two result
            // vectors cannot be read with the same stride.
            while (rs.next()) {
                vctReturn.add(rs.getString("c_curbnsnum"));
                vctReturn.add(rs.getString("c_curbnsnam"));
                vctReturn.add(rs.getString("c_innnam"));
                vctReturn.add(rs.getString("c_creday"));
            }
            rs.close();
            pstmt.close();
            return vctReturn;
        } catch (Exception ex) {
            System.out.println("error sql in WeltaNexBean-->getAllBnsArcByUser,sql:" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getAllBnsArcByUser", ex.getMessage());
            throw new EJBException(new Date() + ";03;\u5185\u90e8\u9519\u8bef;" + ex.getMessage());
        } finally { // 更换数据库结束时连接的清理。
            try {
                if (conTmp != null) {
                    manager.freeConnection("enter" + strOpTenantID, conTmp);
                }
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getAllBnsArcByUser", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
    }

    /**
     * 查询该种子表所有的流转历史记录
     *
     * @param strOpTenantID dba
     * @param strBnsnum 种子流水号
     * @return 每条记录依次为 c_wrkflwcursta 中所查询的14个字段
     */
    public Vector getAllBnsStaByBnsnum(String strOpTenantID, String strBnsnum) {
        Vector vctReturn = new Vector();
        Connection conTmp = null;
        String strSql = "";
        try {
            if (strOpTenantID == null || strOpTenantID.equals("")) {
                strOpTenantID = "DBA";
            }
            // 实例更换数据库
            conTmp = manager.getConnection("enter", strOpTenantID);
            strSql = "  select c_sernum,c_curbnsnum,c_flwnum,c_flwtchnum,c_curusr,"
                    + "c_usrorgrp,c_usractpla,c_grpactpla,c_curstafwd,c_curstabck,"
                    + "c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim from c_wrkflwcursta "
                    + "where c_curbnsnum= ? order by c_subtim";
            PreparedStatement cs = conTmp.prepareStatement(strSql);
            // This query binds the serial number as an int, so strBnsnum must be numeric. A null
            // or non-numeric value throws NumberFormatException, which the catch rewraps. The
            // archive variant binds it as a string instead.
            cs.setInt(1, Integer.parseInt(strBnsnum));
            ResultSet resultset = cs.executeQuery();
            // Each row appends 14 consecutive entries in the order of the select list. Callers
            // must step through the vector in strides of 14, so adding or removing a field changes
            // every offset.
            while (resultset.next()) {
                vctReturn.add(resultset.getString("c_sernum"));
                // The value is read with getInt and converted back to a string, so a NULL
                // c_curbnsnum becomes "0" here. The archive method returns it as read.
                vctReturn.add(String.valueOf(resultset.getInt("c_curbnsnum")));
                vctReturn.add(resultset.getString("c_flwnum"));
                vctReturn.add(resultset.getString("c_flwtchnum"));
                vctReturn.add(resultset.getString("c_curusr"));
                vctReturn.add(resultset.getString("c_usrorgrp"));
                vctReturn.add(resultset.getString("c_usractpla"));
                vctReturn.add(resultset.getString("c_grpactpla"));
                vctReturn.add(resultset.getString("c_curstafwd"));
                vctReturn.add(resultset.getString("c_curstabck"));
                vctReturn.add(resultset.getString("c_msgsndlbl"));
                vctReturn.add(resultset.getString("c_bnsBakRsn"));
                vctReturn.add(resultset.getString("c_protra"));
                vctReturn.add(resultset.getString("c_subtim"));
            }
            resultset.close();
            cs.close();
            return vctReturn;
        } catch (Exception ex) {
            System.out.println("error sql in WeltaNexBean-->getAllBnsStaByBnsnum,sql:" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getAllBnsStaByBnsnum", ex.getMessage());
            throw new EJBException(new Date() + ";03;\u5185\u90e8\u9519\u8bef;" + ex.getMessage());
        } finally { // 更换数据库结束时连接的清理。
            try {
                if (conTmp != null) {
                    manager.freeConnection("enter" + strOpTenantID, conTmp);
                }
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getAllBnsStaByBnsnum", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
    }

    /**
     * 查询该种子表所有已归档的流转历史记录
     *
     * @param strOpTenantID dba
     * @param strBnsnum 种子流水号
     * @return 每条记录依次为 c_wrkflwstaarc 中所查询的14个字段
     */
    public Vector getAllBnsStaArcByBnsnum(String strOpTenantID, String strBnsnum) {
        Vector vctReturn = new Vector();
        Connection conTmp = null;
        String strSql = "";
        try {
            if (strOpTenantID == null || strOpTenantID.equals("")) {
                strOpTenantID = "DBA";
            }
            conTmp = manager.getConnection("enter", strOpTenantID);
            strSql = "  select c_sernum,c_curbnsnum,c_flwnum,c_flwtchnum,c_curusr,"
                    + "c_usrorgrp,c_usractpla,c_grpactpla,c_curstafwd,c_curstabck,"
                    + "c_msgsndlbl,c_bnsBakRsn,c_protra,c_subtim from c_wrkflwstaarc "
                    + "where c_curbnsnum= ? order by c_subtim";
            PreparedStatement cs = conTmp.prepareStatement(strSql);
            cs.setString(1, strBnsnum);
            ResultSet resultset = cs.executeQuery();
            while (resultset.next()) {
                vctReturn.add(resultset.getString("c_sernum"));
                vctReturn.add(resultset.getString("c_curbnsnum"));
                vctReturn.add(resultset.getString("c_flwnum"));
                vctReturn.add(resultset.getString("c_flwtchnum"));
                vctReturn.add(resultset.getString("c_curusr"));
                vctReturn.add(resultset.getString("c_usrorgrp"));
                vctReturn.add(resultset.getString("c_usractpla"));
                vctReturn.add(resultset.getString("c_grpactpla"));
                vctReturn.add(resultset.getString("c_curstafwd"));
                vctReturn.add(resultset.getString("c_curstabck"));
                vctReturn.add(resultset.getString("c_msgsndlbl"));
                vctReturn.add(resultset.getString("c_bnsBakRsn"));
                vctReturn.add(resultset.getString("c_protra"));
                vctReturn.add(resultset.getString("c_subtim"));
            }
            resultset.close();
            cs.close();
            return vctReturn;
        } catch (Exception ex) {
            System.out.println("error sql in WeltaNexBean-->getAllBnsStaArcByBnsnum,sql:" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getAllBnsStaArcByBnsnum", ex.getMessage());
            throw new EJBException(new Date() + ";03;\u5185\u90e8\u9519\u8bef;" + ex.getMessage());
        } finally { // 更换数据库结束时连接的清理。
            try {
                if (conTmp != null) {
                    manager.freeConnection("enter" + strOpTenantID, conTmp);
                }
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "WeltaNexBean", "getAllBnsStaArcByBnsnum", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
    }

}
