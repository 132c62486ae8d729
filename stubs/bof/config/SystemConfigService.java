// Stand-in for the host platform's system settings: the rows of t_systemconfig.
package bof.config;

import bof.connectionpool.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SystemConfigService implements ISystemConfigService
{
    public String getValue(String key)
    {
        try (Connection conn = ConnectionPool.getInstance().getConnection(null);
            PreparedStatement prep = conn.prepareStatement("select c_value from t_systemconfig where c_key = ?")) {
            prep.setString(1, key);
            try (ResultSet rs = prep.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot read setting " + key, e);
        }
    }

    public void setValue(String key, String value)
    {
        try (Connection conn = ConnectionPool.getInstance().getConnection(null);
            PreparedStatement prep = conn.prepareStatement("merge into t_systemconfig (c_key, c_value) key (c_key) values (?, ?)")) {
            prep.setString(1, key);
            prep.setString(2, value);
            prep.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("cannot write setting " + key, e);
        }
    }
}
