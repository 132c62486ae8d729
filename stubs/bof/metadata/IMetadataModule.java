// Stand-in for the host platform's IMetadataModule.
package bof.metadata;

public interface IMetadataModule
{
    void addDocument(String resId);

    void deleteDocument(String resId);
}
