package bof.catalogtree;

/**
 * A user, role or group that is given a permission or owns a node.
 */
public interface IAssignee
{
    String getId();

    String getName();

    String getAlias();

    AssigneeType getType();
}
