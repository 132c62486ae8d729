/*
 * Pairs a found catalog element with the ids and display names of the entries on its path, built
 * once in the constructor from the module's element path. Equality and hash code use only the
 * element id, so results for the same element collapse into one in sets.
 */
package bof.catalogtree;

import bof.util.StringUtil;

import java.util.LinkedList;
import java.util.List;

public class CatalogSearchResult implements ICatalogSearchResult
{
    private ICatalogElement catalogElement;
    private LinkedList<String> idPath;
    private LinkedList<String> aliasPath;

    public CatalogSearchResult(ICatalogElement catalogElement)
    {
        this.catalogElement = catalogElement;
        this.idPath = new LinkedList<String>();
        this.aliasPath = new LinkedList<String>();
        List<CatalogElement> elementPathList = CatalogTreeModule.getInstance().getCatalogElementPath(
            catalogElement.getId());
        if (elementPathList != null)
        {
            // The last entry of the path is left out, so a three-entry path A, B, C yields ids and
            // names for A and B only; a null path leaves both lists empty.
            for (int i = 0; i < elementPathList.size() - 1; i++)
            // skip last
            {
                CatalogElement catalog = elementPathList.get(i);
                this.idPath.add(catalog.getId());
                String alias = catalog.getAlias();
                // Falls back to the name when the alias is null or empty, which keeps aliasPath
                // the same length as idPath.
                if (StringUtil.isNullOrEmpty(alias))
                {
                    alias = catalog.getName();
                }
                this.aliasPath.add(alias);
            }
        }
    }

    public ICatalogElement getCatalogElement()
    {
        return catalogElement;
    }

    public List<String> getIdPath()
    {
        return idPath;
    }

    public List<String> getAliasPath()
    {
        return aliasPath;
    }
    
    /**
     * Keyed on the element id alone so that it agrees with equals.
     */
    public int hashCode()
    {
        return this.catalogElement.getId().hashCode();
    }
    
    public boolean equals(Object obj)
    {
        if (obj instanceof CatalogSearchResult)
        {
            return this.catalogElement.getId().equals(((CatalogSearchResult)obj).getCatalogElement().getId());
        }
        return false;
    }
}
