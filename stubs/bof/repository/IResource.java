// Stand-in for the host platform's IResource: a resource of the repository.
package bof.repository;

public interface IResource
{
    String getId();

    String getName();

    String getAlias();

    String getDesc();
}
