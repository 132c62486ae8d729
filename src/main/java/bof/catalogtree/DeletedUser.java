/*
 * Placeholder user holding only an id; it reports a fixed Deleted User label, no attributes or
 * department code, and is never enabled.
 */
package bof.catalogtree;

import bof.user.IUser;

public class DeletedUser implements IUser
{
    private String id;

    public DeletedUser(String id)
    {
        this.id = id;
    }

    public String getAlias()
    {
        return "Deleted User";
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
        return "Deleted User";
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return "Deleted User";
    }

    public boolean isEnabled()
    {
        return false;
    }
    
}
