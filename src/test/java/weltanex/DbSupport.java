/*
 * Test helpers that give every test a known database state and short ways to drive WeltaNexBean.
 * reset empties the listed tables, clears the shared online-user list and points the workflow file
 * root option at a fresh temporary folder, so each test calls it before anything else. exec, rows
 * and one each borrow a "test" connection per call and close it in finally, so no two helper calls
 * share a connection. user, node, flow, start and confirm build users, flow definitions and
 * running items through the bean's own methods, so what they leave behind depends on the bean
 * under test.
 */
package weltanex;

import common.db.DBConnectionManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import staticobject.UserState;

/** Rows the tests write themselves, on the DBA database that db/mariadb.sh starts. */
class DbSupport {
	/**
	 * Only these tables are emptied; ts_opt is left alone so its option rows survive and can be
	 * updated. A table that tests write to but that is missing here keeps its rows into the next
	 * test.
	 */
	static final String[] TABLES = { "ts_wrkflwtch", "ts_wrkflwcurbns", "ts_wrkflwcurbnsarc", "c_wrkflwcursta",
			"c_wrkflwstaarc", "c_wrkflwmsglog", "c_wrkflwmsgarc", "ts_usr", "ts_grp", "ts_usrgrp", "tbi_docInf", "tbi_docFolderFlow",
			"tba_gooclsprm", "ts_modbtwwrkflw", "ts_moddspqry", "ts_mod", "ts_planDefine", "ts_sysreg", "ts_oprprmfld",
			"ts_msg", "ts_oprlog" };

	/** Empties the tables and points WRKFLWFILSYSDFTPTH at a new folder, which it returns. */
	static Path reset() throws Exception {
		for (String t : TABLES)
			exec("delete from " + t);
		// The online-user list is a process-wide singleton shared by every bean and every test, so
		// users added by one test would otherwise still be there in the next.
		UserState.getInstance().getOnlineUsers().clear();
		// Each call makes a new folder, so folder and template files from one test never meet
		// another's; earlier folders are not removed.
		Path base = Files.createTempDirectory("wrkflw");
		// This updates the existing option row and inserts nothing, so the bean writes flow
		// folders and templates under the new folder.
		exec("update ts_opt set c_optval = ? where c_optnam = 'WRKFLWFILSYSDFTPTH'", base.toString());
		return base;
	}

	/**
	 * Each call gives a fresh bean, which lets a test check that a call works without any state
	 * held by an earlier bean.
	 */
	static WeltaNexBean bean() {
		WeltaNexBean bean = new WeltaNexBean();
		bean.setService("DBA", "127.0.0.1", "admin");
		return bean;
	}

	/**
	 * Arguments bind by position through setObject, so the first argument fills the first "?". The
	 * connection is closed in finally even when the statement fails.
	 */
	static void exec(String sql, Object... args) throws Exception {
		Connection con = DBConnectionManager.getInstance().getConnection("test");
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ps.executeUpdate();
		} finally {
			con.close();
		}
	}

	/** Each row as a list of its columns as strings. */
	static List<List<String>> rows(String sql, Object... args) throws Exception {
		// Each value is read with getString, so counts and timestamps come back in the driver's
		// text form, such as "2" for count(*), and SQL NULL becomes a null entry.
		Connection con = DBConnectionManager.getInstance().getConnection("test");
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ResultSet rs = ps.executeQuery();
			List<List<String>> rows = new ArrayList<List<String>>();
			while (rs.next()) {
				List<String> row = new ArrayList<String>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.add(rs.getString(i));
				rows.add(row);
			}
			return rows;
		} finally {
			con.close();
		}
	}

	/**
	 * Returns the first column of the first row. It returns null both for no rows and for a NULL
	 * value, so assertNull cannot tell those two apart.
	 */
	static String one(String sql, Object... args) throws Exception {
		List<List<String>> rows = rows(sql, args);
		return rows.isEmpty() ? null : rows.get(0).get(0);
	}

	static void user(String id, String name, String mobile, String... groups) throws Exception {
		// The insert names no columns, so it relies on ts_usr having exactly id, name and mobile
		// in that order.
		exec("insert into ts_usr values(?,?,?)", id, name, mobile);
		// Each group adds one ts_usrgrp row with the group first and the user second.
		for (String g : groups)
			exec("insert into ts_usrgrp values(?,?)", g, id);
	}

	/** One node of savAllWrkFlwTch's vector: 11 entries. */
	static List<String> node(String tch, String parent, String users, String usractpla, String groups) {
		// Entry order is node number, parent number, an empty entry, node name, prompt, users,
		// usractpla, groups, "A", region and a trailing empty entry. savAllWrkFlwTch reads the
		// vector in steps of these 11.
		return Arrays.asList(tch, parent, "", "节点" + tch, "请审批" + tch, users, usractpla, groups, "A", "区域" + tch, "");
	}

	/** A new top folder holding a flow of the given nodes (main node first); returns its number. */
	static String flow(WeltaNexBean bean, List<String>... nodes) {
		// With parent "root" this makes a new top-level folder; the first one in an empty table is
		// numbered "0001".
		String flwnum = bean.addOneDir("DBA", "", "root", "admin");
		// The nodes are flattened into one raw Vector in argument order, so the main node must be
		// passed first.
		Vector vct = new Vector();
		for (List<String> n : nodes)
			vct.addAll(n);
		bean.savAllWrkFlwTch("DBA", "admin", flwnum, vct);
		return flwnum;
	}

	/** Starts an item on a defined flow the way a caller does; returns its business number. */
	static String start(WeltaNexBean bean, String flwnum, String innnam) throws Exception {
		// The item needs its document row to exist first, with c_fig 'Y' and an empty lock user.
		exec("insert into tbi_docInf(c_innnam,c_outnam,c_fig,c_lckusr) values(?,?,'Y','')", innnam, "文档" + innnam);
		bean.creOneCurBns("DBA", "N", "", "", "合同" + innnam, innnam, "F", flwnum, "drafter", "备注");
		// The business number is read back from the table rather than taken from creOneCurBns.
		return one("select c_curbnsnum from ts_wrkflwcurbns where c_innnam = ?", innnam);
	}

	static void confirm(WeltaNexBean bean, String innnam, String usr, String dir, String reason) {
		// Only the document, user, direction and reason vary; every other argument is passed
		// empty, apart from the "N" flag.
		bean.usrCfmBnsOnTch("DBA", innnam, "", "", usr, "", "", "", "", "", "", "N", dir, reason, "");
	}
}
