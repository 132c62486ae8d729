/*
 * Contract for the permissions held on one node: an owner, an inherited flag and a list of items
 * that can be replaced whole or per role; setAssignee has one overload for each kind of principal.
 */
package bof.catalogtree;

import bof.user.IGroup;
import bof.user.IRole;
import bof.user.IUser;

import java.util.List;

/**
 * The permissions assigned to a node: owner, inheritance flag and items.
 */
public interface IResourcePermission
{
    boolean isInherited();

    void setInherited(boolean inherited);

    List<? extends IResourcePermissionItem> getPermissionItems();

    void setPermissions(List<ResourcePermissionItem> permissions);

    void setPermissionByRole(ResourcePermissionItem permission);

    IAssignee getOwner();

    void setOwner(IAssignee assignee);

    void setAssignee(IUser user);

    void setAssignee(IRole role);

    void setAssignee(IGroup group);
}
