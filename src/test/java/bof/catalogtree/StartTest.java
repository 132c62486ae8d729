/*
 * Checks module start-up: the database upgrade chain, the build date the module reports from the
 * jar, and what the module's Test main class prints. snapshot turns the resource tree table,
 * personal folders left out, into one sorted text, so a second run of the upgrade chain can be
 * shown to change nothing. Each test calls HostSupport.start before using the connection pool or
 * the module instance.
 */
package bof.catalogtree;

import static org.junit.Assert.*;

import bof.config.SystemConfigService;
import bof.connectionpool.ConnectionPool;
import bof.framework.Host;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class StartTest
{
    /**
     * Columns are appended without separators, one row per line: a row with id PARAMS, parent
     * ADVANCED_SECURITY and order 830 starts with PARAMSADVANCED_SECURITY830, and a null column
     * appends as the text null.
     */
    private static String snapshot(Connection conn) throws Exception
    {
        StringBuilder buff = new StringBuilder();
        try (Statement stat = conn.createStatement();
            ResultSet rs = stat.executeQuery("select c_resid, c_pid, c_order, c_perm from t_restree where c_resid not like 'SELF%' order by c_resid")) {
            while (rs.next())
                buff.append(rs.getString(1)).append(rs.getString(2)).append(rs.getInt(3)).append(rs.getString(4)).append('\n');
        }
        return buff.toString();
    }

    @Test
    public void upgradeChainBuildsTheTreeOnceAndKeepsTheVersion() throws Exception
    {
        HostSupport.start();
        try (Connection conn = ConnectionPool.getInstance().getConnection(null)) {
            Set<String> columns = new HashSet<String>();
            try (Statement stat = conn.createStatement(); ResultSet rs = stat.executeQuery("select * from t_restree")) {
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++)
                    columns.add(meta.getColumnName(i).toLowerCase());
            }
            // Both columns must exist after start-up, as the upgrade chain adds them to the table.
            assertTrue(columns.containsAll(java.util.Arrays.asList("c_status", "c_extended")));
            String before = snapshot(conn);
            // UpgradeTask_0_0_4 moved PARAMS and made OPTIONS a root with the inherited items
            assertTrue(before.contains("PARAMSADVANCED_SECURITY830"));
            // OPTIONS has a null parent, which appends as null, so the line reads as a root at
            // order 0 followed by its permission XML.
            assertTrue(before.contains("OPTIONSnull0<Permissions inherited=\"true\" role=\"ADMINS\"><Permission descend=\"FOLDER_FILE\" perm=\"READ\"/>"));
            assertFalse(before.contains("CurrentUserGroupName"));

            SystemConfigService config = new SystemConfigService();
            // The chain is run again over the same connection; the unchanged snapshot and the
            // stored version 0.0.7 show that a repeated run alters nothing.
            Host.upgrade(conn, config, Host.MODULE_KEY, "bof.catalogtree.upgrade");
            assertEquals(before, snapshot(conn));
            assertEquals("0.0.7", config.getValue(Host.MODULE_KEY));
        }
        assertEquals(Collections.singletonMap("bof.catalogtree", "0.0.7"), CatalogTreeModule.getInstance().getDBVersion());
    }

    @Test
    public void jarBuildDateIsTheBuildTimeTheBuildWrote() throws Exception
    {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("version.txt")) {
            String written = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            // Passing written as the message shows the actual text when the pattern, a date and a
            // time to the second, does not match.
            assertTrue(written, written.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            assertEquals(written, HostSupport.start().getJarBuildDate());
        }
    }

    @Test
    public void testMainPrintsTheRankOfAuditAgainstSaveForMetricReports() throws Exception
    {
        HostSupport.start();
        PrintStream out = System.out;
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, so a failure in main does
        // not leave later tests printing into it.
        System.setOut(new PrintStream(buff, true));
        try {
            bof.catalogtree.Test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // METRIC_REPORT.compare=NONE,REF,READ,SAVE,AUDIT,...: AUDIT ranks one above SAVE
        assertEquals("1", buff.toString().trim());
    }
}
