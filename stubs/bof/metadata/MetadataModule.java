// Stand-in for the host platform's metadata module: the index of resource ids.
package bof.metadata;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ArrayList;
import java.util.Set;

public class MetadataModule implements IMetadataModule
{
    private final Set<String> index = Collections.synchronizedSet(new LinkedHashSet<String>());

    public void addDocument(String resId)
    {
        index.add(resId);
    }

    public void deleteDocument(String resId)
    {
        index.remove(resId);
    }

    public List<String> getIndexedIds()
    {
        synchronized (index) {
            return new ArrayList<String>(index);
        }
    }

    public void replaceIndex(Collection<String> resIds)
    {
        synchronized (index) {
            index.clear();
            index.addAll(resIds);
        }
    }
}
