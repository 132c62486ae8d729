/*
 * On DB2, DB2_V9 and DB2_400, widens t_restree.c_perm to CLOB(1000000000); for any other database
 * type it does nothing and reports success. An SQLException is printed and returns false.
 */
package bof.catalogtree.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 扩大Clob字段
 * 
 */
public class UpgradeTask_0_0_3 extends UpgradeTask
{
	/**
	 * 执行此升级程序
	 * 
	 * @param connection
	 *            为升级提供的JDBC Connection
	 * @param dbtype
	 *            当前数据库的类型
	 * @return 是否执行成功
	 */
	@Override
	public boolean doUpgrade(Connection connection, DBType dbtype)
	{
		try {
			if (dbtype == DBType.DB2 || dbtype == DBType.DB2_V9 || dbtype == DBType.DB2_400) {
				changeClobLength(connection, "t_restree", "c_perm");
			}
		}
		catch (SQLException ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Runs one ALTER per column name on a single statement; table and column names are joined into
	 * the SQL text, so they must be valid identifiers.
	 */
	private void changeClobLength(Connection conn, String tableName, String... columns) throws SQLException
	{
		try (Statement stat = conn.createStatement()) {
			for (String column : columns) {
				stat.executeUpdate("alter table " + tableName + " alter column " + column + " set data type CLOB(1000000000)");
			}
		}
	}

	/**
	 * 返回更新该项目的最新版本号,直接执行到此版本
	 */
	public String getNewVersion()
	{
		return "0.0.4";
	}
}
