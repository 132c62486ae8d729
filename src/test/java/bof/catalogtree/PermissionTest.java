/*
 * Exercises resource permissions of the catalog tree: items assigned by user, group and role,
 * their storage as XML on the tree node and in the operation log, inheritance to children by
 * apply-to scope, ownership, the ranking of purview types per element type, and an authorization
 * class loaded by name. Each test builds its own uniquely named folder as admin, commits through
 * nextRequest or signIn so the next read starts without request caches, then asks isAccessible or
 * assertAccessible as another user. describe flattens items into one string, so each assertion
 * checks assignee, level, scope and group descend together and in order.
 */
package bof.catalogtree;

import static bof.catalogtree.BrowseTest.*;
import static bof.catalogtree.HostSupport.*;
import static org.junit.Assert.*;

import bof.BOFException;
import bof.catalogtree.auth.GuardAuthorization;
import bof.state.StateModule;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PermissionTest
{
    /**
     * A null assignee prints as all; each item ends with a semicolon and shows descend only when
     * isGroupDescend is true, e.g. a SALES group READ item on FILE_ONLY with descend prints
     * GROUP:SALES READ FILE_ONLY descend;.
     */
    static String describe(List<? extends IResourcePermissionItem> items)
    {
        StringBuilder buff = new StringBuilder();
        for (IResourcePermissionItem item : items)
            buff.append(item.getAssignee() == null ? "all" : item.getAssignee().getType() + ":" + item.getAssignee().getId())
                .append(' ').append(item.getPurviewType()).append(' ').append(item.getPermissionApplyToScope())
                .append(item.isGroupDescend() ? " descend" : "").append(';');
        return buff.toString();
    }

    @Test
    public void assignedPermissionsAreKeptAsTheNodesXmlAndLogged()
    {
        CatalogTreeModule m = signIn("admin");
        String n = folder("DEFAULT_TREENODE", unique("assign")).getId();
        operationLog.clear();
        m.setAssignedPermissionByUser(n, "u_carol", "READ", true, "FOLDER_FILE");
        // A second call for the same user replaces carol's earlier item, so only her WRITE item
        // appears in the read-back below.
        m.setAssignedPermissionByUser(n, "u_carol", "WRITE", true, "FOLDER_FILE");
        // Group items take a further flag, which reads back as isGroupDescend and prints as
        // descend.
        m.setAssignedPermissionByGroup(n, "SALES", "READ", false, "FILE_ONLY", true);
        m.setAssignedPermissionByRole(n, "ANALYSTS", "ALL", true, "FOLDER_ONLY");
        nextRequest();
        // The no-cache read after nextRequest goes to the stored node rather than to anything this
        // request cached.
        IResourcePermission perm = m.getAssignedPermissionsNoCache(n);
        assertEquals("USER:u_carol WRITE FOLDER_FILE descend;GROUP:SALES READ FILE_ONLY descend;ROLE:ANALYSTS ALL FOLDER_ONLY descend;",
            describe(perm.getPermissionItems()));
        assertFalse(perm.isInherited());
        assertFalse(m.canInherited(n));
        assertEquals("u_admin", perm.getOwner().getId());
        // The items are kept as XML in the node's permission string, where a role item is written
        // with a role attribute.
        assertTrue(m.getResourceNodeById(n).getNode().getPermission().contains("role=\"ANALYSTS\""));
        assertEquals(PurviewType.ALL, m.getAssignedPermissionItemByRole("ANALYSTS", n).getPurviewType());
        assertNull(m.getAssignedPermissionItemByRole("ADMINS", n));
        // The log entry is matched on its rendered text, which spells out the assignee type, id,
        // group inheritance, scope and the level in words.
        assertTrue(operationLog.stream().anyMatch(e -> e.contains("资源授权") && e.contains("授权对象类型：组;对象ID：SALES;组继承：true;应用范围:FILE_ONLY;权限级别:读")));

        ResourcePermissionItem none = new ResourcePermissionItem();
        none.setPurviewType(PurviewType.NONE);
        none.setPermissionApplyToScope(PermissionApplyToScope.NONE);
        // An item with purview NONE and scope NONE removes the role's existing item; an unknown
        // role is refused with CATALOG_SECURITY_ROLE_DELETED instead of being stored.
        m.setAssignedPermission(n, "ANALYSTS", none);
        assertNull(m.getAssignedPermissionItemByRole("ANALYSTS", n));
        assertEquals(CatalogTreeErrorCode.CATALOG_SECURITY_ROLE_DELETED, errorOf(() -> m.setAssignedPermission(n, "GONE", none)));

        // Ownership can go to a role as well as a user; the no-cache read below confirms the
        // stored owner type.
        m.setOwner(n, "ANALYSTS", AssigneeType.ROLE);
        nextRequest();
        assertEquals(AssigneeType.ROLE, m.getAssignedPermissionsNoCache(n).getOwner().getType());
        // alice holds ANALYSTS, so she now owns it
        assertTrue(signIn("alice").isAccessible(n, PurviewType.OWNER));
        // carol is not the owner of n and holds no item on it, so replacing its list fails with
        // NO_PERMISSION.
        assertEquals(CatalogTreeErrorCode.NO_PERMISSION, errorOf(() -> signIn("carol").setAssignedPermissions(n, true, Arrays.asList())));
    }

    @Test
    public void inheritedPermissionsFollowTheScopes()
    {
        CatalogTreeModule m = signIn("admin");
        String p = folder("DEFAULT_TREENODE", unique("inherit")).getId();
        String childFolder = folder(p, "folder").getId();
        String childFile = element(p, "file", "SIMPLE_REPORT").getId();
        // Three user items differ only in scope: FOLDER_ONLY should reach the child folder,
        // FILE_ONLY the child file, and NONE stays on p.
        List<ResourcePermissionItem> items = items(PermissionApplyToScope.FOLDER_ONLY, "u_carol", "READ");
        items.addAll(items(PermissionApplyToScope.FILE_ONLY, "u_bob", "READ"));
        items.addAll(items(PermissionApplyToScope.NONE, "u_alice", "READ"));
        m.setAssignedPermissionByRole(p, "ANALYSTS", "READ", true, "FOLDER_FILE");
        // The stored role item is copied into the list, since setAssignedPermissions is given the
        // whole list to write for p.
        items.add(new ResourcePermissionItem(m.getAssignedPermissionItemByRole("ANALYSTS", p)));
        m.setAssignedPermissions(p, false, items);
        nextRequest();
        assertEquals("USER:u_carol READ FOLDER_ONLY descend;ROLE:ANALYSTS READ FOLDER_FILE descend;",
            describe(m.getInheritedPermissions(childFolder)));
        assertEquals("USER:u_bob READ FILE_ONLY descend;ROLE:ANALYSTS READ FOLDER_FILE descend;",
            describe(m.getInheritedPermissions(childFile)));
        assertEquals("ROLE:ANALYSTS READ FOLDER_FILE descend;", describe(m.getInheritedPermissionsByRole(childFile, "ANALYSTS")));
        assertEquals(PurviewType.READ, m.getInheritedPermissionItemByRole("ANALYSTS", childFile).getPurviewType());
        // alice's NONE-scoped item is not passed down to any child.
        assertNull(m.getInheritedPermissionItemByRole("u_alice", childFile));
        // The items set on p are its own, so p's inherited list is empty and no role item is found
        // among inherited ones.
        assertTrue(m.getInheritedPermissions(p).isEmpty());
        assertNull(m.getInheritedPermissionItemByRole("ANALYSTS", p));

        assertTrue(signIn("carol").isAccessible(childFolder, PurviewType.READ));
        // Scope decides access here: carol's FOLDER_ONLY item does not reach the file, and bob's
        // FILE_ONLY item below does not reach the folder.
        assertFalse(signIn("carol").isAccessible(childFile, PurviewType.READ));
        assertTrue(signIn("bob").isAccessible(childFile, PurviewType.READ));
        assertFalse(signIn("bob").isAccessible(childFolder, PurviewType.READ));
        assertTrue(signIn("alice").isAccessible(p, PurviewType.READ));
        assertTrue("through her role", signIn("alice").isAccessible(childFile, PurviewType.READ));
    }

    @Test
    public void unknownAssigneesReadBackAsDeleted()
    {
        CatalogTreeModule m = signIn("admin");
        String n = folder("DEFAULT_TREENODE", unique("deleted")).getId();
        ResourceTreeNode node = m.getResourceNodeById(n).getNode();
        // The XML is written straight onto the node, so its assignees never go through the
        // assignment calls that check for known roles, groups and users; the group item's
        // group_descend false is why it prints without descend.
        node.setPermission("<Permissions inherited=\"true\" user=\"u_gone\"><Permission role=\"R_GONE\" perm=\"READ\" descend=\"FOLDER_FILE\"/>"
            + "<Permission group=\"G_GONE\" perm=\"READ\" descend=\"NONE\" group_descend=\"false\"/><Permission user=\"u_gone\" perm=\"WRITE\" descend=\"NONE\"/></Permissions>");
        // The DAO update stores the raw XML, and nextRequest drops whatever the request had
        // cached.
        ResourceTreeNodeDAO.getInstance().update(node);
        nextRequest();
        ResourcePermission perm = (ResourcePermission) m.getAssignedPermissionsNoCache(n);
        // Unknown assignees keep their ids but read back with a placeholder name per type, for the
        // owner as for every item.
        assertEquals("Deleted User", perm.getOwner().getName());
        assertEquals("u_gone", perm.getOwner().getId());
        assertEquals("ROLE:R_GONE READ FOLDER_FILE descend;GROUP:G_GONE READ NONE;USER:u_gone WRITE NONE descend;", describe(perm.getPermissionItems()));
        assertEquals(Arrays.asList("Deleted Role", "Deleted Group", "Deleted User"), Arrays.asList(
            perm.getPermissionItems().get(0).getAssignee().getName(), perm.getPermissionItems().get(1).getAssignee().getName(),
            perm.getPermissionItems().get(2).getAssignee().getName()));
    }

    @Test
    public void accessComesFromAdminOwnerUserRoleAndGroup()
    {
        CatalogTreeModule m = signIn("admin");
        String f = folder("DEFAULT_TREENODE", unique("access")).getId();
        String byGroupOwner = element(f, "owned", "SIMPLE_REPORT").getId();
        String byParentGroupOwner = element(f, "owned2", "SIMPLE_REPORT").getId();
        String byGroup = element(f, "group", "SIMPLE_REPORT").getId();
        String byGroupNoDescend = element(f, "group2", "SIMPLE_REPORT").getId();
        // f's list carries no user item, so alice gets nothing from the folder and each element's
        // access below comes from its owner or its own group item.
        m.setAssignedPermissions(f, false, items(PermissionApplyToScope.NONE));
        m.setOwner(byGroupOwner, "SALES_NORTH", AssigneeType.GROUP);
        // Ownership goes to SALES, the parent group of alice's SALES_NORTH, which the assertion
        // below shows does not reach her.
        m.setOwner(byParentGroupOwner, "SALES", AssigneeType.GROUP);
        // The last argument is the group-descend flag: with true, members of subgroups such as
        // SALES_NORTH match the SALES item; with false, as on the next line, they do not.
        m.setAssignedPermissionByGroup(byGroup, "SALES", "READ", false, "NONE", true);
        m.setAssignedPermissionByGroup(byGroupNoDescend, "SALES", "READ", false, "NONE", false);
        nextRequest();
        // Admin reaches ALL on f although f's items name nobody.
        assertTrue(m.isAccessible(f, PurviewType.ALL));

        CatalogTreeModule alice = signIn("alice");
        assertTrue(alice.isAccessible(byGroupOwner, PurviewType.ALL));
        assertFalse("a group owner counts for its own members only", alice.isAccessible(byParentGroupOwner, PurviewType.REF));
        assertTrue("alice is in SALES_NORTH, below SALES", alice.isAccessible(byGroup, PurviewType.READ));
        assertFalse(alice.isAccessible(byGroup, PurviewType.WRITE));
        assertFalse(alice.isAccessible(byGroupNoDescend, PurviewType.READ));
        // The string form of the check ranks like the enum form; alice has no REF on f.
        assertFalse(alice.isCatalogElementAccessible(f, "REF"));
        assertFalse(alice.isAccessible("missing", PurviewType.REF));
        try {
            alice.assertAccessible(byGroup, PurviewType.WRITE);
            fail();
        } catch (BOFException e) {
            assertEquals(CatalogTreeErrorCode.NO_PERMISSION, e.getErrorCode());
            // The detail names the element and the missing level in words, prefixed by a space.
            assertEquals(" 您对 group 没有“写”权限", e.getDetail());
        }
        // carol lists the roots before alice is checked against SELF_u_carol, carol's personal
        // folder.
        signIn("carol").getRootElements();
        assertEquals("another user's personal folder", CatalogTreeErrorCode.NO_PERMISSION,
            errorOf(() -> signIn("alice").assertAccessible("SELF_u_carol", PurviewType.WRITE)));

        ((StateModule) alice.getStateModule()).setSessionAttribute("IgnorePermissionAndStatus", true);
        alice = nextRequest();
        assertTrue(alice.isAccessible(byGroupNoDescend, PurviewType.ALL));
    }

    @Test
    public void purviewTypesRankByElementType()
    {
        CatalogTreeModule m = signIn("admin");
        String f = folder("DEFAULT_TREENODE", unique("rank")).getId();
        String metric = element(f, "metric", "METRIC_REPORT").getId();
        String plain = element(f, "plain", "SIMPLE_REPORT").getId();
        // In the METRIC_REPORT ranking SAVE sits above READ and below AUDIT, so READ and SAVE pass
        // and AUDIT fails.
        m.setAssignedPermissionByUser(metric, "u_carol", "SAVE", false, "NONE");
        m.setAssignedPermissionByUser(plain, "u_carol", "ALL", false, "NONE");
        CatalogTreeModule c = signIn("carol");
        assertTrue(c.isAccessible(metric, PurviewType.READ));
        assertTrue(c.isAccessible(metric, PurviewType.SAVE));
        assertFalse(c.isAccessible(metric, PurviewType.AUDIT));
        assertTrue(c.isAccessible(plain, PurviewType.WRITE));
        // The default ranking has no AUDIT, so even ALL does not imply it, and OWNER ranks above
        // ALL.
        assertFalse("AUDIT does not rank for the other types", c.isAccessible(plain, PurviewType.AUDIT));
        assertFalse(c.isAccessible(plain, PurviewType.OWNER));
        assertEquals(Arrays.asList("NONE", "REF", "READ", "SAVE", "AUDIT", "WRITE", "ALL", "OWNER"), c.getPurviewTypes("METRIC_REPORT"));
        assertEquals(Arrays.asList(Arrays.asList("NONE", "REF", "READ", "WRITE", "ALL", "OWNER")), c.getPurviewTypeOrders("DEFAULT"));
        // compare returns the difference of ranks: in the default order NONE 0, REF 1, READ 2,
        // WRITE 3, ALL 4, OWNER 5, so READ against ALL gives 2 - 4 = -2.
        assertEquals(-2, PurviewTypeComparator.getInstance().compare("SIMPLE_REPORT", PurviewType.READ, PurviewType.ALL));
    }

    @Test
    public void anExternalAuthorizationDecidesForTheTypesItValidates()
    {
        CatalogTreeModule m = signIn("admin");
        String f = folder("DEFAULT_TREENODE", unique("guard")).getId();
        String guarded = element(f, "g", "GUARDED").getId();
        m.setAssignedPermissionByUser(guarded, "u_bob", "READ", false, "NONE");
        m.setAssignedPermissionByUser(guarded, "u_alice", "READ", false, "NONE");
        CatalogTreeConfiguration config = m.getConfig();
        // A class name that cannot be loaded makes the next check fail with AUTH_INIT_FAIL; the
        // finally block restores the guard class because the configuration is shared by the JVM's
        // other tests.
        config.setResourcePermissionAuthorization("bof.catalogtree.auth.NoSuchAuthorization");
        try {
            assertEquals(CatalogTreeErrorCode.AUTH_INIT_FAIL, errorOf(() -> m.isAccessible(guarded, PurviewType.READ)));
        } finally {
            config.setResourcePermissionAuthorization(GuardAuthorization.class.getName());
        }
        // GuardAuthorization returns 1 for carol, which grants even WRITE though carol holds no
        // item on the element.
        assertTrue(signIn("carol").isAccessible(guarded, PurviewType.WRITE));
        // config has run once by now: after the failed load and one successful check.
        assertEquals(1, GuardAuthorization.configured);
        // bob's answer 2 denies despite his own READ item, and assertAccessible turns the denial
        // into NO_PERMISSION.
        assertFalse(signIn("bob").isAccessible(guarded, PurviewType.READ));
        assertEquals(CatalogTreeErrorCode.NO_PERMISSION, errorOf(() -> signIn("bob").assertAccessible(guarded, PurviewType.READ)));
        // alice's answer 3 gives no verdict, so her READ item decides and does not cover WRITE.
        assertTrue("no opinion: the permissions decide", signIn("alice").isAccessible(guarded, PurviewType.READ));
        assertFalse(signIn("alice").isAccessible(guarded, PurviewType.WRITE));
        // The folder is not GUARDED, so shallValidate is false for it and the guard is not
        // consulted.
        assertTrue("other types are not asked", signIn("bob").isAccessible(f, PurviewType.REF));
    }
}
