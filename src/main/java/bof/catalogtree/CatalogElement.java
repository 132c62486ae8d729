/*
 * Wraps a ResourceTreeNode as a catalog element, passing id, name, alias, description, type, order
 * and dates straight through to the node and reading display flags out of the node's JSON extended
 * string. Child and folder status come from the type sets held by the CatalogTreeModule singleton.
 * Assigned and effective permissions are computed lazily through ResourcePermissionBO and cached
 * on the instance, so repeated calls reuse the first result.
 */
package bof.catalogtree;

import bof.net.sf.json.JSONObject;
import bof.repository.IResourceDate;
import bof.util.JSONFields;

import java.util.Date;

@JSONFields(fields = {"id", "name", "alias", "desc", "hasChild", "type", "hiddenInBrowse", "extended",
	"customImage" })
public class CatalogElement implements ISecurityResource, ICatalogElement, IResourceDate
{
    private ResourceTreeNode node;
    private ResourcePermission permissions;
    private ResourcePermission assignedPermissions;

    public CatalogElement(ResourceTreeNode node)
    {
        this.node = node;
    }
    
    public String getAlias()
    {
        return node.getAlias();
    }

    public String getId()
    {
        return node.getId();
    }

    public String getName()
    {
        return node.getName();
    }

    public String getAssignedPermissionXML()
    {
        return node.getPermission();
    }

    public String getDesc()
    {
        return node.getDesc();
    }

    public String getType()
    {
        return node.getType();
    }

    // An element has children unless its type is in the module's nonChilds set, so a type missing
    // from both sets counts as having children but not as a folder.
    public boolean isHasChild()
    {
        return !CatalogTreeModule.getInstance().nonChilds.contains(getType());
    }

    public boolean isFolder()
    {
        return CatalogTreeModule.getInstance().folderType.contains(getType());
    }

    public int getOrder()
    {
        return this.node.getOrder();
    }

    public String getExtended()
    {
        return this.node.getExtended();
    }
    
    // A null extended string means no flags are set; otherwise it must parse as a JSON object, and
    // only the string true, in any letter case, hides the element, so TRUE hides it and yes does
    // not.
    public boolean isHiddenInBrowse()
    {
    	String extended = this.node.getExtended();
    	if (extended == null)
    		return false;
    	JSONObject json = new JSONObject(extended);
    	return json.has("hiddenInBrowse") && "true".equalsIgnoreCase(json.getString("hiddenInBrowse"));
    }
    
    public String getCustomImage()
    {
    	String extended = this.node.getExtended();
    	if(extended == null)
    		return null;
    	JSONObject json = new JSONObject(extended);
    	if(json.has("customImage"))
    	{
    	    return json.getString("customImage");
    	}
    	return null;
    }

    // Parses the node's permission XML once and caches the result; later calls return the cached
    // object even if the node's permission text changes afterwards.
    public ResourcePermission getAssignedPermission()
    {
        if (this.assignedPermissions == null)
        {
            this.assignedPermissions = ResourcePermissionBO.getInstance().parserPermissions(this.node.getId(), this.node.getPermission());
        }
        return this.assignedPermissions;
    }
    
    // With noCache true, re-parses through the non-caching parser and replaces the instance cache,
    // so the next plain getAssignedPermission call also sees the fresh result.
    public ResourcePermission getAssignedPermission(boolean noCache)
    {
    	if (noCache)
    	{
            this.assignedPermissions = ResourcePermissionBO.getInstance().parserPermissionsNoCache(this.node.getId(), this.node.getPermission());
            return this.assignedPermissions;
    	}
        return getAssignedPermission();
    }

    // Effective permissions are computed from this whole element and cached separately from the
    // assigned ones, so refreshing one cache leaves the other untouched.
    public ResourcePermission getPermission()
    {
        if (this.permissions == null)
        {
            this.permissions = ResourcePermissionBO.getInstance().calculatePermissions(this);
        }
        return this.permissions;
    }

    public Date getCreatedDate()
    {
        return this.node.getCreatedDate();
    }

    public Date getLastModifiedDate()
    {
        return this.node.getLastModifiedDate();
    }

    // Dates come only from the backing node, so both setters reject every write.
    public void setCreatedDate(Date createdDate)
    {
        throw new UnsupportedOperationException();
    }

    public void setLastModifiedDate(Date lastModifiedDate)
    {
        throw new UnsupportedOperationException();
    }
    
    // Replaces only the node; both cached permission fields keep the values computed from the
    // previous node.
    public void setNode(ResourceTreeNode node)
    {
        this.node = node;
    }
    
    public ResourceTreeNode getNode()
    {
        return node;
    }
}
