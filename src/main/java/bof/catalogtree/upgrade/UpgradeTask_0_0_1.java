/*
 * Upgrade task that adds the c_status column, which ResourceTreeNode maps to its status, to
 * t_restree when the column is missing. Success returns true; an SQLException is printed and
 * returns false.
 */
package bof.catalogtree.upgrade;

import bof.repository.UpgradeHelper;
import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.ValueType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 给t_restree 增加一列 c_status。
 *
 */
public class UpgradeTask_0_0_1 extends UpgradeTask
{
    /**
     * 执行此升级程序
     * @param connection 为升级提供的JDBC Connection
     * @param dbtype 当前数据库的类型
     * @return 是否执行成功
     */
    @Override
	public boolean doUpgrade(Connection connection, DBType dbtype)
    {
	    //手动给t_restree 增加一列 c_status
    	try (Statement stat = connection.createStatement()) {
			// The result's metadata lists the table's columns; the name check ignores case because
			// databases may report names in upper case.
			ResultSet rs = stat.executeQuery("select * from t_restree");
			ResultSetMetaData meta = rs.getMetaData();
			boolean found = false;
			for (int i=1; i<=meta.getColumnCount(); i++) {
				if ("c_status".equalsIgnoreCase(meta.getColumnName(i))) {
					found = true;
					break;
				}
			}
			// Skipping the ALTER when the column already exists lets the task run again without
			// failing.
			if (!found) {
				String sql = UpgradeHelper.getAddColumnSQL(dbtype,"t_restree",
						                                   "c_status",
						                                   ValueType.STRING, true);
				stat.executeUpdate(sql);
			}
			rs.close();
    	}
    	catch (SQLException ex) {
    		ex.printStackTrace();
    		return false;
    	}
		
		return true;
    }
 
    /**
    * 返回更新该项目的最新版本号,直接执行到此版本
    */
    public String getNewVersion()
     {
         return "0.0.2";   
     }
}
