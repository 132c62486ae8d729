/*
 * Stands in for a group that no longer exists: it keeps only the stored id and answers every other
 * query with a fixed Deleted Group label, null or false, so an Assignee can still be built from
 * it.
 */
package bof.catalogtree;

import bof.user.IGroup;

import java.util.List;

public class DeletedGroup implements IGroup
{
    private String id;

    public DeletedGroup(String id)
    {
        this.id = id;
    }

    public String getAlias()
    {
        return "Deleted Group";
    }

    public Object getAttribute(String attributeName)
    {
        return null;
    }

    public String getDepartmentCode()
    {
        return null;
    }

    public String getDesc()
    {
        return "Deleted Group";
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return "Deleted Group";
    }

    public IGroup getParentGroup()
    {
        return null;
    }

    /**
     * Returns null rather than an empty list, so callers iterating sub-groups must check for null
     * first.
     */
    public List<? extends IGroup> getSubGroups()
    {
        return null;
    }

    public boolean isDepartment()
    {
        return false;
    }
    
}
