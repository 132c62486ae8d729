/*
 * Holds one permission entry: who it is granted to, its purview type, the part of the tree it
 * applies to, and whether a group grant reaches sub-departments. It is built empty, copied from
 * another item, or read from an XML element whose attributes name a user, role or group, the
 * purview type and the scope. An assignee id that no longer resolves becomes a placeholder deleted
 * user, role or group, so the id survives a round trip.
 */
package bof.catalogtree;

import bof.user.IGroup;
import bof.user.IRole;
import bof.user.IUser;
import bof.util.StringUtil;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class ResourcePermissionItem implements IResourcePermissionItem {
    private static final Logger log = Logger.getLogger(ResourcePermissionItem.class);
    
    private static final String ATTR_USER = "user";
    private static final String ATTR_ROLE = "role";
    private static final String ATTR_GROUP = "group";
    private static final String ATTR_PERM = "perm";
    private static final String ATTR_DESCEND = "descend";
    private static final String ATTR_GROUP_DESCEND = "group_descend";

    private IAssignee assignee;
    private PurviewType purviewType;
    private PermissionApplyToScope permissionApplyToScope;
    /**
     * Defaults to true. The XML constructor changes it only when a group attribute is present and
     * group_descend is non-empty.
     */
    private boolean groupDescend = true;

    public ResourcePermissionItem() {
    }

    public ResourcePermissionItem(IResourcePermissionItem perItem) {
        setAssignee(perItem.getAssignee());
        setGroupDescend(perItem.isGroupDescend());
        setPermissionApplyToScope(perItem.getPermissionApplyToScope());
        setPurviewType(perItem.getPurviewType());
    }

    /**
     * The user, role and group attributes are read in that order, and each one present calls
     * setAssignee, so if several are set the last one wins. Attributes that are null or empty are
     * skipped.
     */
    public ResourcePermissionItem(Element element) {
        String id = element.getAttribute(ATTR_USER);
        if (!StringUtil.isNullOrEmpty(id)) {
            setAssignee(CatalogTreeModule.getInstance().getUserManagerModule().getUserById(id));
            if(getAssignee() == null) {
                IUser user = new DeletedUser(id);
                setAssignee(user);
            }
        }

        id = element.getAttribute(ATTR_ROLE);
        if (!StringUtil.isNullOrEmpty(id)) {
            setAssignee(CatalogTreeModule.getInstance().getUserManagerModule().getRoleById(id));
            if(getAssignee() == null) {
                IRole role = new DeletedRole(id);
                setAssignee(role);
            }
        }

        id = element.getAttribute(ATTR_GROUP);
        if (!StringUtil.isNullOrEmpty(id)) {
            String groupDescend = element.getAttribute(ATTR_GROUP_DESCEND);
            if (!StringUtil.isNullOrEmpty(groupDescend)) {
                // parseBoolean yields true only for "true" in any letter case; any other non-empty
                // value turns group descent off.
                this.groupDescend = Boolean.parseBoolean(groupDescend);
            }

            setAssignee(CatalogTreeModule.getInstance().getUserManagerModule().getGroupById(id));
            if(getAssignee() == null) {
                IGroup group = new DeletedGroup(id);
                setAssignee(group);
            }
        }

        // valueOf throws IllegalArgumentException, so construction fails, when perm or descend is
        // not an exact constant name, including when it is absent.
        setPurviewType(PurviewType.valueOf(element.getAttribute(ATTR_PERM)));
        setPermissionApplyToScope(PermissionApplyToScope.valueOf(element.getAttribute(ATTR_DESCEND)));
    }

    public PermissionApplyToScope getPermissionApplyToScope() {
        return permissionApplyToScope;
    }

    public void setPermissionApplyToScope(PermissionApplyToScope descend) {
        this.permissionApplyToScope = descend;
    }

    public PurviewType getPurviewType() {
        return purviewType;
    }

    public void setPurviewType(PurviewType permission) {
        this.purviewType = permission;
    }

    public boolean isGroupDescend() {
        return groupDescend;
    }

    public void setGroupDescend(boolean groupDescend) {
        this.groupDescend = groupDescend;
    }

    public IAssignee getAssignee() {
        return assignee;
    }

    public void setAssignee(IAssignee assignee) {
        this.assignee = assignee;
    }

    /**
     * These overloads wrap the user, role or group in an Assignee, and null clears it. The
     * overload is chosen by the argument's static type, as in the XML constructor.
     */
    public void setAssignee (IUser user) {
        if (user == null) {
            assignee = null;
        } else {
            assignee = new Assignee (user);
        }
    }
     
    public void setAssignee (IRole role) {
        if (role == null) {
            assignee = null;
        } else {
            assignee = new Assignee (role);
        }
    }  
    
    public void setAssignee (IGroup group) {
        if (group == null) {
            assignee = null;
        } else {
            assignee = new Assignee (group);
        }
    }      
}
