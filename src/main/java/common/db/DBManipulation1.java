/*
 * Holds one tenant connection from construction until disConnect. execUpdate and execSQL each open
 * their own Statement on that connection and close it again.
 */
package common.db;

import common.utils.Utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Runs plain SQL text on one connection of the tenant, held from construction to disConnect().
 */
public class DBManipulation1 {
	static DBConnectionManager manager = DBConnectionManager.getInstance();
	String name = "";
	Connection con = null;

	public DBManipulation1(String name, String tenantID) {
		this.name = name;
		// getConnection returns null on failure, so later calls on this object would then throw
		// NullPointerException.
		con = manager.getConnection(name, tenantID);
	}

	/** 执行更新语句，返回影响的行数 */
	public int execUpdate(String sql) throws SQLException {
		Statement st = con.createStatement();
		try {
			return st.executeUpdate(sql);
		} finally {
			st.close();
		}
	}

	/** 执行查询，每行为一个ArrayList，含前n列的字符串值（null为""） */
	public ArrayList execSQL(String sql, int n) throws SQLException {
		ArrayList list = new ArrayList();
		Statement st = con.createStatement();
		try {
			ResultSet rs = st.executeQuery(sql);
			while (rs.next()) {
				ArrayList row = new ArrayList();
				// Columns are read 1..n. An n above the query's column count makes getString throw
				// SQLException.
				for (int i = 1; i <= n; i++) {
					row.add(Utils.nullToSpace(rs.getString(i)));
				}
				list.add(row);
			}
			rs.close();
		} finally {
			st.close();
		}
		return list;
	}

	/** 断开连接 */
	public void disConnect() {
		// Freeing the connection closes it. Setting con to null makes any later call fail instead
		// of reusing it.
		manager.freeConnection(name, con);
		con = null;
	}
}
