// Stand-in for the host platform's state module: request attributes live on the current request,
// session attributes on its session, and the current user is the one signed in.
package bof.state;

import bof.usermanager.UserManagerModule;
import bof.user.IUser;
import bof.util.XmlUtility;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StateModule implements IStateModule
{
    /** The sessions seen, by id. */
    static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    private final ThreadLocal<Session> session = new ThreadLocal<Session>();
    private final ThreadLocal<HttpServletRequest> httpRequest = new ThreadLocal<HttpServletRequest>();
    private final ThreadLocal<Map<String, Object>> requestAttributes = new ThreadLocal<Map<String, Object>>();
    private UserManagerModule userManagerModule;

    public void setUserManagerModule(UserManagerModule userManagerModule)
    {
        this.userManagerModule = userManagerModule;
    }

    public void setSession(HttpSession httpSession)
    {
        session.set(sessions.computeIfAbsent(httpSession.getId(), id -> new Session(httpSession)));
    }

    /**
     * Starts a request: it has no attributes yet, and its user is the one the container signed in.
     */
    public void setRequest(HttpServletRequest request)
    {
        httpRequest.set(request);
        requestAttributes.remove();
        if (session.get() != null)
            session.get().userName = request.getRemoteUser();
    }

    /**
     * For a Java caller: signs the user of this name in, on a new session, and starts a request.
     */
    public Session signIn(String userName)
    {
        Session s = new Session(null);
        s.userName = userName;
        sessions.put(s.getId(), s);
        session.set(s);
        newRequest();
        return s;
    }

    /**
     * For a Java caller: starts the next request of the same session, with no attributes.
     */
    public void newRequest()
    {
        httpRequest.remove();
        requestAttributes.set(new HashMap<String, Object>());
    }

    public Object getRequestAttribute(String name)
    {
        HttpServletRequest request = httpRequest.get();
        if (request != null)
            return request.getAttribute(name);
        return requestAttributes().get(name);
    }

    public void setRequestAttribute(String name, Object value)
    {
        HttpServletRequest request = httpRequest.get();
        if (request != null)
            request.setAttribute(name, value);
        else
            requestAttributes().put(name, value);
    }

    private Map<String, Object> requestAttributes()
    {
        if (requestAttributes.get() == null)
            requestAttributes.set(new HashMap<String, Object>());
        return requestAttributes.get();
    }

    public Object getSessionAttribute(String name)
    {
        Session s = session.get();
        return s == null ? null : s.getAttribute(name);
    }

    public void setSessionAttribute(String name, Object value)
    {
        session.get().setAttribute(name, value);
    }

    /**
     * The user signed in on this thread's session, or null when there is none or it has ended.
     */
    public IUser getCurrentUser()
    {
        Session s = session.get();
        if (s == null || !s.isValid() || s.userName == null)
            return null;
        return userManagerModule.getUserByName(s.userName);
    }

    public Session getSession()
    {
        return session.get();
    }

    /**
     * Writes the sessions seen as XML: id, user and creation time of each.
     */
    public void dumpSessionsInfo(OutputStream os) throws IOException
    {
        Document doc = XmlUtility.newDocument();
        Element root = doc.createElement("sessions");
        doc.appendChild(root);
        for (Session s : sessions.values()) {
            Element element = doc.createElement("session");
            element.setAttribute("id", s.getId());
            element.setAttribute("user", s.getUserName() == null ? "" : s.getUserName());
            element.setAttribute("created", s.getCreated().toString());
            root.appendChild(element);
        }
        os.write(XmlUtility.save(doc).getBytes(StandardCharsets.UTF_8));
    }
}
