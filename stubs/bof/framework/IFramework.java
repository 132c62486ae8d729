// Stand-in for the host platform's IFramework.
package bof.framework;

import javax.servlet.ServletContext;

public interface IFramework
{
    FrameworkConfiguration getFrameworkConfiguraion();

    /**
     * The web application's context, null outside a servlet container.
     */
    ServletContext getServletContext();
}
