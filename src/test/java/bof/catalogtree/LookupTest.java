/*
 * Checks the catalog tree's lookup calls against one tree built once for the class and read as
 * carol, whose REF items cover the folder and element a but not b. Each test signs a user in
 * through HostSupport, which commits earlier work and starts a fresh request, then compares the
 * ids, names and alias paths the module returns. Lookups of elements the user may not reference
 * come back null, while the resource-node lookup still finds them. The last test builds its own
 * datasource, procedure and field chain to read the business view tree in its fixed four-slot
 * shape.
 */
package bof.catalogtree;

import static bof.catalogtree.BrowseTest.*;
import static bof.catalogtree.HostSupport.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class LookupTest
{
    /**
     * Set once in buildTree and shared by every test; name is made unique because the repository
     * is shared, so a search by name finds only this run's folder.
     */
    static String f, name, a, b;

    /** DEFAULT_TREENODE / f / {a, b}; carol may REF f and a, not b. */
    @BeforeClass
    public static void buildTree()
    {
        CatalogTreeModule m = signIn("admin");
        name = unique("lookup");
        f = folder("DEFAULT_TREENODE", name).getId();
        // a is the only element whose alias differs from its name, so the full-path and alias-path
        // assertions can tell aliases from names.
        a = m.createCatalogElement(f, null, "a", "甲", "", 0, "SIMPLE_REPORT").getId();
        b = element(f, "b", "BUSINESS_VIEW").getId();
        m.setAssignedPermissions(f, false, items(PermissionApplyToScope.NONE, "u_carol", "REF"));
        m.setAssignedPermissions(a, false, items(PermissionApplyToScope.NONE, "u_carol", "REF"));
        // b's list carries no user item, so carol gets nothing on it and the permission-filtered
        // lookups below must hide it.
        m.setAssignedPermissions(b, false, items(PermissionApplyToScope.NONE));
        // Commits the tree so that every test reads it from a request whose caches are empty.
        nextRequest();
    }

    @Test
    public void elementsAreFoundByIdNameAndTypeWhereTheUserMayReferenceThem()
    {
        CatalogTreeModule m = signIn("carol");
        assertEquals("a", m.getCatalogElementById(a).getName());
        // The element lookups filter by the user's REF permission and answer null for b exactly as
        // for an id that does not exist.
        assertNull(m.getCatalogElementById(b));
        assertNull(m.getCatalogElementById("missing"));
        assertNull(m.getElementById(b));
        // The resource-node lookup returns b although carol may not reference it, so it does not
        // apply the permission filter.
        assertEquals("b", m.getResourceNodeById(b).getName());

        assertEquals(a, m.getChildElementByName(f, "a").getId());
        assertNull(m.getChildElementByName(f, "b"));
        assertEquals(a, m.getChildElementByType(f, "SIMPLE_REPORT").getId());
        assertEquals(a, m.getChildElementById(f, a).getId());
        assertNull(m.getChildElementById(f, b));

        assertEquals(set(f), ids(m.getCatalogElementByName(name)));
        assertFalse(ids(m.getCatalogElementByType("BUSINESS_VIEW")).contains(b));
        // The same type search as admin does include b, which shows that the filter depends on the
        // user, not on the type.
        assertTrue(ids(signIn("admin").getCatalogElementByType("BUSINESS_VIEW")).contains(b));
    }

    @Test
    public void parentsAndPaths()
    {
        CatalogTreeModule m = signIn("carol");
        assertEquals(f, m.getParentCatalogElement(a).getId());
        // The root has no parent and yields null, but a missing id throws
        // CATALOG_ELEMENT_NOT_FOUND; the path calls below answer null and an empty string for a
        // missing id instead.
        assertNull(m.getParentCatalogElement("DEFAULT_TREENODE"));
        assertEquals(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND, errorOf(() -> m.getParentCatalogElement("missing")));

        assertEquals(Arrays.asList("DEFAULT_TREENODE", f, a), idList(m.getCatalogElementPath(a)));
        assertNull(m.getCatalogElementPath("missing"));
        // The full path joins aliases with backslashes, starting from the root's alias: here the
        // root alias, the unique folder name, then 甲 for a.
        assertEquals("根目录\\" + name + "\\甲", m.getCatalogElementFullPath(a));
        assertEquals("", m.getCatalogElementFullPath("missing"));

        ICatalogSearchResult result = m.getSearchResultByElementId(a);
        // The search result's paths end at the parent and leave out a itself, unlike
        // getCatalogElementPath, which ends with a.
        assertEquals(Arrays.asList("DEFAULT_TREENODE", f), result.getIdPath());
        assertEquals(Arrays.asList("根目录", name), result.getAliasPath());
        assertNull(m.getSearchResultByElementId(b));
    }

    /**
     * Keeps the list order, which set-based ids() would lose, so path assertions check the
     * root-to-leaf sequence.
     */
    static List<String> idList(List<? extends ICatalogElement> elements)
    {
        return elements.stream().map(ICatalogElement::getId).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void businessViewTreeOfAProcedure()
    {
        CatalogTreeModule m = signIn("admin");
        String ds = m.createCatalogElement("DEFAULT_TREENODE", null, unique("ds"), null, "", 0, "DATASOURCE").getId();
        String proc = element(ds, "proc", "BASEPROCEDURE").getId();
        String field = element(proc, "out", "PROC_FIELD").getId();
        // The result is positional: index 0 the datasource, 1 the procedure, 2 the list of its
        // fields, 3 the PARAMS node.
        List<?> tree = m.getBusinessViewCatalogTreeByProcedureId(ds, proc);
        assertEquals(ds, ((CatalogElement) tree.get(0)).getId());
        assertEquals(proc, ((CatalogElement) tree.get(1)).getId());
        assertEquals(set(field), ids((List<CatalogElement>) tree.get(2)));
        assertEquals("PARAMS", ((CatalogElement) tree.get(3)).getId());
        assertEquals(CatalogTreeErrorCode.CATALOG_DATASOURCE_NOT_EXIST, errorOf(() -> m.getBusinessViewCatalogTreeByProcedureId("missing", proc)));
        assertEquals(CatalogTreeErrorCode.CATALOG_PROC_NOT_EXIST, errorOf(() -> m.getBusinessViewCatalogTreeByProcedureId(ds, "missing")));
    }
}
