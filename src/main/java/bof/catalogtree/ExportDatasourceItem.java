package bof.catalogtree;

import java.util.ArrayList;
import java.util.List;

/**
 * A datasource named by a migrate file, with the schemas used in it.
 */
public class ExportDatasourceItem
{
    private String dsId;
    private List<String> schemas = new ArrayList<String>();

    public String getDsId()
    {
        return dsId;
    }

    public void setDsId(String dsId)
    {
        this.dsId = dsId;
    }

    public List<String> getSchemas()
    {
        return schemas;
    }
}
