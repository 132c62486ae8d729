package bof.catalogtree;

import bof.repository.IResource;

/**
 * A node of the catalog tree as seen by callers.
 */
public interface ICatalogElement extends IResource
{
    String getType();

    boolean isHasChild();

    boolean isHiddenInBrowse();
}
