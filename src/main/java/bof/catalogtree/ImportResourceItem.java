/*
 * Carries one resource of a migrate file through import: the identity and placement given to the
 * constructor, plus the datasource, the existence flag, the remark and the source DOM element,
 * which are filled in later through setters. The JSONFields list names every field except element.
 */
package bof.catalogtree;

import bof.util.JSONFields;

import org.w3c.dom.Element;

/**
 * One resource of a migrate file: where it goes, whether it exists, and its conflict remark.
 */
@JSONFields(fields = { "id", "type", "path", "path2", "name", "alias", "customImage", "datasource", "exists",
    "remark" })
public class ImportResourceItem
{
    private String id;
    private String type;
    private String path;
    private String path2;
    private String name;
    private String alias;
    private String customImage;
    private String datasource;
    private boolean exists;
    private String remark;
    private Element element;

    // datasource, remark and element stay null, and exists stays false, until their setters are
    // called.
    public ImportResourceItem(String id, String type, String path, String path2, String name, String alias,
        String customImage)
    {
        this.id = id;
        this.type = type;
        this.path = path;
        this.path2 = path2;
        this.name = name;
        this.alias = alias;
        this.customImage = customImage;
    }

    public String getId()
    {
        return id;
    }

    public String getType()
    {
        return type;
    }

    public String getPath()
    {
        return path;
    }

    // Of the constructor's values only path, alias and customImage can change later; id, type,
    // path2 and name have getters only.
    public void setPath(String path)
    {
        this.path = path;
    }

    public String getPath2()
    {
        return path2;
    }

    public String getName()
    {
        return name;
    }

    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public String getCustomImage()
    {
        return customImage;
    }

    public void setCustomImage(String customImage)
    {
        this.customImage = customImage;
    }

    public String getDatasource()
    {
        return datasource;
    }

    public void setDatasource(String datasource)
    {
        this.datasource = datasource;
    }

    public boolean isExists()
    {
        return exists;
    }

    public void setExists(boolean exists)
    {
        this.exists = exists;
    }

    public String getRemark()
    {
        return remark;
    }

    public void setRemark(String remark)
    {
        this.remark = remark;
    }

    public Element getElement()
    {
        return element;
    }

    public void setElement(Element element)
    {
        this.element = element;
    }
}
