// Stand-in for the host platform's IUser.
package bof.user;

public interface IUser
{
    String getId();

    String getName();

    String getAlias();
}
