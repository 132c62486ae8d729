package bof.catalogtree;

/**
 * How far down the tree a permission item is inherited (the descend attribute).
 */
public enum PermissionApplyToScope
{
    NONE, FILE_ONLY, FOLDER_ONLY, FOLDER_FILE
}
