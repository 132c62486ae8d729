package bof.catalogtree;

/**
 * Creates resources from the items of a migrate file; registered through
 * CatalogTreeModule.registerExporter.
 */
public interface Importer
{
    boolean accept(ImportResourceItem item);

    void importResource(ImportResourceItem item, CatalogElement parent);

    /**
     * Imports a file of a type the platform's own modules handle, e.g. importFunction.
     */
    void importByType(String type, Object[] params);
}
