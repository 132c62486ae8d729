// Stand-in for the host platform's MessageHelper.
package bof.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Reads the messages of an error-code enum from the UTF-8 properties file beside it
 * (CatalogTreeErrorCode.properties for CatalogTreeErrorCode).
 */
public class MessageHelper
{
    private final Properties messages = new Properties();

    private MessageHelper(Class<?> type)
    {
        InputStream is = type.getResourceAsStream(type.getSimpleName() + ".properties");
        if (is != null) {
            try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                messages.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read messages of " + type.getName(), e);
            }
        }
    }

    public static MessageHelper getInstance(Class<?> type)
    {
        return new MessageHelper(type);
    }

    /**
     * The message of the key, or the key itself when the file has none.
     */
    public String getMessage(String key)
    {
        return messages.getProperty(key, key);
    }
}
