// Stand-in for the host platform's DAO module: Hibernate over the H2 repository, one session and
// transaction per thread, ended by doCommit or doRollback.
package bof.repository;

import bof.cache.CacheBuilderFactory;
import bof.connectionpool.ConnectionPool;
import bof.metadata.MetadataModule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.query.Query;

public class DAOModule implements IDAOModule
{
    /** The root under which the functions module keeps the database functions. */
    public static final String DB_FUNCTIONS = "DB_FUNCTIONS";

    private final List<Class<?>> pojoClasses = new ArrayList<Class<?>>();
    private final ThreadLocal<Session> sessions = new ThreadLocal<Session>();
    private final MetadataModule metadataModule;
    private SessionFactory sessionFactory;

    public DAOModule(MetadataModule metadataModule)
    {
        this.metadataModule = metadataModule;
    }

    public synchronized void addPOJOClass(Class<?> pojoClass)
    {
        if (pojoClasses.contains(pojoClass))
            return;
        pojoClasses.add(pojoClass);
        close();
    }

    private synchronized SessionFactory getSessionFactory()
    {
        if (sessionFactory == null) {
            Configuration cfg = new Configuration();
            cfg.setProperty("hibernate.connection.driver_class", "org.h2.Driver");
            cfg.setProperty("hibernate.connection.url", ConnectionPool.getInstance().getUrl());
            cfg.setProperty("hibernate.connection.username", "sa");
            cfg.setProperty("hibernate.connection.password", "");
            cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
            cfg.setProperty("hibernate.cache.use_second_level_cache", "false");
            for (Class<?> pojoClass : pojoClasses)
                cfg.addAnnotatedClass(pojoClass);
            sessionFactory = cfg.buildSessionFactory();
        }
        return sessionFactory;
    }

    /**
     * Closes the session factory, e.g. when the web application stops.
     */
    public synchronized void close()
    {
        if (sessionFactory != null) {
            sessionFactory.close();
            sessionFactory = null;
        }
    }

    /**
     * This thread's session, with its transaction begun.
     */
    public Session getSession()
    {
        Session session = sessions.get();
        if (session == null) {
            session = getSessionFactory().openSession();
            session.beginTransaction();
            sessions.set(session);
        }
        return session;
    }

    public Object load(String entityName, Serializable id)
    {
        return getSession().get(entityName, id);
    }

    public void save(Object entity)
    {
        getSession().save(entity);
    }

    public void update(Object entity)
    {
        getSession().update(entity);
    }

    public void delete(Object entity)
    {
        getSession().delete(entity);
    }

    public <T> List<T> findAll(Class<T> entityClass)
    {
        return getSession().createQuery("from " + entityClass.getName(), entityClass).list();
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findByNamedQuery(String queryName, Object[] values)
    {
        Query<T> query = getSession().getNamedQuery(queryName);
        for (int i = 0; i < values.length; i++)
            query.setParameter(i, values[i]);
        return query.list();
    }

    public int executeUpdate(String hql, Object[] values)
    {
        Query<?> query = getSession().createQuery(hql);
        for (int i = 0; i < values.length; i++)
            query.setParameter(i, values[i]);
        return query.executeUpdate();
    }

    public void doCommit()
    {
        Session session = sessions.get();
        if (session == null)
            return;
        sessions.remove();
        try {
            session.getTransaction().commit();
        } finally {
            session.close();
        }
    }

    public void doRollback()
    {
        Session session = sessions.get();
        if (session == null)
            return;
        sessions.remove();
        try {
            if (session.getTransaction().isActive())
                session.getTransaction().rollback();
        } finally {
            session.close();
        }
    }

    public Map<String, String> getDBVersion()
    {
        Map<String, String> result = new LinkedHashMap<String, String>();
        try (Connection conn = ConnectionPool.getInstance().getConnection(null);
            PreparedStatement prep = conn.prepareStatement(
                "select c_key, c_value from t_systemconfig where c_key like ? order by c_key")) {
            prep.setString(1, "bof.%");
            try (ResultSet rs = prep.executeQuery()) {
                while (rs.next())
                    result.put(rs.getString(1), rs.getString(2));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot read the module versions", e);
        }
        return result;
    }

    /**
     * The metadata index as tab-separated text: id, name, alias and type of each indexed resource.
     */
    public void exportManualIndex(OutputStream os) throws IOException
    {
        List<String> ids = metadataModule.getIndexedIds();
        writeRows(os, "select c_resid, c_resname, c_resalias, c_restype from t_restree where c_resid = ?",
            ids.toArray(new String[0]));
    }

    /**
     * The database functions as tab-separated text: id, name, alias and description of each element
     * under DB_FUNCTIONS.
     */
    public void exportDbFunctions(OutputStream os) throws IOException
    {
        writeRows(os, "select c_resid, c_resname, c_resalias, c_resdesc from t_restree where c_pid = ? order by c_resname",
            DB_FUNCTIONS);
    }

    private void writeRows(OutputStream os, String sql, String... values) throws IOException
    {
        PrintWriter out = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        out.print("id\tname\talias\tinfo\r\n");
        Session session = getSession();
        session.flush();
        session.doWork(conn -> {
            try (PreparedStatement prep = conn.prepareStatement(sql)) {
                for (String value : values) {
                    prep.setString(1, value);
                    try (ResultSet rs = prep.executeQuery()) {
                        while (rs.next())
                            out.print(rs.getString(1) + "\t" + rs.getString(2) + "\t" + rs.getString(3) + "\t"
                                + (rs.getString(4) == null ? "" : rs.getString(4)) + "\r\n");
                    }
                }
            }
        });
        out.flush();
    }

    /**
     * Writes the repository as a zip with one entry, the SQL script of every table but the denied
     * ones (a comma-separated list).
     */
    public void backupRepository(OutputStream os, String denyTables) throws IOException
    {
        Set<String> denied = new HashSet<String>();
        if (denyTables != null)
            for (String table : denyTables.split(","))
                denied.add(table.trim().toUpperCase());
        ZipOutputStream zip = new ZipOutputStream(os);
        zip.putNextEntry(new ZipEntry("repository.sql"));
        try (Connection conn = ConnectionPool.getInstance().getConnection(null)) {
            List<String> tables = new ArrayList<String>();
            try (ResultSet rs = conn.getMetaData().getTables(null, "PUBLIC", "%", new String[] { "TABLE" })) {
                while (rs.next())
                    if (!denied.contains(rs.getString("TABLE_NAME").toUpperCase()))
                        tables.add("\"" + rs.getString("TABLE_NAME") + "\"");
            }
            if (!tables.isEmpty()) {
                try (PreparedStatement prep = conn.prepareStatement(
                    "script nopasswords nosettings drop table " + String.join(", ", tables));
                    ResultSet rs = prep.executeQuery()) {
                    while (rs.next())
                        zip.write((rs.getString(1) + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (SQLException e) {
            throw new IOException("backup failed: " + e.getMessage(), e);
        }
        zip.closeEntry();
        zip.finish();
    }

    /**
     * Runs a script written by backupRepository: the tables it holds are replaced.
     */
    public void restoreRepository(InputStream is) throws IOException
    {
        doRollback();
        File script = File.createTempFile("restore", ".sql");
        try {
            Files.copy(is, script.toPath(), StandardCopyOption.REPLACE_EXISTING);
            try (Connection conn = ConnectionPool.getInstance().getConnection(null);
                PreparedStatement prep = conn.prepareStatement("runscript from ? charset 'UTF-8'")) {
                prep.setString(1, script.getAbsolutePath());
                prep.execute();
            } catch (SQLException e) {
                throw new IOException("restore failed: " + e.getMessage(), e);
            }
            CacheBuilderFactory.createCacheBuilder().clearAll();
        } finally {
            script.delete();
        }
    }
}
