package bof.catalogtree;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;

/**
 * Writes the catalog elements of one kind into a migrate file; registered through
 * CatalogTreeModule.registerExporter.
 */
public interface Exporter
{
    boolean accept(ICatalogElement element);

    void export(ICatalogElement element, TransformerHandler handler) throws SAXException;
}
