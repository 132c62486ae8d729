// Stand-in for the host platform's web start: starts the host with the web application.
package bof.framework;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class HostListener implements ServletContextListener
{
    public void contextInitialized(ServletContextEvent event)
    {
        Host.start(event.getServletContext());
    }

    public void contextDestroyed(ServletContextEvent event)
    {
        Host.stop();
    }
}
