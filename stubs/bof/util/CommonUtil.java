// Stand-in for the host platform's CommonUtil.
package bof.util;

import javax.servlet.ServletContext;

public class CommonUtil
{
    private static final CommonUtil instance = new CommonUtil();

    public static CommonUtil getInstance()
    {
        return instance;
    }

    /**
     * The key under which bioffice.properties holds a setting: a web application may name its own
     * key in a context parameter of the same name; otherwise the name itself.
     */
    public String getConfigKeyName(ServletContext context, String name)
    {
        if (context != null && !StringUtil.isNullOrEmpty(context.getInitParameter(name)))
            return context.getInitParameter(name);
        return name;
    }
}
