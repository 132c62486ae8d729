// Stand-in for the host platform's start routine: creates the platform modules, hands them to
// CatalogTreeModule, registers what the platform's other modules would, runs the module's upgrade
// chain and activates it. One host per JVM.
package bof.framework;

import bof.catalogtree.CatalogTreeModule;
import bof.config.SystemConfigService;
import bof.connectionpool.ConnectionPool;
import bof.metadata.MetadataModule;
import bof.repository.DAOModule;
import bof.repository.OperationLogModule;
import bof.repository.UpgradeTask;
import bof.state.StateModule;
import bof.usermanager.UserManagerModule;
import bof.util.DBType;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import javax.servlet.ServletContext;

public class Host
{
    public static final String MODULE_KEY = "bof.catalogtree";

    private static final String[] FOLDER_TYPES = { "DEFAULT_TREENODE", "SELF_TREENODE", "PUBLIC_PAGES", "SELF_PAGES",
        "ADVANCED_SECURITY", "SECURITY_MANAGER", "DATASOURCES", "FUNCTIONS", DAOModule.DB_FUNCTIONS, "PARAMS",
        "MACROS", "JUMPRULES", "TRANSFORMRULES", "BUSINESS_THEMES", "USER_PROPERTIES", "PORTAL_PAGE" };

    private static final String[] NON_CHILD_TYPES = { "FUNCTION", "DB_FUNCTION", "DATAFORMATS", "OPTIONS",
        "ROW_PERMISSION", "ROLE_MANAGER", "SIMPLE_REPORT", "METRIC_REPORT", "FREE_REPORT", "OLAP_REPORT", "URL",
        "Dashboard", "DashboardMap", "PAGE" };

    private static boolean started;

    /**
     * Starts the host once; later calls do nothing more.
     */
    public static synchronized void start(ServletContext servletContext)
    {
        if (started)
            return;
        MetadataModule metadataModule = new MetadataModule();
        StateModule stateModule = new StateModule();
        UserManagerModule userManagerModule = new UserManagerModule(stateModule);
        stateModule.setUserManagerModule(userManagerModule);
        SystemConfigService systemConfigService = new SystemConfigService();

        CatalogTreeModule module = CatalogTreeModule.getInstance();
        module.setDaoModule(new DAOModule(metadataModule));
        module.setStateModule(stateModule);
        module.setUserManagerModule(userManagerModule);
        module.setLogModule(new OperationLogModule());
        module.setMetadataModule(metadataModule);
        module.setSystemConfigService(systemConfigService);
        module.setFramework(new Framework(servletContext));
        for (String type : FOLDER_TYPES)
            module.registerFolderType(type);
        for (String type : NON_CHILD_TYPES)
            module.registerNonChildElementType(type);
        ElementMigrator migrator = new ElementMigrator(metadataModule);
        module.registerExporter(migrator, migrator);

        try (Connection conn = ConnectionPool.getInstance().getConnection(null)) {
            metadataModule.createTable(conn);
            upgrade(conn, systemConfigService, MODULE_KEY, "bof.catalogtree.upgrade");
            createDbFunctionsRoot(conn);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot reach the repository", e);
        }
        module.activate();
        started = true;
    }

    /**
     * Runs UpgradeTask_New when the module has no version yet, then UpgradeTask_&lt;version&gt; while
     * one exists, keeping the version reached in t_systemconfig.
     */
    public static void upgrade(Connection conn, SystemConfigService config, String moduleKey, String taskPackage)
        throws SQLException
    {
        try (Statement stat = conn.createStatement()) {
            stat.executeUpdate("create table if not exists t_systemconfig (c_key varchar(255) primary key, c_value varchar(4000))");
        }
        String version = config.getValue(moduleKey);
        String task = version == null ? "New" : version.replace('.', '_');
        while (true) {
            UpgradeTask upgradeTask;
            try {
                upgradeTask = (UpgradeTask) Class.forName(taskPackage + ".UpgradeTask_" + task)
                    .getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                return;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create upgrade task " + task, e);
            }
            if (!upgradeTask.doUpgrade(conn, DBType.H2))
                throw new IllegalStateException("upgrade of " + moduleKey + " to " + upgradeTask.getNewVersion() + " failed");
            version = upgradeTask.getNewVersion();
            config.setValue(moduleKey, version);
            task = version.replace('.', '_');
        }
    }

    /**
     * The root the functions module keeps the database functions under; readable by everybody.
     */
    private static void createDbFunctionsRoot(Connection conn) throws SQLException
    {
        try (PreparedStatement prep = conn.prepareStatement("insert into t_restree (c_resid, c_resname, c_resalias, "
            + "c_restype, c_order, c_perm, c_resdesc) select ?, ?, ?, ?, ?, ?, ? from dual "
            + "where not exists (select 1 from t_restree where c_resid = ?)")) {
            prep.setString(1, DAOModule.DB_FUNCTIONS);
            prep.setString(2, "数据库函数");
            prep.setString(3, "数据库函数");
            prep.setString(4, DAOModule.DB_FUNCTIONS);
            prep.setInt(5, 780);
            prep.setString(6, "<Permissions inherited=\"true\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
            prep.setString(7, "数据库函数");
            prep.setString(8, DAOModule.DB_FUNCTIONS);
            prep.executeUpdate();
        }
    }

    /**
     * Stops the host: the repository's sessions are closed.
     */
    public static void stop()
    {
        ((DAOModule) CatalogTreeModule.getInstance().getDaoModule()).close();
    }

    /**
     * Starts the host, then runs the main method of the class named first, e.g.
     * bof.catalogtree.Test, with the other arguments.
     */
    public static void main(String[] args) throws Exception
    {
        start(null);
        Method main = Class.forName(args[0]).getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } finally {
            stop();
        }
    }
}
