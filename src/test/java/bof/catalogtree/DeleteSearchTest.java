/*
 * Tests deleting subtrees, searching by name, finding paths and checking for duplicate names. Each
 * test builds its own uniquely named folder under DEFAULT_TREENODE as admin, then acts as admin or
 * carol. Deletion is checked through recording DAOs registered for a test type, the metadata index
 * and the operation log. Searches check which nodes carol may see and the ancestor paths returned
 * with them.
 */
package bof.catalogtree;

import static bof.catalogtree.BrowseTest.*;
import static bof.catalogtree.HostSupport.*;
import static org.junit.Assert.*;

import bof.config.SystemConfigService;
import bof.repository.AbstractDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class DeleteSearchTest
{
    /**
     * Stores each deleteById and deleteByResourceId call as a string, so the test can see which
     * ids the module handed to a type's DAO and to its cascade DAO.
     */
    static class RecordingDAO extends AbstractDAO<ResourceTreeNode, String>
    {
        final List<String> deleted = new ArrayList<String>();

        RecordingDAO()
        {
            // Built on the module singleton's DAO module, so the host must already be started when
            // a test creates one.
            super(CatalogTreeModule.getInstance().getDaoModule());
        }

        public void deleteById(String id)
        {
            deleted.add("byId " + id);
        }

        public void deleteByResourceId(String resId)
        {
            deleted.add("byResource " + resId);
        }
    }

    @Test
    public void deleteRemovesTheSubtreeAndWhatHangsOnIt()
    {
        CatalogTreeModule m = signIn("admin");
        String f = folder("DEFAULT_TREENODE", unique("delete")).getId();
        String sub = folder(f, "sub").getId();
        String leaf = element(sub, "leaf", "TEST_RESOURCE").getId();
        RecordingDAO dao = new RecordingDAO();
        RecordingDAO cascade = new RecordingDAO();
        m.registerDAO("TEST_RESOURCE", dao);
        m.registerCascadeDeleteDAO("TEST_RESOURCE", cascade);
        // carol holds READ on f with FOLDER_FILE scope, yet deleting sub still fails with
        // NO_PERMISSION.
        m.setAssignedPermissions(f, true, items(PermissionApplyToScope.FOLDER_FILE, "u_carol", "READ"));
        nextRequest();
        assertEquals(CatalogTreeErrorCode.NO_PERMISSION, errorOf(() -> signIn("carol").deleteCatalogElement(sub)));

        signIn("admin");
        operationLog.clear();
        // Deleting sub also removes leaf. Only leaf has the TEST_RESOURCE type, so each recording
        // DAO sees exactly one call for it, and the log gets two deletion entries, matching the
        // two removed nodes.
        m.deleteCatalogElement(sub);
        nextRequest();
        assertNull(m.getResourceNodeById(sub));
        assertNull(m.getResourceNodeById(leaf));
        assertTrue(m.getAllChildren(f).isEmpty());
        assertEquals(Arrays.asList("byId " + leaf), dao.deleted);
        assertEquals(Arrays.asList("byResource " + leaf), cascade.deleted);
        assertFalse(metadata().getIndexedIds().contains(leaf));
        assertEquals(2, operationLog.stream().filter(e -> e.contains("删除资源节点")).count());
        // Deleting the same id a second time finds nothing.
        assertEquals(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND, errorOf(() -> m.deleteCatalogElement(sub)));

        String g = folder("DEFAULT_TREENODE", unique("hidden")).getId();
        String h = element(g, "h", "SIMPLE_REPORT").getId();
        // carol may WRITE g but cannot see h, which has no items, so deleting g fails as not
        // found. After the rollback, h is still under g.
        m.setAssignedPermissions(g, false, items(PermissionApplyToScope.NONE, "u_carol", "WRITE"));
        m.setAssignedPermissions(h, false, items(PermissionApplyToScope.NONE));
        nextRequest();
        assertEquals("a child she may not see keeps its folder", CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND,
            errorOf(() -> signIn("carol").deleteCatalogElement(g)));
        m.getDaoModule().doRollback();
        assertEquals(g, signIn("admin").getParentCatalogElement(h).getId());
    }

    @Test
    public void aWaitingNodeIsKeptWhileResourcesAreAudited()
    {
        CatalogTreeModule m = signIn("admin");
        String f = folder("DEFAULT_TREENODE", unique("audit")).getId();
        String waiting = element(f, "w", "SIMPLE_REPORT").getId();
        m.updateResourceTreeNodeStatus(waiting, ResourceStatus.WAITING);
        nextRequest();
        SystemConfigService config = new SystemConfigService();
        // While RESOURCES_AUDIT is true, a folder that holds a WAITING node cannot be deleted. The
        // finally block turns the setting off again, so later deletes and tests run without the
        // audit rule, and the same delete then succeeds.
        config.setValue("RESOURCES_AUDIT", "true");
        try {
            assertEquals(CatalogTreeErrorCode.CATALOG_CANNOT_DELETE_WHEN_AUDITING, errorOf(() -> m.deleteCatalogElement(f)));
            m.getDaoModule().doRollback();
            assertNotNull(m.getResourceNodeById(waiting));
        } finally {
            config.setValue("RESOURCES_AUDIT", "false");
        }
        m.deleteCatalogElement(f);
        nextRequest();
        assertNull(m.getResourceNodeById(waiting));
    }

    @Test
    public void searchFindsWhatTheUserMayUseWithItsPath()
    {
        CatalogTreeModule m = signIn("admin");
        String token = unique("needle");
        String f = folder("DEFAULT_TREENODE", token + "_dir").getId();
        String r1 = element(f, token + "_1", "SIMPLE_REPORT").getId();
        String r2 = element(f, token + "_2", "SIMPLE_REPORT").getId();
        String field = element(r1, token + "_field", "FIELD").getId();
        String waiting = element(f, token + "_3", "SIMPLE_REPORT").getId();
        m.updateResourceTreeNodeStatus(waiting, ResourceStatus.IMPORTWAITING);
        m.setAssignedPermissions(r2, false, items(PermissionApplyToScope.NONE));
        nextRequest();

        CatalogTreeModule c = signIn("carol");
        // Blank and null names are both refused before any search runs.
        assertEquals(CatalogTreeErrorCode.CATALOG_SEARCH_NAME_EMPTY, errorOf(() -> c.searchCatalogTree("  ", "REF")));
        assertEquals(CatalogTreeErrorCode.CATALOG_SEARCH_NAME_EMPTY, errorOf(() -> c.searchCatalogTree(null, "REF")));
        // Surrounding spaces are trimmed, so the exact name of r1 matches only r1. Its idPath runs
        // from the root down to its parent f and does not include r1 itself.
        List<ICatalogSearchResult> found = c.searchCatalogTree(" " + token + "_1 ", "REF");
        assertEquals(1, found.size());
        assertEquals(r1, found.get(0).getCatalogElement().getId());
        assertEquals(Arrays.asList("DEFAULT_TREENODE", f), found.get(0).getIdPath());
        // The bare token matches f, r1, field and the waiting node, but not r2, which carol cannot
        // see.
        assertEquals(set(f, r1, field, waiting), new HashSet<String>(LookupTest.idList(
            c.searchCatalogTree(token, "REF").stream().map(ICatalogSearchResult::getCatalogElement)
                .collect(java.util.stream.Collectors.toList()))));

        // getNodesAndParent gives full root-to-node paths but skips r2 and the waiting node,
        // leaving three paths; the second path ends at field.
        List<List<CatalogElement>> paths = c.getNodesAndParent(token, "REF", -1);
        assertEquals("r2 is hidden, the waiting node left out", 3, paths.size());
        assertEquals(Arrays.asList("DEFAULT_TREENODE", f, r1, field), LookupTest.idList(paths.get(1)));
        paths = c.getNodesAndParent(token, "REF", 2);
        assertEquals(3, paths.size());
        assertTrue("the limit was reached", paths.get(2).isEmpty());

        // getNodeIdSet collects the ids along the paths carol may see: the root, f, r1 and
        // waiting, but not field.
        assertEquals("only paths the user may see", set("DEFAULT_TREENODE", f, r1, waiting), new HashSet<String>(c.getNodeIdSet(token)));
        assertTrue(c.isContainsNodeId(r1));
        assertFalse(c.isContainsNodeId(r2));
        assertFalse("not a report or folder type", c.isContainsNodeId(field));
        // getNodeIdListByContion returns r2 as well, although carol cannot see it, but it leaves
        // out field.
        assertEquals(set(f, r1, r2, waiting), new HashSet<String>(c.getNodeIdListByContion(token)));
        // For the input field and r2, the result is field with its chain of ancestors; r2 is
        // dropped.
        assertEquals(set("DEFAULT_TREENODE", f, r1, field), new HashSet<String>(Arrays.asList(c.getAllNeedCheckNode(Arrays.asList(field, r2)))));
    }

    @Test
    public void duplicateNameChecks()
    {
        CatalogTreeModule m = signIn("admin");
        String f = folder("DEFAULT_TREENODE", unique("names")).getId();
        String a = m.createCatalogElement(f, null, "a", "阿", "", 0, "SIMPLE_REPORT").getId();
        element(f, "b", "SIMPLE_REPORT");
        // hasDuplicateName matches a new name or alias against either the name or the alias of f's
        // children. hasDuplicateNameExceptOne skips a itself, so a may keep its own name and alias
        // but may not take b's name. checkDuplicateName throws CATALOG_DUPLICATE_FOLDER on a clash
        // and returns normally otherwise.
        assertTrue(m.hasDuplicateName(f, "a", null));
        assertTrue(m.hasDuplicateName(f, "z", "阿"));
        assertFalse(m.hasDuplicateName(f, "z", null));
        assertFalse(m.hasDuplicateNameExceptOne(a, "a", "阿"));
        assertTrue(m.hasDuplicateNameExceptOne(a, "b", null));
        assertEquals(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER, errorOf(() -> m.checkDuplicateName(f, "z", "阿")));
        assertNull(errorOf(() -> m.checkDuplicateName(f, "z", null)));
    }
}
