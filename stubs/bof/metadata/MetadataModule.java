// Stand-in for the host platform's metadata module: the index of resource ids, kept in the
// repository (table t_metaindex), so that it lasts across starts and comes back with a restore.
package bof.metadata;

import bof.connectionpool.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MetadataModule implements IMetadataModule
{
    private static final String ADD = "merge into t_metaindex (c_resid) key (c_resid) values (?)";

    /**
     * Creates the index table when the repository has none; called at the start.
     */
    public void createTable(Connection conn) throws SQLException
    {
        try (Statement stat = conn.createStatement()) {
            stat.executeUpdate("create table if not exists t_metaindex (c_resid varchar(255) primary key)");
        }
    }

    public void addDocument(String resId)
    {
        update(ADD, resId);
    }

    public void deleteDocument(String resId)
    {
        update("delete from t_metaindex where c_resid = ?", resId);
    }

    public List<String> getIndexedIds()
    {
        List<String> ids = new ArrayList<String>();
        try (Connection conn = ConnectionPool.getInstance().getConnection(null);
            Statement stat = conn.createStatement();
            ResultSet rs = stat.executeQuery("select c_resid from t_metaindex order by c_resid")) {
            while (rs.next())
                ids.add(rs.getString(1));
        } catch (SQLException e) {
            throw new IllegalStateException("cannot read the index", e);
        }
        return ids;
    }

    /**
     * The given ids replace the whole index, in one transaction.
     */
    public void replaceIndex(Collection<String> resIds)
    {
        try (Connection conn = ConnectionPool.getInstance().getConnection(null)) {
            conn.setAutoCommit(false);
            try (Statement stat = conn.createStatement();
                PreparedStatement prep = conn.prepareStatement(ADD)) {
                stat.executeUpdate("delete from t_metaindex");
                for (String resId : resIds) {
                    prep.setString(1, resId);
                    prep.executeUpdate();
                }
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot replace the index", e);
        }
    }

    private void update(String sql, String resId)
    {
        try (Connection conn = ConnectionPool.getInstance().getConnection(null);
            PreparedStatement prep = conn.prepareStatement(sql)) {
            prep.setString(1, resId);
            prep.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("cannot update the index for " + resId, e);
        }
    }
}
