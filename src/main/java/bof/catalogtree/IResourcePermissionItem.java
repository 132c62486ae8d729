package bof.catalogtree;

/**
 * One permission entry of a node.
 */
public interface IResourcePermissionItem
{
    IAssignee getAssignee();

    PurviewType getPurviewType();

    PermissionApplyToScope getPermissionApplyToScope();

    boolean isGroupDescend();
}
