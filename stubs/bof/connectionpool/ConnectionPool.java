// Stand-in for the host platform's connection pool: connections to the H2 repository. Its URL is
// the system property bof.db.url (the web start sets a file under target/), else an in-memory
// database.
package bof.connectionpool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionPool
{
    private static final ConnectionPool instance = new ConnectionPool();

    public static ConnectionPool getInstance()
    {
        return instance;
    }

    public String getUrl()
    {
        return System.getProperty("bof.db.url", "jdbc:h2:mem:bof;DB_CLOSE_DELAY=-1");
    }

    /**
     * A new connection to the repository; the name of a pool is not used, there is one.
     */
    public Connection getConnection(String poolName) throws SQLException
    {
        return DriverManager.getConnection(getUrl(), "sa", "");
    }
}
