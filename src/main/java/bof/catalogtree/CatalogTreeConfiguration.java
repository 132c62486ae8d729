/*
 * Holds the catalog tree settings as plain getter and setter pairs: a servlet context kept as an
 * untyped object, the permission-type comparison text that PurviewTypeComparator parses, and a
 * resource permission authorization string.
 */
package bof.catalogtree;

public class CatalogTreeConfiguration
{
	/**
	 * Typed as Object, so callers must cast it to the servlet API type themselves.
	 */
	private Object servletContext;
    // purview type compare configuration
    private String purviewTypeCompare;
    private String resourcePermissionAuthorization;

    public String getPurviewTypeCompare()
    {
        return purviewTypeCompare;
    }

    public void setPurviewTypeCompare(String purviewTypeCompare)
    {
        this.purviewTypeCompare = purviewTypeCompare;
    }

    public String getResourcePermissionAuthorization()
    {
        return resourcePermissionAuthorization;
    }

    public void setResourcePermissionAuthorization(String resourcePermissionAuthorization)
    {
        this.resourcePermissionAuthorization = resourcePermissionAuthorization;
    }

	public Object getServletContext() {
		return servletContext;
	}

	public void setServletContext(Object servletContext) {
		this.servletContext = servletContext;
	}
}
