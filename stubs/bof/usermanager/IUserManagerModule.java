// Stand-in for the host platform's IUserManagerModule.
package bof.usermanager;

import bof.user.IDepartment;
import bof.user.IGroup;
import bof.user.IRole;
import bof.user.IUser;

import java.util.List;

public interface IUserManagerModule
{
    IUser getUserById(String id);

    IRole getRoleById(String id);

    IGroup getGroupById(String id);

    boolean isAdmin(String userId);

    List<? extends IDepartment> getAllDepartmentsOfUser(String userId);

    List<? extends IRole> getAllRolesOfUser(String userId);

    IDepartment getParentDepartment(String departmentId);

    IUser getCurrentUser();

    boolean isCurUserFuncTypeAccessible(String function);

    void assertCurFunctionAccessible(String function);

    void logout();
}
