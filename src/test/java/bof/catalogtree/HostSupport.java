package bof.catalogtree;

import bof.BOFException;
import bof.framework.Host;
import bof.metadata.MetadataModule;
import bof.state.StateModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Starts the host stand-in once per JVM, as the platform would, acts as a directory user and
 * builds small trees with unique names (the repository is shared by all tests).
 */
public class HostSupport
{
    /** Entries of the operation log, as the log module wrote them. */
    public static final List<String> operationLog = new CopyOnWriteArrayList<String>();

    private static boolean started;

    public static synchronized CatalogTreeModule start()
    {
        if (!started) {
            Host.start(null);
            Logger.getLogger("bof.operationlog").addAppender(new AppenderSkeleton() {
                protected void append(LoggingEvent event)
                {
                    operationLog.add(event.getRenderedMessage());
                }

                public void close()
                {
                }

                public boolean requiresLayout()
                {
                    return false;
                }
            });
            started = true;
        }
        return CatalogTreeModule.getInstance();
    }

    /**
     * Commits the work so far, then signs the user in on a new session and starts a request.
     */
    public static CatalogTreeModule signIn(String userName)
    {
        CatalogTreeModule module = start();
        module.getDaoModule().doCommit();
        ((StateModule) module.getStateModule()).signIn(userName);
        return module;
    }

    /**
     * Commits and starts the next request of the same user, with empty request caches.
     */
    public static CatalogTreeModule nextRequest()
    {
        CatalogTreeModule module = start();
        module.getDaoModule().doCommit();
        ((StateModule) module.getStateModule()).newRequest();
        return module;
    }

    public static MetadataModule metadata()
    {
        return (MetadataModule) start().getMetadataModule();
    }

    public static String unique(String name)
    {
        return name + "_" + Long.toHexString(System.nanoTime());
    }

    /** A folder of the parent's type, named and aliased alike. */
    public static CatalogElement folder(String parentId, String name)
    {
        return start().createFolder(parentId, name, name, "", null, false);
    }

    public static CatalogElement element(String parentId, String name, String type)
    {
        return start().createCatalogElement(parentId, null, name, name, "", 0, type);
    }

    /** The error code of what the call throws, or null when it throws nothing. */
    public static Enum<?> errorOf(Runnable call)
    {
        try {
            call.run();
            return null;
        } catch (BOFException e) {
            return e.getErrorCode();
        }
    }
}
