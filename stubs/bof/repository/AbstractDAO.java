// Stand-in for the host platform's AbstractDAO: a DAO of one entity type, taken from the subclass.
package bof.repository;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;

public abstract class AbstractDAO<T, ID extends Serializable>
{
    private final IDAOModule daoModule;
    private final Class<T> entityClass;

    @SuppressWarnings("unchecked")
    protected AbstractDAO(IDAOModule daoModule)
    {
        this.daoModule = daoModule;
        this.entityClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
            .getActualTypeArguments()[0];
    }

    @SuppressWarnings("unchecked")
    public T load(ID id)
    {
        return (T) daoModule.load(entityClass.getName(), id);
    }

    public void save(T entity)
    {
        daoModule.save(entity);
    }

    public void update(T entity)
    {
        daoModule.update(entity);
    }

    public void delete(T entity)
    {
        daoModule.delete(entity);
    }

    public void deleteById(ID id)
    {
        T entity = load(id);
        if (entity != null)
            delete(entity);
    }

    /**
     * Deletes the entities that belong to the resource, those whose resId property names it.
     */
    public void deleteByResourceId(String resId)
    {
        daoModule.executeUpdate("delete from " + entityClass.getName() + " where resId = ?", new Object[] { resId });
    }

    public List<T> findAll()
    {
        return daoModule.findAll(entityClass);
    }

    public List<T> findByNamedQuery(String queryName, Object[] values)
    {
        return daoModule.findByNamedQuery(queryName, values);
    }
}
