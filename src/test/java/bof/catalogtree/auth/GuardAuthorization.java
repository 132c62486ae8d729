package bof.catalogtree.auth;

import bof.catalogtree.ICatalogElement;

import java.util.List;

import javax.servlet.ServletContext;

/**
 * An external authorization for GUARDED elements: allows carol, denies bob, leaves the others to
 * the resource permissions.
 */
public class GuardAuthorization implements IResourcePermissionAuthorization
{
    public static int configured;

    public void config(ServletContext application)
    {
        configured++;
    }

    public int isAccessible(String principalId, String descendType, List<ICatalogElement> destinations)
    {
        return principalId.equals("carol") ? 1 : principalId.equals("bob") ? 2 : 3;
    }

    public boolean shallValidate(ICatalogElement destination)
    {
        return destination.getType().equals("GUARDED");
    }
}
