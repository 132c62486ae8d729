/*
 * Deletes t_restree rows whose id or name contains CurrentUserGroupName anywhere. An SQLException
 * is logged and returns false; otherwise the task returns true, even when no row matched.
 */
package bof.catalogtree.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 移除用户组下的 CurrentUserGroupName
 * 
 */
public class UpgradeTask_0_0_5 extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_5.class);

	/**
	 * 执行此升级程序
	 * 
	 * @param conn
	 *            为升级提供的JDBC Connection
	 * @param dbtype
	 *            当前数据库的类型
	 * @return 是否执行成功
	 */
	@Override
	public boolean doUpgrade(Connection conn, DBType dbtype)
	{
		try {
			// Running this again deletes nothing more, since the matching rows are already gone.
			PreparedStatement prep = conn.prepareStatement("delete from t_restree where c_resid like '%CurrentUserGroupName%' or c_resname like '%CurrentUserGroupName%'");
			prep.executeUpdate();
			prep.close();
		}
		catch (SQLException ex) {
			log.error("Error", ex);
			return false;
		}
		return true;
	}

	/**
	 * 返回更新该项目的最新版本号,直接执行到此版本
	 */
	public String getNewVersion()
	{
		return "0.0.6";
	}
}
