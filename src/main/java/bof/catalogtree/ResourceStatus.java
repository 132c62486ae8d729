package bof.catalogtree;

/**
 * Audit status of a tree node, stored by name in c_status.
 */
public enum ResourceStatus
{
    NULL, WAITING, IMPORTWAITING
}
