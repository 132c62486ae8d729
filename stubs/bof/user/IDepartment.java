// Stand-in for the host platform's IDepartment: a group that is a department.
package bof.user;

public interface IDepartment extends IGroup
{
}
