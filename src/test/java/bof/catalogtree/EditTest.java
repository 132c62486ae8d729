/*
 * Tests the write operations of CatalogTreeModule: creating folders, elements and resource nodes;
 * refusing duplicate names and aliases; updating alias, description, hidden flag, image, type and
 * status; reordering; and moving. Acting as admin, alice or carol reaches the owner and permission
 * checks. Results are checked through the returned elements, the owner stored in each node's
 * assigned permission, the metadata index, the operation log and, in one test, the t_restree rows
 * read directly over JDBC.
 */
package bof.catalogtree;

import static bof.catalogtree.BrowseTest.*;
import static bof.catalogtree.HostSupport.*;
import static org.junit.Assert.*;

import bof.BOFException;
import bof.connectionpool.ConnectionPool;
import bof.repository.IResource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EditTest
{
    /**
     * A minimal IResource with a fixed description and no alias, passed to createResourceNode. The
     * node it creates takes the name as its alias and copies the description.
     */
    static IResource resource(String id, String name)
    {
        return new IResource() {
            public String getId() { return id; }
            public String getName() { return name; }
            public String getAlias() { return null; }
            public String getDesc() { return "from a module"; }
        };
    }

    @Test
    public void createdElementsBelongToTheirCreatorAndAreIndexedAndLogged()
    {
        CatalogTreeModule m = signIn("admin");
        String f = folder("DEFAULT_TREENODE", unique("create")).getId();
        // alice holds only WRITE on f, yet she becomes the owner of what she creates, and that is
        // why the ALL check on x at the end passes.
        m.setAssignedPermissions(f, false, items(PermissionApplyToScope.NONE, "u_alice", "WRITE"));
        m = signIn("alice");
        operationLog.clear();
        // Folders get the DEFAULT_TREENODE type, and x gets order 10000. The last argument, true,
        // makes x hidden in browse.
        CatalogElement x = m.createFolder(f, "x", "叉", "desc", null, true);
        assertEquals("DEFAULT_TREENODE", x.getType());
        assertTrue(x.isHiddenInBrowse());
        assertEquals(10000, x.getOrder());
        assertEquals("u_alice", x.getAssignedPermission().getOwner().getId());
        assertTrue(metadata().getIndexedIds().contains(x.getId()));
        // The first log entry is the creation: the user name, a display name in parentheses and
        // the session id in brackets, then the action and the resource id.
        assertTrue(operationLog.get(0).startsWith("alice(爱丽丝) [" + m.getStateModule().getSession().getId() + "] 添加资源节点: 资源ID：" + x.getId()));

        // A given id is kept as passed, and an empty alias falls back to the name.
        CatalogElement e = m.createCatalogElement(x.getId(), "ID_" + unique("e"), "e", "", "", 3, "SIMPLE_REPORT");
        assertTrue(e.getId().startsWith("ID_"));
        assertEquals("empty alias takes the name", "e", e.getAlias());
        // The last argument is an extended JSON string, and customImage is read back from it.
        CatalogElement g = m.createCatalogElementEntirely(x.getId(), null, "g", "g", "", 0, "URL", "{\"customImage\":\"g.png\"}");
        assertEquals("g.png", g.getCustomImage());
        assertNotNull(g.getCreatedDate());
        CatalogElement r = m.createResourceNode(x.getId(), resource(unique("res"), "r"), "URL");
        assertEquals("r", r.getAlias());
        assertEquals("from a module", r.getDesc());
        nextRequest();
        // All three nodes made under x, by three different create calls, are listed as its
        // children.
        assertEquals(set(e.getId(), g.getId(), r.getId()), ids(m.getAllChildren(x.getId())));
        // the owner may do everything on what she made
        assertTrue(m.isAccessible(x.getId(), PurviewType.ALL));
    }

    @Test
    public void duplicateNamesAndAliasesAreRefused()
    {
        CatalogTreeModule m = signIn("admin");
        String f = folder("DEFAULT_TREENODE", unique("dup")).getId();
        folder(f, "x");
        String hidden = element(f, "h", "SIMPLE_REPORT").getId();
        m.setAssignedPermissions(hidden, false, items(PermissionApplyToScope.NONE));
        m.setAssignedPermissions(f, false, items(PermissionApplyToScope.NONE, "u_alice", "WRITE"));
        // A second folder named x under f clashes by name.
        assertEquals(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER, errorOf(() -> folder(f, "x")));
        try {
            // Here the alias x clashes with the existing folder's name. The exception carries the
            // clashing text x as its detail and a fixed message.
            m.createFolder(f, "y", "x", "", null, false);
            fail();
        } catch (BOFException ex) {
            assertEquals("x", ex.getDetail());
            assertEquals("存在重名目录", ex.getMessage());
        }
        CatalogTreeModule alice = signIn("alice");
        // For alice, clashing with h, which she cannot see, reports
        // CATALOG_DUPLICATE_FOLDER_NO_PERMISSION instead of the plain duplicate code. A free name
        // is accepted.
        assertEquals(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER_NO_PERMISSION, errorOf(() -> element(f, "h", "URL")));
        assertNull(errorOf(() -> element(f, "h2", "URL")));
        // Checking names under an unknown parent fails as not found rather than reporting no
        // clash.
        assertEquals(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND, errorOf(() -> alice.checkDuplicateName("missing", "a", null)));
    }

    @Test
    public void updatesChangeAliasDescriptionFlagsImageTypeAndStatus()
    {
        CatalogTreeModule m = signIn("admin");
        String f = folder("DEFAULT_TREENODE", unique("update")).getId();
        String a = m.createCatalogElementEntirely(f, null, "a", "a", "", 0, "SIMPLE_REPORT", "{\"customImage\":\"a.png\"}").getId();
        String b = element(f, "b", "SIMPLE_REPORT").getId();
        m.setAssignedPermissions(b, false, items(PermissionApplyToScope.NONE, "u_carol", "READ"));
        operationLog.clear();

        // The last argument sets hiddenInBrowse. It is kept in the same extended data as
        // customImage, and a.png survives the update.
        m.updateCatalogElementEx(a, "阿", "new desc", true);
        nextRequest();
        CatalogElement e = m.getCatalogElementById(a);
        assertEquals("阿", e.getAlias());
        assertEquals("new desc", e.getDesc());
        assertTrue("hiddenInBrowse set beside customImage", e.isHiddenInBrowse());
        assertEquals("a.png", e.getCustomImage());
        assertTrue(operationLog.get(0).contains("更新资源节点: 资源ID：" + a));
        assertTrue(metadata().getIndexedIds().contains(a));
        // updateCatalogElement has no hidden flag, and after it the element is no longer hidden.
        m.updateCatalogElement(a, "阿", "again");
        assertFalse(m.getCatalogElementById(a).isHiddenInBrowse());
        // b may not take the alias that a already uses.
        assertEquals(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER, errorOf(() -> m.updateCatalogElement(b, "阿", "")));

        // A null image clears the custom image. For b, which had no extended data, the image is
        // stored as a JSON object in the extended column.
        m.updateCatalogElementImage(a, "b.png");
        assertEquals("b.png", m.getCatalogElementById(a).getCustomImage());
        m.updateCatalogElementImage(a, null);
        assertNull(m.getCatalogElementById(a).getCustomImage());
        m.updateCatalogElementImage(b, "c.png");
        assertEquals("{\"customImage\":\"c.png\"}", m.getResourceNodeById(b).getExtended());

        // Changing the type leaves the status at NULL until it is set explicitly.
        m.changeCatalogElementType(a, "URL");
        assertEquals("URL", m.getResourceNodeById(a).getType());
        assertEquals(ResourceStatus.NULL, m.getResourceTreeNodeStatus(a));
        m.updateResourceTreeNodeStatus(a, ResourceStatus.WAITING);
        nextRequest();
        assertEquals(ResourceStatus.WAITING, m.getResourceTreeNodeStatus(a));
        assertEquals(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND, errorOf(() -> m.getResourceTreeNodeStatus("missing")));

        CatalogTreeModule carol = signIn("carol");
        // READ on b is not enough for carol to update or retype it.
        assertEquals(CatalogTreeErrorCode.NO_PERMISSION, errorOf(() -> carol.updateCatalogElement(b, "bb", "")));
        assertEquals(CatalogTreeErrorCode.NO_PERMISSION, errorOf(() -> carol.changeCatalogElementType(b, "URL")));
    }

    @Test
    public void statusIsStoredByItsNameAsTheRepositoryHoldsIt() throws Exception
    {
        CatalogTreeModule m = signIn("admin");
        String f = folder("DEFAULT_TREENODE", unique("status")).getId();
        String a = element(f, "a", "SIMPLE_REPORT").getId();
        String b = element(f, "b", "SIMPLE_REPORT").getId();
        m.updateResourceTreeNodeStatus(a, ResourceStatus.WAITING);
        nextRequest();
        // Uses a pooled connection directly, bypassing the module, to see the stored form: WAITING
        // is kept as its enum name. Writing IMPORTWAITING into b's row is read back as that
        // status, and b then drops out of the default child listing.
        try (Connection conn = ConnectionPool.getInstance().getConnection(null);
            PreparedStatement select = conn.prepareStatement("select c_status from t_restree where c_resid = ?");
            PreparedStatement update = conn.prepareStatement("update t_restree set c_status = ? where c_resid = ?")) {
            select.setString(1, a);
            try (ResultSet rs = select.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("WAITING", rs.getString(1));
            }
            update.setString(1, "IMPORTWAITING");
            update.setString(2, b);
            assertEquals(1, update.executeUpdate());
        }
        nextRequest();
        assertEquals(ResourceStatus.IMPORTWAITING, m.getResourceTreeNodeStatus(b));
        assertEquals(set(a), ids(m.getChildElements(f)));

        // With a null alias the element shows its name as its alias, while c_resalias in the row
        // stays NULL.
        m.updateCatalogElement(a, null, "");
        nextRequest();
        assertEquals("no alias shows the name", "a", m.getCatalogElementById(a).getAlias());
        nextRequest();
        try (Connection conn = ConnectionPool.getInstance().getConnection(null);
            PreparedStatement select = conn.prepareStatement("select c_resalias from t_restree where c_resid = ?")) {
            select.setString(1, a);
            try (ResultSet rs = select.executeQuery()) {
                assertTrue(rs.next());
                assertNull("and is not stored as the name", rs.getString(1));
            }
        }
    }

    @Test
    public void childrenAreOrderedFoldersFirst()
    {
        CatalogTreeModule m = signIn("admin");
        String f = folder("DEFAULT_TREENODE", unique("order")).getId();
        CatalogElement c1 = element(f, "c1", "SIMPLE_REPORT");
        CatalogElement c2 = element(f, "c2", "SIMPLE_REPORT");
        CatalogElement sub = folder(f, "sub");
        nextRequest();
        // The listing puts the folder sub ahead of c2 and c1 even though it was requested last,
        // and its stored order becomes 10001.
        m.changeChildrenOrders(f, Arrays.asList(c2.getId(), c1.getId(), sub.getId()));
        nextRequest();
        assertEquals(Arrays.asList(sub.getId(), c2.getId(), c1.getId()), LookupTest.idList(m.getAllChildren(f)));
        assertEquals(10001, m.getResourceNodeById(sub.getId()).getOrder());

        m.changeOrder(c1.getId(), 20000);
        nextRequest();
        // Once c1's order is 20000, orderResource turns the list c2, sub, c1 into c1, sub, c2.
        List<CatalogElement> sorted = m.orderResource(new ArrayList<CatalogElement>(Arrays.asList(c2, sub, c1)));
        assertEquals(Arrays.asList(c1.getId(), sub.getId(), c2.getId()), LookupTest.idList(sorted));
        // carol has no items on f's children, so reordering c1 is refused.
        assertEquals(CatalogTreeErrorCode.NO_PERMISSION, errorOf(() -> signIn("carol").changeOrder(c1.getId(), 1)));
    }

    @Test
    public void moveFollowsTheDragRules()
    {
        CatalogTreeModule m = signIn("admin");
        // Listing the roots first creates SELF_u_admin, so that mine can be created in it.
        m.getRootElements();
        String from = folder("DEFAULT_TREENODE", unique("from")).getId();
        String to = folder("DEFAULT_TREENODE", unique("to")).getId();
        String report = element(from, "r", "SIMPLE_REPORT").getId();
        String inner = folder(from, "inner").getId();
        element(to, "dup", "SIMPLE_REPORT");
        String dup = element(from, "dup", "SIMPLE_REPORT").getId();
        String mine = element("SELF_u_admin", unique("mine"), "SIMPLE_REPORT").getId();

        // Elements move between ordinary folders and also out of a personal folder.
        m.moveCatalogElement(report, to);
        m.moveCatalogElement(mine, to);
        nextRequest();
        assertEquals(to, m.getParentCatalogElement(report).getId());
        assertEquals(to, m.getParentCatalogElement(mine).getId());
        assertTrue(ids(m.getAllChildren(to)).containsAll(set(report, mine)));
        assertFalse(ids(m.getAllChildren(from)).contains(report));

        // Moving a node into its own descendant, into PARAMS, onto a name that already exists in
        // the target, or an unknown id each fail with a separate error code.
        assertEquals(CatalogTreeErrorCode.CATALOG_MOVE_ELEMENT_TO_CHILD, errorOf(() -> m.moveCatalogElement(from, inner)));
        assertEquals(CatalogTreeErrorCode.CATALOG_MOVE_ELEMENT_TYPE_ERROR, errorOf(() -> m.moveCatalogElement(report, "PARAMS")));
        assertEquals(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER, errorOf(() -> m.moveCatalogElement(dup, to)));
        assertEquals(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND, errorOf(() -> m.moveCatalogElement("missing", to)));
    }
}
