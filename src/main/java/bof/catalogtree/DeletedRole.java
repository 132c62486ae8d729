/*
 * Placeholder role that keeps only its id; alias, name, description and system id all read Deleted
 * Role.
 */
package bof.catalogtree;

import bof.user.IFunction;
import bof.user.IRole;

import java.util.List;

public class DeletedRole implements IRole
{
    private String id;

    public DeletedRole(String id)
    {
        this.id = id;
    }

    public String getAlias()
    {
        return "Deleted Role";
    }

    public String getDesc()
    {
        return "Deleted Role";
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return "Deleted Role";
    }

    public String getSystemId()
    {
        return "Deleted Role";
    }

    /**
     * Null rather than an empty list, so callers must guard before iterating assigned functions.
     */
    public List<? extends IFunction> getAssignedFunctions()
    {
        return null;
    }
    
}
