/*
 * Declares the catalog-tree calls the platform's other modules make: fetching nodes by id or type,
 * access checks by purview type, name search, listing children with or without purview filtering,
 * leaf and complete-tree queries, page-root tests, and reading or assigning one role's permission
 * item on a node.
 */
package bof.catalogtree;

import java.util.ArrayList;
import java.util.List;

/**
 * The catalog tree as the platform's other modules call it.
 */
public interface ICatalogTreeModule
{
    CatalogElement getCatalogElementById(String id);

    boolean isAccessible(String nodeId, PurviewType type);

    void updateCatalogElementImage(String nodeID, String image);

    /**
     * purviewType is given as a PurviewType name such as "REF", as a string rather than the enum
     * that isAccessible takes.
     */
    List<ICatalogSearchResult> searchCatalogTree(String name, String purviewType);

    /**
     * In the tests a limit of 2 yields two paths and then an empty list that marks the limit as
     * reached, while -1 yields every path found.
     */
    List<List<CatalogElement>> getNodesAndParent(String name, String purviewType, int limit);

    List<String> getNodeIdSet(String type);

    List<String> getNodeIdListByContion(String type);

    boolean isContainsNodeId(String nodeId);

    List<String> getAllLeafNodeId(String parentId);

    @SuppressWarnings("rawtypes")
    ArrayList<List> getCompleteTreeById(String id);

    boolean isSelfPagesRoot(String nodeId);

    boolean isPublicPage(String nodeId);

    @SuppressWarnings("rawtypes")
    List getBusinessViewCatalogTreeByProcedureId(String dsId, String procId);

    List<CatalogElement> getOperableChildElements(String nodeID);

    List<CatalogElement> getOperableChildElementsWithPurviewType(String nodeID, String type);

    List<CatalogElement> getAllChildElements(String nodeId);

    List<CatalogElement> getAllChildElementsWithPurviewType(String nodeId, String type);

    IResourcePermissionItem getAssignedPermissionItemByRole(String roleId, String nodeId);

    void setAssignedPermission(String nodeId, String roleId, ResourcePermissionItem permissionItem);

    List<CatalogElement> getAllChildrenIgnorePurview(String nodeId);

    List<? extends ICatalogElement> getCatalogElementByType(String type);
}
