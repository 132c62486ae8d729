package bof.catalogtree.auth;

import bof.catalogtree.ICatalogElement;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;

/**
 * External authorization plug-in, named by the resourcePermissionAuthorization setting.
 */
public interface IResourcePermissionAuthorization
{
    void config(ServletContext application) throws IOException;

    /**
     * @return 1 allow, 2 deny, 3 no opinion (the resource permissions decide)
     */
    int isAccessible(String principalId, String descendType, List<ICatalogElement> destinations);

    boolean shallValidate(ICatalogElement destination);
}
