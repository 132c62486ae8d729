// Stand-in for the host platform's IDAOModule.
package bof.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface IDAOModule
{
    void addPOJOClass(Class<?> pojoClass);

    Object load(String entityName, Serializable id);

    void save(Object entity);

    void update(Object entity);

    void delete(Object entity);

    <T> List<T> findAll(Class<T> entityClass);

    <T> List<T> findByNamedQuery(String queryName, Object[] values);

    int executeUpdate(String hql, Object[] values);

    /**
     * The module versions kept in the repository, by module key.
     */
    Map<String, String> getDBVersion();

    void doCommit();

    void doRollback();

    void exportManualIndex(OutputStream os) throws IOException;

    void exportDbFunctions(OutputStream os) throws IOException;

    void backupRepository(OutputStream os, String denyTables) throws IOException;

    void restoreRepository(InputStream is) throws IOException;
}
