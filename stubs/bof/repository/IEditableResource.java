// Stand-in for the host platform's IEditableResource.
package bof.repository;

public interface IEditableResource extends IResource
{
    void setAlias(String alias);

    void setDesc(String desc);
}
