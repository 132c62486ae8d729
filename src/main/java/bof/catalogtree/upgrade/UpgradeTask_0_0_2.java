/*
 * Sets c_order to 10000 for DEFAULT_TREENODE rows still at 0, so with order sorted descending they
 * come ahead of nodes left at the default 0; rows with any other order keep it.
 */
package bof.catalogtree.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 默认树节点的顺序处理
 *
 */
public class UpgradeTask_0_0_2 extends UpgradeTask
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
    	try (Statement stat = connection.createStatement()) {
			// Running this twice changes nothing more, since updated rows no longer have c_order
			// 0.
			stat.executeUpdate("update t_restree set c_order=10000 where c_restype='DEFAULT_TREENODE' and c_order=0");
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
         return "0.0.3";   
     }
}
