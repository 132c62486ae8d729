// Stand-in for the host platform's configuration: bof-config.xml in the folder that
// bioffice.properties names under configFileDir.
package bof.framework;

import bof.util.CommonUtil;
import bof.util.PropertiesUtil;
import bof.util.XmlUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;

public class FrameworkConfiguration
{
    private final File configDir;
    private final Document document;

    public FrameworkConfiguration(ServletContext context)
    {
        PropertiesUtil prop = new PropertiesUtil("bioffice.properties");
        configDir = new File(prop.getValue(CommonUtil.getInstance().getConfigKeyName(context, "configFileDir")));
        InputStream is = getConfigFile("bof-config.xml");
        if (is == null)
            throw new IllegalStateException("no bof-config.xml in " + configDir);
        document = XmlUtility.parse(is);
    }

    public Document getDocument()
    {
        return document;
    }

    /**
     * A file of the configuration folder, or null when it is absent.
     */
    public InputStream getConfigFile(String relativePath)
    {
        try {
            return new FileInputStream(new File(configDir, relativePath));
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
