// Stand-in for the host platform's session state: the session of a signed-in user, over an
// HTTP session or, for a Java caller, of its own.
package bof.state;

import bof.util.UUIDGenerator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class Session
{
    private final String id;
    private final HttpSession httpSession;
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private final Date created = new Date();
    String userName;
    boolean valid = true;

    Session(HttpSession httpSession)
    {
        this.httpSession = httpSession;
        this.id = httpSession == null ? UUIDGenerator.generate() : httpSession.getId();
    }

    public String getId()
    {
        return id;
    }

    public Date getCreated()
    {
        return created;
    }

    public String getUserName()
    {
        return userName;
    }

    public Object getAttribute(String name)
    {
        return httpSession != null ? httpSession.getAttribute(name) : attributes.get(name);
    }

    public void setAttribute(String name, Object value)
    {
        if (httpSession != null)
            httpSession.setAttribute(name, value);
        else
            attributes.put(name, value);
    }

    /**
     * Ends the session: its user is signed out.
     */
    public void invalidate()
    {
        valid = false;
        StateModule.sessions.remove(id);
        if (httpSession != null)
            httpSession.invalidate();
    }

    public boolean isValid()
    {
        return valid;
    }
}
