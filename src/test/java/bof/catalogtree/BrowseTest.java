/*
 * Tests how the tree is browsed as different users: which roots and children each user gets, how
 * the complete-tree rows and leaf ids are built, that concurrent requests do not mix up their
 * results, and how page roots are recognised. A single fixture folder is built once, with per-node
 * permission items, and every test reads it after signing in as a user. The set, ids and items
 * helpers are statically imported by the other test classes.
 */
package bof.catalogtree;

import static bof.catalogtree.HostSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowseTest
{
    static String f, a, b, v, s, w, sub;

    /**
     * Turns elements into an id set so that assertions do not depend on the order the module
     * returns them in.
     */
    static Set<String> ids(Collection<? extends ICatalogElement> elements)
    {
        Set<String> result = new HashSet<String>();
        for (ICatalogElement element : elements)
            result.add(element.getId());
        return result;
    }

    static Set<String> set(String... ids)
    {
        return new HashSet<String>(Arrays.asList(ids));
    }

    /** Permission items for users, each purview type after its user id. */
    static List<ResourcePermissionItem> items(PermissionApplyToScope scope, String... userAndType)
    {
        // Reads userAndType as (user id, purview name) pairs. An odd count throws on the missing
        // purview, and an unknown name makes PurviewType.valueOf throw. No arguments give an empty
        // list, which leaves a node with no items at all, as for b.
        List<ResourcePermissionItem> result = new ArrayList<ResourcePermissionItem>();
        for (int i = 0; i < userAndType.length; i += 2) {
            ResourcePermissionItem item = new ResourcePermissionItem();
            item.setAssignee(start().getUserManagerModule().getUserById(userAndType[i]));
            item.setPurviewType(PurviewType.valueOf(userAndType[i + 1]));
            item.setPermissionApplyToScope(scope);
            result.add(item);
        }
        return result;
    }

    /**
     * DEFAULT_TREENODE / f: carol may READ f, REF a, READ the business view v, nothing of b;
     * alice may READ v. s is a system node, w waits for its import to be audited.
     */
    @BeforeClass
    public static void buildTree()
    {
        CatalogTreeModule m = signIn("admin");
        f = folder("DEFAULT_TREENODE", unique("browse")).getId();
        a = element(f, "a", "SIMPLE_REPORT").getId();
        b = element(f, "b", "SIMPLE_REPORT").getId();
        v = element(f, "v", "BUSINESS_VIEW").getId();
        s = element(f, "s", "SYSTEM_TREENODE").getId();
        w = element(f, "w", "SIMPLE_REPORT").getId();
        sub = element(v, "field", "FIELD").getId();
        // w is flagged IMPORTWAITING, so the tests expect getChildElements to leave it out while
        // getAllChildElements keeps it.
        m.updateResourceTreeNodeStatus(w, ResourceStatus.IMPORTWAITING);
        // Each item uses scope NONE, so carol's READ on f is not inherited downward, and each
        // child is given its own items below.
        m.setAssignedPermissions(f, false, items(PermissionApplyToScope.NONE, "u_carol", "READ"));
        m.setAssignedPermissions(a, false, items(PermissionApplyToScope.NONE, "u_carol", "REF"));
        // An empty item list gives carol nothing on b, so b drops out of every listing that
        // filters by purview.
        m.setAssignedPermissions(b, false, items(PermissionApplyToScope.NONE));
        m.setAssignedPermissions(v, false, items(PermissionApplyToScope.NONE, "u_carol", "READ", "u_alice", "READ"));
        for (String id : new String[] { s, w, sub })
            m.setAssignedPermissions(id, false, items(PermissionApplyToScope.NONE, "u_carol", "READ"));
        nextRequest();
    }

    @Test
    public void rootsAreTheSeededOnesTheUserMayReferencePlusThePersonalFolders()
    {
        Set<String> admin = ids(signIn("admin").getRootElements());
        assertTrue(admin.containsAll(set("SECURITY_MANAGER", "DEFAULT_TREENODE", "SELF_u_admin", "SELFPAGES_u_admin")));

        CatalogTreeModule m = signIn("carol");
        Set<String> carol = ids(m.getRootElements());
        // Each user's personal folders are the SELF_ and SELFPAGES_ prefixes followed by the user
        // id.
        assertTrue(carol.containsAll(set("DEFAULT_TREENODE", "OPTIONS", "SELF_u_carol", "SELFPAGES_u_carol")));
        assertFalse(carol.contains("SECURITY_MANAGER"));
        assertTrue(carol.size() < admin.size());
        nextRequest();
        // The repeated call after nextRequest must return exactly the same roots, so the first
        // call does not create a second set of personal folders.
        assertEquals("personal folders are made once", carol, ids(m.getRootElements()));
        assertEquals("个人目录", m.getCatalogElementById("SELF_u_carol").getName());

        // the seeded READ item of SECURITY_MANAGER names the role GROUPADMINS
        assertTrue(ids(signIn("bob").getRootElements()).contains("SECURITY_MANAGER"));
    }

    @Test
    public void childrenAreFilteredByPurviewTypeAndFunctionRights()
    {
        CatalogTreeModule m = signIn("carol");
        // carol holds REF on a and READ on v. Both appear in the default listing, but only v
        // passes a READ filter. b has no items, s is a system node and w is waiting, so all three
        // are missing.
        assertEquals(set(a, v), ids(m.getChildElements(f)));
        assertEquals(set(v), ids(m.getChildElementsWithPurviewTypeRead(f)));
        assertEquals(set(v), ids(m.getChildElementsWithPurviewType(f, "READ")));
        // A null parent id lists the roots instead of children.
        assertEquals(ids(m.getRootElements()), ids(m.getChildElements(null)));
        // carol lacks BIZVIEWMANAGER, alice has it
        assertEquals(set(a), ids(m.getOperableChildElements(f)));
        assertEquals(set(v), ids(signIn("alice").getOperableChildElementsWithPurviewType(f, "READ")));

        CatalogTreeModule c = signIn("carol");
        // getAllChildElements adds s and w but still drops b. getAllChildren also keeps b.
        // getAllChildrenIgnorePurview keeps b but drops the system node s.
        assertEquals("system and waiting nodes too", set(a, v, s, w), ids(c.getAllChildElements(f)));
        assertEquals(set(a, b, v, s, w), ids(c.getAllChildren(f)));
        assertEquals(set(a, b, v, w), ids(c.getAllChildrenIgnorePurview(f)));
        assertTrue(ids(c.getAllChildrenIgnorePurview(null)).containsAll(set("DEFAULT_TREENODE", "SECURITY_MANAGER")));
        // An unknown parent id raises CATALOG_ELEMENT_NOT_FOUND rather than returning an empty
        // list.
        assertEquals(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND, errorOf(() -> c.getChildElements("missing")));
    }

    @Test
    public void completeTreeAndLeavesFollowTheVisibleChildren() throws Exception
    {
        CatalogTreeModule m = signIn("carol");
        // Row 0 describes f: its id comes first and, from index 7 on, the ids of its visible
        // children. Each child row has seven string columns: id, name, alias, an empty column,
        // type and two boolean flags.
        List<List> tree = m.getCompleteTreeById(f);
        assertEquals(Arrays.asList(f), tree.get(0).subList(0, 1));
        assertEquals(set(a, v, s, w), new HashSet<Object>(tree.get(0).subList(7, tree.get(0).size())));
        // Six rows: f, its visible children a, v, s and w, and sub under v. b is missing.
        assertEquals(6, tree.size());
        for (List row : tree)
            if (row.get(0).equals(a))
                assertEquals(Arrays.asList(a, "a", "a", "", "SIMPLE_REPORT", "false", "false"), row);
        // Only a and sub count as leaves here: v has a child, and neither s nor w is listed.
        assertEquals(set(a, sub), new HashSet<String>(m.getAllLeafNodeId(f)));
        // isHasChild takes an element type, not a node id.
        assertFalse(m.isHasChild("SIMPLE_REPORT"));
        assertTrue(m.isHasChild("DEFAULT_TREENODE"));

        CatalogTreeModule admin = signIn("admin");
        // A second tree g gives the two workers different expected answers, so results taken from
        // the wrong tree would be caught.
        String g = folder("DEFAULT_TREENODE", unique("other")).getId();
        element(g, "leaf", "SIMPLE_REPORT");
        String[] roots = { f, g };
        String[] expected = new String[2];
        // Each expected string joins the row count with the leaf set, and is computed on this
        // thread before any worker starts.
        for (int i = 0; i < 2; i++)
            expected[i] = admin.getCompleteTreeById(roots[i]).size() + " " + new HashSet<String>(admin.getAllLeafNodeId(roots[i]));
        nextRequest();
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            List<Future<String>> runs = new ArrayList<Future<String>>();
            for (int i = 0; i < 2; i++) {
                String root = roots[i], want = expected[i];
                // Each worker signs in on its own thread and repeats the query 300 times. It
                // returns the first string that differs, or null, and always ends with a rollback.
                runs.add(pool.submit(() -> {
                    CatalogTreeModule c = signIn("admin");
                    try {
                        for (int n = 0; n < 300; n++) {
                            String seen = c.getCompleteTreeById(root).size() + " " + new HashSet<String>(c.getAllLeafNodeId(root));
                            if (!seen.equals(want))
                                return seen;
                        }
                        return null;
                    } finally {
                        c.getDaoModule().doRollback();
                    }
                }));
            }
            for (Future<String> run : runs)
                assertNull("concurrent requests keep their own trees and leaves", run.get());
        } finally {
            pool.shutdown();
        }
    }

    @Test
    public void pagesRootsAndPublicPages()
    {
        CatalogTreeModule m = signIn("admin");
        // Listing the roots first creates admin's personal folders, which the SELFPAGES_u_admin
        // check below depends on.
        m.getRootElements();
        // A PUBLIC_PAGES node created with a null parent is accepted by isSelfPagesRoot, as is a
        // personal SELFPAGES folder, and a page under it counts as public.
        String pub = m.createCatalogElement(null, null, unique("pages"), null, "", 0, "PUBLIC_PAGES").getId();
        String page = element(pub, "p", "PAGE").getId();
        assertTrue(m.isSelfPagesRoot("SELFPAGES_u_admin"));
        assertTrue(m.isSelfPagesRoot(pub));
        assertFalse(m.isSelfPagesRoot(f));
        assertTrue(m.isPublicPage(page));
        assertFalse(m.isPublicPage(a));
    }
}
