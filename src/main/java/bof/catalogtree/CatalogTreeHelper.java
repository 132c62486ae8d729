/*
 * Produces permission XML that names the current session user as assignee, with the inherited flag
 * set.
 */
package bof.catalogtree;

public class CatalogTreeHelper
{
    public static String createOwnerPermissionXml()
    {
        ResourcePermission perm = new ResourcePermission();
        perm.setAssignee(CatalogTreeModule.getInstance().getStateModule().getCurrentUser());
        perm.setInherited(true);
        return perm.toXml();
    }
}
