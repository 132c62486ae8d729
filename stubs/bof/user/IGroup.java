// Stand-in for the host platform's IGroup.
package bof.user;

public interface IGroup
{
    String getId();

    String getName();

    String getAlias();
}
