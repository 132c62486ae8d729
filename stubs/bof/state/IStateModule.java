// Stand-in for the host platform's IStateModule.
package bof.state;

import bof.user.IUser;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public interface IStateModule
{
    Object getRequestAttribute(String name);

    void setRequestAttribute(String name, Object value);

    Object getSessionAttribute(String name);

    IUser getCurrentUser();

    Session getSession();

    void setSession(HttpSession session);

    void setRequest(HttpServletRequest request);

    void dumpSessionsInfo(OutputStream os) throws IOException;
}
