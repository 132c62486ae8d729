/*
 * Builds a read-only assignee record from a user, role or group by copying its id, name and alias
 * at construction and tagging it with the matching AssigneeType, so later changes to the source
 * object are not seen here.
 */
package bof.catalogtree;

import bof.user.IGroup;
import bof.user.IRole;
import bof.user.IUser;

public class Assignee implements IAssignee
{
    private String id;
    private String name;
    private String alias;
    /**
     * Set only by whichever constructor ran; it is the only way callers can tell which kind of
     * principal the id refers to.
     */
    private AssigneeType type;

    public Assignee(IUser user)
    {
        this.id = user.getId();
        this.name = user.getName();
        this.alias = user.getAlias();
        this.type = AssigneeType.USER;
    }

    public Assignee(IRole role)
    {
        this.id = role.getId();
        this.name = role.getName();
        this.alias = role.getAlias();
        this.type = AssigneeType.ROLE;
    }

    public Assignee(IGroup group)
    {
        this.id = group.getId();
        this.name = group.getName();
        this.alias = group.getAlias();
        this.type = AssigneeType.GROUP;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getAlias()
    {
        return alias;
    }

    public AssigneeType getType()
    {
        return type;
    }
}
