package bof.catalogtree;

import java.util.List;

/**
 * A found element with the id and alias paths of its ancestors.
 */
public interface ICatalogSearchResult
{
    ICatalogElement getCatalogElement();

    List<String> getIdPath();

    List<String> getAliasPath();
}
