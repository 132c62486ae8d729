// Stand-in for the exporter and importer that the platform's other modules register: a catalog
// element other than a folder is written as <TYPE id path path2 name alias customImage/> and
// imported back under the parent ImportResources made from its path; the index and the database
// functions are read back from the text the DAO module writes.
package bof.framework;

import bof.catalogtree.CatalogElement;
import bof.catalogtree.CatalogTreeModule;
import bof.catalogtree.Exporter;
import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ImportResourceItem;
import bof.catalogtree.Importer;
import bof.metadata.MetadataModule;
import bof.repository.DAOModule;
import bof.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.commons.fileupload.FileItem;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ElementMigrator implements Exporter, Importer
{
    private final MetadataModule metadataModule;

    public ElementMigrator(MetadataModule metadataModule)
    {
        this.metadataModule = metadataModule;
    }

    /**
     * Every element but a folder: the importer rebuilds the folders from each item's path.
     */
    public boolean accept(ICatalogElement element)
    {
        return !((CatalogElement) element).isFolder();
    }

    public void export(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        List<CatalogElement> path = CatalogTreeModule.getInstance().getCatalogElementPath(element.getId());
        List<String> names = new ArrayList<String>();
        List<String> aliases = new ArrayList<String>();
        for (CatalogElement ancestor : path.subList(0, path.size() - 1)) {
            names.add(ancestor.getName());
            aliases.add(ancestor.getAlias());
        }
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute("", "", "id", "", element.getId());
        attrs.addAttribute("", "", "path", "", String.join("/", names));
        attrs.addAttribute("", "", "path2", "", String.join("/", aliases));
        attrs.addAttribute("", "", "name", "", element.getName());
        attrs.addAttribute("", "", "alias", "", element.getAlias());
        String customImage = ((CatalogElement) element).getCustomImage();
        if (customImage != null)
            attrs.addAttribute("", "", "customImage", "", customImage);
        handler.startElement("", "", element.getType(), attrs);
        handler.endElement("", "", element.getType());
    }

    public boolean accept(ImportResourceItem item)
    {
        return true;
    }

    /**
     * Creates the element under the parent, or takes over the one of the same id that
     * ImportResources left there.
     */
    public void importResource(ImportResourceItem item, CatalogElement parent)
    {
        CatalogTreeModule tree = CatalogTreeModule.getInstance();
        CatalogElement existing = tree.getResourceNodeById(item.getId());
        if (existing == null)
            tree.createCatalogElement(parent.getId(), item.getId(), item.getName(), item.getAlias(), "", 0,
                item.getType());
        else
            tree.updateCatalogElement(item.getId(), item.getAlias(), existing.getDesc());
        if (!StringUtil.isNullOrEmpty(item.getCustomImage()))
            tree.updateCatalogElementImage(item.getId(), item.getCustomImage());
    }

    /**
     * replaceIndex: the uploaded index replaces the metadata index. importFunction: each row
     * creates or updates a database function under DB_FUNCTIONS.
     */
    public void importByType(String type, Object[] params)
    {
        if (!type.equals("replaceIndex") && !type.equals("importFunction"))
            return;
        List<String[]> rows = readRows((FileItem) params[0]);
        if (type.equals("replaceIndex")) {
            List<String> ids = new ArrayList<String>();
            for (String[] row : rows)
                ids.add(row[0]);
            metadataModule.replaceIndex(ids);
            return;
        }
        CatalogTreeModule tree = CatalogTreeModule.getInstance();
        for (String[] row : rows) {
            if (row.length < 4)
                throw new IllegalArgumentException("错误的函数行：" + String.join("\t", row));
            if (tree.getResourceNodeById(row[0]) == null)
                tree.createCatalogElement(DAOModule.DB_FUNCTIONS, row[0], row[1], row[2], row[3], 0, "DB_FUNCTION");
            else
                tree.updateCatalogElement(row[0], row[2], row[3]);
        }
    }

    /**
     * The tab-separated rows of the file, its header line left out.
     */
    private List<String[]> readRows(FileItem file)
    {
        List<String[]> rows = new ArrayList<String[]>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8))) {
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null)
                if (!line.isEmpty())
                    rows.add(line.split("\t", -1));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file.getName(), e);
        }
        return rows;
    }
}
