/*
 * Creates the t_restree table, a tree of resources linked by parent id, and fills it with the
 * starting rows for module version 0.0.1. doUpgrade asks UpgradeHelper for the create statement
 * that fits the given database type and runs it. It then prepares one ten-column insert and passes
 * it to initCatalog and then to initFunctions, which reuse that single statement for every row.
 * initCatalog runs first, so the FUNCTIONS row that initFunctions uses as a parent id is already
 * written when its children go in. Any SQLException ends the upgrade with a logged error and a
 * false result.
 */
package bof.catalogtree.upgrade;

import bof.repository.UpgradeHelper;
import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.ValueType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * An upgrade step that owns no state of its own beyond the shared logger; each call to doUpgrade
 * works only through the connection it is given.
 */
public class UpgradeTask_New extends UpgradeTask
{
    private static final Logger log = Logger.getLogger(UpgradeTask_New.class);

    /**
     * The version this step brings the module to; the same string also appears in the failure log
     * message.
     */
    @Override
    public String getNewVersion()
    { return "0.0.1"; }

    @Override
    public boolean doUpgrade(Connection conn, DBType type)
    {
        // The plain Statement runs only the DDL; the try-with-resources closes it on both the
        // success path and the exception path.
        try (Statement stat = conn.createStatement())
        {
            String sql;
            // The four arrays are matched by index, so they must stay the same length and order:
            // ten names, ten types, ten flags. For example, index 0 gives c_resid, STRING, false,
            // and index 5 gives c_order, INTEGER, true. Only c_resid and c_resname get false. The
            // final array names c_resid as the key column. The SQL dialect is chosen from type.
            sql = UpgradeHelper.getCreateSQL(type, "t_restree",
                    new String[] {"c_resid", "c_resname", "c_resalias", 
                    "c_pid", "c_restype", "c_order", "c_perm", "c_resdesc","c_created","c_lastmodified"},
                    new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, 
                    ValueType.STRING, ValueType.STRING, ValueType.INTEGER, ValueType.ASCII, ValueType.STRING,
                    ValueType.DATETIME, ValueType.DATETIME},
                    new boolean[] { false, false, true, true, true, true, true, true, true, true },
                    new String[] { "c_resid" });
            // Logs the generated DDL before it runs, so the type-specific text can be checked when
            // a create fails.
            log.debug(sql);
            stat.executeUpdate(sql);

            // The column order in this insert fixes the parameter indexes that both init methods
            // use: 1 id, 2 name, 3 alias, 4 parent id, 5 type, 6 order, 7 permission XML, 8
            // description, 9 created, 10 last modified. Changing this list means changing every
            // block below.
            try (PreparedStatement prep = conn.prepareStatement(
                    "insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc,c_created,c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"))
            {
                // Must come before initFunctions, because the function folders name the FUNCTIONS
                // row from here as their parent.
                initCatalog(prep);
                initFunctions(prep);
            }

            // Reached only after the create and every insert have succeeded.
            return true;
        }
        catch (SQLException ex)
        {
            // The exception is passed as the throwable, so its stack trace is logged too. Nothing
            // is rolled back here. Whether the table or any rows already written survive depends
            // on the connection's commit mode, which this method leaves as it found it.
            log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
            return false;
        }
    }

    /**
     * Writes sixteen catalog rows. Eight have no parent, seven sit under ADVANCED_SECURITY and one
     * sits under SECURITY_MANAGER. In every row c_restype equals c_resid. JDBC keeps parameter
     * values between executions, so each block sets all ten parameters before executeUpdate. A
     * block that skipped one would silently reuse the previous row's value.
     */
    private void initCatalog(PreparedStatement prep) throws SQLException
    {
        prep.setString(1, "ADVANCED_SECURITY");
        prep.setString(2, "高级管理");
        prep.setString(3, "高级管理");
        // A null parent marks a top-level node. setNull needs an SQL type, and VARCHAR matches the
        // string parent column.
        prep.setNull(4, Types.VARCHAR);
        prep.setString(5, "ADVANCED_SECURITY");
        // The order values are not unique within this method: 750 is also used by JUMPRULES, and
        // 800 by both MACROS and FUNCTIONS.
        prep.setInt(6, 750);
        // The permission XML goes into the ASCII-typed c_perm column. The attribute values differ
        // between rows (false, YES, true) and are stored exactly as written.
        prep.setString(7, "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
        prep.setString(8, "高级管理");
        // Each timestamp reads the clock separately, so created and last modified can differ by a
        // millisecond or more.
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();

        prep.setString(1, "BUSINESS_THEMES");
        prep.setString(2, "业务主题");
        prep.setString(3, "业务主题");
        prep.setNull(4, Types.VARCHAR);
        prep.setString(5, "BUSINESS_THEMES");
        prep.setInt(6, 850);
        prep.setString(7, "<Permissions inherited=\"YES\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
        prep.setString(8, "业务主题");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();

        prep.setString(1, "DATAFORMATS");
        prep.setString(2, "数据格式");
        prep.setString(3, "数据格式");
        // The first child row. Its parent link is just the c_resid string of ADVANCED_SECURITY
        // held in c_pid.
        prep.setString(4, "ADVANCED_SECURITY");
        prep.setString(5, "DATAFORMATS");
        prep.setInt(6, 550);
        prep.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\" />");
        prep.setString(8, "数据格式");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();

        prep.setString(1, "TRANSFORMRULES");
        prep.setString(2, "转换规则");
        prep.setString(3, "转换规则");
        prep.setString(4, "ADVANCED_SECURITY");
        prep.setString(5, "TRANSFORMRULES");
        prep.setInt(6, 600);
        prep.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\" />");
        prep.setString(8, "转换规则");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();

        prep.setString(1, "MACROS");
        prep.setString(2, "报表宏");
        prep.setString(3, "报表宏");
        prep.setString(4, "ADVANCED_SECURITY");
        prep.setString(5, "MACROS");
        prep.setInt(6, 800);
        prep.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\" />");
        prep.setString(8, "报表宏");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();

        prep.setString(1, "DATASOURCES");
        prep.setString(2, "数据源");
        prep.setString(3, "数据源");
        prep.setNull(4, Types.VARCHAR);
        prep.setString(5, "DATASOURCES");
        prep.setInt(6, 900);
        prep.setString(7, "<Permissions inherited=\"YES\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
        prep.setString(8, "数据源");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();

        // Another top-level row. Its permission XML matches the other top-level rows except
        // ADVANCED_SECURITY and SECURITY_MANAGER.
        prep.setString(1, "DEFAULT_TREENODE");
        prep.setString(2, "根目录");
        prep.setString(3, "根目录");
        prep.setNull(4, Types.VARCHAR);
        prep.setString(5, "DEFAULT_TREENODE");
        prep.setInt(6, 700);
        prep.setString(7, "<Permissions inherited=\"YES\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
        prep.setString(8, "根目录");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();

        prep.setString(1, "FUNCTIONS");
        prep.setString(2, "函数");
        prep.setString(3, "函数");
        prep.setNull(4, Types.VARCHAR);
        prep.setString(5, "FUNCTIONS");
        prep.setInt(6, 800);
        prep.setString(7, "<Permissions inherited=\"YES\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
        prep.setString(8, "函数");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();

        prep.setString(1, "JUMPRULES");
        prep.setString(2, "跳转规则");
        prep.setString(3, "跳转规则");
        prep.setString(4, "ADVANCED_SECURITY");
        prep.setString(5, "JUMPRULES");
        prep.setInt(6, 750);
        prep.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\"/>");
        prep.setString(8, "跳转规则");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();

        prep.setString(1, "OPTIONS");
        prep.setString(2, "系统选项");
        prep.setString(3, "系统选项");
        prep.setString(4, "ADVANCED_SECURITY");
        prep.setString(5, "OPTIONS");
        // OPTIONS and PORTAL_PAGE both use 0, the lowest order value written here.
        prep.setInt(6, 0);
        prep.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\"/>");
        prep.setString(8, "系统选项");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();

        prep.setString(1, "PARAMS");
        prep.setString(2, "参数");
        prep.setString(3, "参数");
        prep.setNull(4, Types.VARCHAR);
        prep.setString(5, "PARAMS");
        prep.setInt(6, 830);
        prep.setString(7, "<Permissions inherited=\"YES\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
        prep.setString(8, "参数");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();
        
        prep.setString(1, "PORTAL_PAGE");
        prep.setString(2, "公用主页");
        prep.setString(3, "公用主页");
        prep.setNull(4, Types.VARCHAR);
        prep.setString(5, "PORTAL_PAGE");
        prep.setInt(6, 0);
        prep.setString(7, "<Permissions inherited=\"YES\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
        prep.setString(8, "公用主页");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();

        // ROLE_MANAGER is the only row under SECURITY_MANAGER, and that parent's own row is
        // written further down in this method. The link exists only as the id string in c_pid.
        prep.setString(1, "ROLE_MANAGER");
        prep.setString(2, "角色管理");
        prep.setString(3, "角色管理");
        prep.setString(4, "SECURITY_MANAGER");
        prep.setString(5, "ROLE_MANAGER");
        prep.setInt(6, 900);
        prep.setString(7, "<Permissions inherited=\"YES\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
        prep.setString(8, "角色管理");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();

        prep.setString(1, "ROW_PERMISSION");
        prep.setString(2, "数据行权限");
        prep.setString(3, "数据行权限");
        prep.setString(4, "ADVANCED_SECURITY");
        prep.setString(5, "ROW_PERMISSION");
        prep.setInt(6, 650);
        prep.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\"/>");
        prep.setString(8, "数据行权限");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();

        prep.setString(1, "SECURITY_MANAGER");
        prep.setString(2, "安全管理");
        prep.setString(3, "安全管理");
        prep.setNull(4, Types.VARCHAR);
        prep.setString(5, "SECURITY_MANAGER");
        // 10000 is the highest order value in initCatalog, and it is the value initFunctions gives
        // every one of its rows.
        prep.setInt(6, 10000);
        // This is the only Permission element that carries its own role attribute, naming
        // GROUPADMINS as well as the ADMINS role on the outer element.
        prep.setString(7, "<Permissions inherited=\"YES\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\" role=\"GROUPADMINS\"/></Permissions>");
        prep.setString(8, "安全管理");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();

        prep.setString(1, "USER_PROPERTIES");
        prep.setString(2, "用户属性");
        prep.setString(3, "用户属性");
        prep.setString(4, "ADVANCED_SECURITY");
        prep.setString(5, "USER_PROPERTIES");
        prep.setInt(6, 700);
        prep.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\"/>");
        prep.setString(8, "用户属性");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();
    }

    /**
     * Writes seven rows: two folders of type FUNCTIONS under the FUNCTIONS catalog, then five
     * FUNCTION leaves, each pointing at one of those folders. It reuses the insert from doUpgrade,
     * so the rule of setting all ten parameters per row still holds.
     */
    private void initFunctions(PreparedStatement prep) throws SQLException
    {
        // Unlike the catalog rows, where name and alias carry the same label, here c_resname
        // repeats the id and the alias column carries the label.
        prep.setString(1, "catalog_number");
        prep.setString(2, "catalog_number");
        prep.setString(3, "数值");
        prep.setString(4, "FUNCTIONS");
        prep.setString(5, "FUNCTIONS");
        prep.setInt(6, 10000);
        prep.setString(7, "<Permissions inherited=\"YES\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
        prep.setString(8, "数值的函数");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();

        prep.setString(1, "catalog_string");
        prep.setString(2, "catalog_string");
        prep.setString(3, "字符串");
        prep.setString(4, "FUNCTIONS");
        prep.setString(5, "FUNCTIONS");
        prep.setInt(6, 10000);
        prep.setString(7, "<Permissions inherited=\"YES\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
        prep.setString(8, "字符串的函数");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();

        // Leaf rows use the type FUNCTION, singular, which sets them apart from the FUNCTIONS
        // folders. c_resid adds a func_ prefix to the bare name held in c_resname and c_resalias.
        // This is the only leaf under catalog_number.
        prep.setString(1, "func_DoubleValue");
        prep.setString(2, "DoubleValue");
        prep.setString(3, "DoubleValue");
        prep.setString(4, "catalog_number");
        // Every leaf in this method gets the same FUNCTION type, whichever folder its parent id
        // names.
        prep.setString(5, "FUNCTION");
        prep.setInt(6, 10000);
        prep.setString(7, "<Permissions inherited=\"YES\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
        prep.setString(8, "双倍");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();

        // The remaining four leaves all sit under catalog_string. Their description column also
        // notes the arguments the function takes.
        prep.setString(1, "func_GetUserProperty");
        prep.setString(2, "GetUserProperty");
        prep.setString(3, "GetUserProperty");
        prep.setString(4, "catalog_string");
        prep.setString(5, "FUNCTION");
        prep.setInt(6, 10000);
        prep.setString(7, "<Permissions inherited=\"YES\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
        prep.setString(8, "获取用户属性。参数1：propertyName[字符串]");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();

        prep.setString(1, "func_CurrentUserName");
        prep.setString(2, "CurrentUserName");
        prep.setString(3, "CurrentUserName");
        prep.setString(4, "catalog_string");
        prep.setString(5, "FUNCTION");
        prep.setInt(6, 10000);
        prep.setString(7, "<Permissions inherited=\"YES\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
        prep.setString(8, "当前用户名。无参数");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();

        prep.setString(1, "func_CurrentUserID");
        prep.setString(2, "CurrentUserID");
        prep.setString(3, "CurrentUserID");
        prep.setString(4, "catalog_string");
        prep.setString(5, "FUNCTION");
        prep.setInt(6, 10000);
        prep.setString(7, "<Permissions inherited=\"YES\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
        prep.setString(8, "当前用户ID。无参数");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();

        prep.setString(1, "func_CurrentUserAlias");
        prep.setString(2, "CurrentUserAlias");
        prep.setString(3, "CurrentUserAlias");
        prep.setString(4, "catalog_string");
        prep.setString(5, "FUNCTION");
        prep.setInt(6, 10000);
        prep.setString(7, "<Permissions inherited=\"YES\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
        prep.setString(8, "当前用户别名。无参数");
        prep.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
        prep.executeUpdate();
    }
}
