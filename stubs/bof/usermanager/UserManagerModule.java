// Stand-in for the host platform's user manager: users, roles, groups and function rights read
// from the directory file beside it (directory.xml).
package bof.usermanager;

import bof.BOFException;
import bof.state.IStateModule;
import bof.user.IDepartment;
import bof.user.IGroup;
import bof.user.IRole;
import bof.user.IUser;
import bof.util.CommonErrorCode;
import bof.util.StringUtil;
import bof.util.XmlUtility;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UserManagerModule implements IUserManagerModule
{
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Role> roles = new LinkedHashMap<String, Role>();
    private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    private final IStateModule stateModule;

    public UserManagerModule(IStateModule stateModule)
    {
        this.stateModule = stateModule;
        InputStream is = getClass().getResourceAsStream("directory.xml");
        Element root = XmlUtility.parse(is).getDocumentElement();
        NodeList list = root.getElementsByTagName("role");
        for (int i = 0; i < list.getLength(); i++) {
            Role role = new Role((Element) list.item(i));
            roles.put(role.getId(), role);
        }
        list = root.getElementsByTagName("group");
        for (int i = 0; i < list.getLength(); i++) {
            Group group = new Group((Element) list.item(i));
            groups.put(group.getId(), group);
        }
        list = root.getElementsByTagName("user");
        for (int i = 0; i < list.getLength(); i++) {
            User user = new User((Element) list.item(i));
            users.put(user.getId(), user);
        }
    }

    private static List<String> ids(String text)
    {
        List<String> result = new ArrayList<String>();
        for (String id : text.split(","))
            if (!id.trim().isEmpty())
                result.add(id.trim());
        return result;
    }

    public IUser getUserById(String id)
    {
        return users.get(id);
    }

    public IUser getUserByName(String name)
    {
        for (User user : users.values())
            if (user.getName().equals(name))
                return user;
        return null;
    }

    public IRole getRoleById(String id)
    {
        return roles.get(id);
    }

    public IGroup getGroupById(String id)
    {
        return groups.get(id);
    }

    public boolean isAdmin(String userId)
    {
        User user = users.get(userId);
        return user != null && user.admin;
    }

    public List<? extends IDepartment> getAllDepartmentsOfUser(String userId)
    {
        List<Group> result = new ArrayList<Group>();
        User user = users.get(userId);
        if (user != null)
            for (String id : user.groupIds)
                if (groups.containsKey(id))
                    result.add(groups.get(id));
        return result;
    }

    public List<? extends IRole> getAllRolesOfUser(String userId)
    {
        List<Role> result = new ArrayList<Role>();
        User user = users.get(userId);
        if (user != null)
            for (String id : user.roleIds)
                if (roles.containsKey(id))
                    result.add(roles.get(id));
        return result;
    }

    public IDepartment getParentDepartment(String departmentId)
    {
        Group group = groups.get(departmentId);
        return group == null ? null : groups.get(group.parentId);
    }

    public IUser getCurrentUser()
    {
        return stateModule.getCurrentUser();
    }

    /**
     * An admin has every function right; anybody else those of the roles he holds.
     */
    public boolean isCurUserFuncTypeAccessible(String function)
    {
        IUser user = getCurrentUser();
        if (user == null)
            return false;
        if (isAdmin(user.getId()))
            return true;
        for (IRole role : getAllRolesOfUser(user.getId()))
            if (((Role) role).functions.contains(function))
                return true;
        return false;
    }

    public void assertCurFunctionAccessible(String function)
    {
        if (getCurrentUser() == null)
            throw new BOFException(CommonErrorCode.SESSION_INVALID);
        if (!isCurUserFuncTypeAccessible(function))
            throw new BOFException(CommonErrorCode.NO_FUNCTION_PERMISSION).setDetail(function);
    }

    public void logout()
    {
        stateModule.getSession().invalidate();
    }

    public static class User implements IUser
    {
        private final String id, name, alias;
        private final boolean admin;
        private final List<String> roleIds, groupIds;

        User(Element e)
        {
            id = e.getAttribute("id");
            name = e.getAttribute("name");
            alias = e.getAttribute("alias");
            admin = Boolean.parseBoolean(e.getAttribute("admin"));
            roleIds = ids(e.getAttribute("roles"));
            groupIds = ids(e.getAttribute("groups"));
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public String getAlias() { return alias; }
    }

    public static class Role implements IRole
    {
        private final String id, name, alias;
        private final List<String> functions;

        Role(Element e)
        {
            id = e.getAttribute("id");
            name = e.getAttribute("name");
            alias = e.getAttribute("alias");
            functions = ids(e.getAttribute("functions"));
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public String getAlias() { return alias; }
    }

    public static class Group implements IDepartment
    {
        private final String id, name, alias, parentId;

        Group(Element e)
        {
            id = e.getAttribute("id");
            name = e.getAttribute("name");
            alias = e.getAttribute("alias");
            parentId = StringUtil.isNullOrEmpty(e.getAttribute("parent")) ? null : e.getAttribute("parent");
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public String getAlias() { return alias; }
    }
}
