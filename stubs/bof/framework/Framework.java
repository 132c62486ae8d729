// Stand-in for the host platform's framework: its configuration and servlet context.
package bof.framework;

import javax.servlet.ServletContext;

public class Framework implements IFramework
{
    private final ServletContext servletContext;
    private final FrameworkConfiguration configuration;

    public Framework(ServletContext servletContext)
    {
        this.servletContext = servletContext;
        this.configuration = new FrameworkConfiguration(servletContext);
    }

    public FrameworkConfiguration getFrameworkConfiguraion()
    {
        return configuration;
    }

    public ServletContext getServletContext()
    {
        return servletContext;
    }
}
