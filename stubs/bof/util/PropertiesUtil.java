// Stand-in for the host platform's PropertiesUtil.
package bof.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A properties file read from the class path, e.g. bioffice.properties.
 */
public class PropertiesUtil
{
    private final Properties properties = new Properties();

    public PropertiesUtil(String resourceName)
    {
        try (InputStream is = PropertiesUtil.class.getClassLoader().getResourceAsStream(resourceName)) {
            if (is == null)
                throw new IllegalStateException(resourceName + " is not on the class path");
            properties.load(is);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resourceName, e);
        }
    }

    public String getValue(String key)
    {
        return properties.getProperty(key);
    }
}
