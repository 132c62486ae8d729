package bof.catalogtree;

/**
 * Kind of principal a permission item or an owner names.
 */
public enum AssigneeType
{
    USER, ROLE, GROUP
}
