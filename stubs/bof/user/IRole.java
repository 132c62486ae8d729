// Stand-in for the host platform's IRole.
package bof.user;

public interface IRole
{
    String getId();

    String getName();

    String getAlias();
}
