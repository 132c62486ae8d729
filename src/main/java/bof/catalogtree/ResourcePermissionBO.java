/*
 * Decides whether the current user may see or use catalog tree elements for a given purview type,
 * and works out each element's effective permission list. Decisions are memoized for the request
 * through the state module's request attributes: a map from purview type to element id to boolean,
 * a map of catalog elements by id, an admin flag, and the user's departments and roles. The public
 * checks look in that memo first and otherwise fall through to the private accessible, which
 * grants on an ignore-permissions session flag, admin status, ownership or a matching permission
 * item. Parsed permission XML is kept in a named cache keyed by element id.
 */
package bof.catalogtree;

import bof.BOFException;
import bof.cache.Cache;
import bof.cache.CacheBuilderFactory;
import bof.user.IDepartment;
import bof.user.IRole;
import bof.user.IUser;
import bof.usermanager.IUserManagerModule;
import bof.util.CommonErrorCode;
import bof.util.XmlUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

public class ResourcePermissionBO {
    /**
     * The one shared instance; with the private constructor this means every caller uses the same
     * assignedPermissionCache field below.
     */
    private static ResourcePermissionBO resourcePurview = new ResourcePermissionBO();

    public static ResourcePermissionBO getInstance() {
        return resourcePurview;
    }

    private ResourcePermissionBO() {
    }

    /**
     * Uses the REF purview type.
     */
    public List<CatalogElement> filterCatalogs(List<CatalogElement> children) {
        return filterCatalogs(children, PurviewType.REF);
    }

    @SuppressWarnings("unchecked")
    public List<CatalogElement> filterCatalogs(
            List<CatalogElement> children, PurviewType type) {
        // A null or empty input gives a new empty mutable list rather than the input itself.
        if(null == children || 0 == children.size()) {
            return new ArrayList<CatalogElement>();
        }

        // Works on a copy, so the caller's list is never changed; denied items are removed from
        // the copy only.
        List<CatalogElement> result = new ArrayList<CatalogElement>(children);
        // Request-scoped memo shared with both assertAccessible methods and accessible(String,
        // PurviewType), so a decision recorded by any of them is reused by the others later in the
        // same request.
        Map<PurviewType, Map<String, Boolean>> accessibleMap = (Map<PurviewType, Map<String, Boolean>>) CatalogTreeModule.getInstance().getStateModule().getRequestAttribute("ACCESSIBLE_MAP");

        if(accessibleMap == null) {
            accessibleMap = new HashMap<PurviewType, Map<String, Boolean>>();
            CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("ACCESSIBLE_MAP", accessibleMap);
        }

        Map<String, Boolean> typeMap = accessibleMap.get(type);
        if(null == typeMap) {
            typeMap = new HashMap<String, Boolean>();
            accessibleMap.put(type, typeMap);
        }

        Iterator<CatalogElement> it = result.iterator();
        while(it.hasNext()) {
            CatalogElement item = it.next();
            // A cached false removes the item and a cached true keeps it; either way it is not
            // evaluated again.
            Boolean access = typeMap.get(item.getId());
            if(access != null) {
                if(!access){
                    it.remove();
                }
                continue;
            }

            // When evaluation throws, for example because there is no session user, the item is
            // removed but nothing is cached, so a later call in the same request evaluates it
            // again.
            try {
                // An item whose permission is null is kept and recorded as true. Only an item
                // whose permission object denies access is removed and recorded as false.
                if(item.getPermission() != null && ! accessible(item.getType(), item.getPermission(), type)) {
                    typeMap.put(item.getId(), false);
                    it.remove();
                }
                else {
                    typeMap.put(item.getId(), true);
                }
            } catch (Exception e) {
                // permission could not be determined, hide catalog;
                it.remove();
            }
        }

        return result;
    }

    /**
     * Returns null when nothing is assigned. Otherwise it returns a copy of the assigned
     * permission whose items are the assigned ones followed, if the inherited flag is set, by the
     * applicable items of the nearest ancestor that has a permission. Example: there are 2
     * assigned items, the element is a file and the parent has 3 items, one of them FOLDER_ONLY,
     * so the result has 2 + 2 = 4 items in an unmodifiable list.
     */
    public ResourcePermission calculatePermissions(CatalogElement element) {
        ResourcePermission assignedPerms = element.getAssignedPermission();
        if(assignedPerms == null) {
            return null;
        }
        ResourcePermission result = new ResourcePermission(assignedPerms);

        List<ResourcePermissionItem> perms = new ArrayList<ResourcePermissionItem>();
        // Copied into a mutable list because inheritePermission appends to it.
        perms.addAll(assignedPerms.getPermissionItems());
        
        if(assignedPerms.isInherited()) {
            inheritePermission(element, perms);
        }
        
        result.setPermissions(Collections.unmodifiableList(perms));
        
        return result;
    }
    
    /**
     * Appends to result the items of the first ancestor whose permission is non-null, skipping any
     * ancestors in between that have none. Only that one ancestor contributes; nothing above it is
     * read here.
     */
    public void inheritePermission(CatalogElement element, List<ResourcePermissionItem> result) {

        ResourcePermission parentPerms = null;
        CatalogElement parent = element;
        // Stops at the first ancestor with a permission, or when getParentCatalogElement returns
        // null past the top. Either way, parentPerms stays null if no ancestor has a permission.
        do {
            parent = CatalogTreeModule.getInstance().getParentCatalogElement(parent.getId());
            if (parent != null) {
                parentPerms = parent.getPermission();
            }
        } while (parentPerms == null && parent != null);

        if (parentPerms == null || null == parentPerms.getPermissionItems()) {
            return;
        }

        for (ResourcePermissionItem parentPermission : parentPerms.getPermissionItems()) {
            // Scope filter: NONE never passes; FILE_ONLY reaches only non-folder elements;
            // FOLDER_ONLY reaches only folders; any other scope reaches both. Example: a
            // FOLDER_ONLY item is inherited by a child folder but not by a child file.
            if(parentPermission.getPermissionApplyToScope() != PermissionApplyToScope.NONE) {
                if (element.isFolder())
                {
                    if (parentPermission.getPermissionApplyToScope() != PermissionApplyToScope.FILE_ONLY) {
                        result.add(parentPermission);
                    }
                }
                else
                {
                    if (parentPermission.getPermissionApplyToScope() != PermissionApplyToScope.FOLDER_ONLY) {
                        result.add(parentPermission);
                    }
                }
            }
        }
    }
    
    /**
     * Uses the same ancestor search and scope filter as inheritePermission, but returns the first
     * applicable item whose assignee id equals roleId, or null if there is none.
     */
    public ResourcePermissionItem getInheritedPermissionItemByRole(String roleId, CatalogElement element) {

        ResourcePermission parentPerms = null;
        CatalogElement parent = element;
        do {
            parent = CatalogTreeModule.getInstance().getParentCatalogElement(parent.getId());
            if (parent != null) {
                parentPerms = parent.getPermission();
            }
        } while (parentPerms == null && parent != null);

        if (parentPerms == null || null == parentPerms.getPermissionItems()) {
            return null;
        }

        for (ResourcePermissionItem parentPermission : parentPerms.getPermissionItems()) {
            IAssignee assignee = parentPermission.getAssignee();
            // Only ids are compared; the assignee's type is not checked.
            if(assignee != null && assignee.getId().equals(roleId)) {
                if(parentPermission.getPermissionApplyToScope() != PermissionApplyToScope.NONE) {
                    if (element.isFolder())
                    {
                        if (parentPermission.getPermissionApplyToScope() != PermissionApplyToScope.FILE_ONLY) {
                            return parentPermission;
                        }
                    }
                    else
                    {
                        if (parentPermission.getPermissionApplyToScope() != PermissionApplyToScope.FOLDER_ONLY) {
                            return parentPermission;
                        }
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * Throws BOFException NO_PERMISSION on denial and returns normally otherwise. This method
     * fills CATALOGELEMENT_MAP with getCatalogElementById, while accessible(String, PurviewType)
     * fills the same map with new CatalogElement(node), so whichever runs first for an id decides
     * the object cached for the request.
     */
    @SuppressWarnings("unchecked")
    public void assertAccessible(String nodeId, PurviewType type) {
        ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeId); 
        CatalogElement element = null;
        if(node != null) {
            Map<String, CatalogElement> catalogElementMap = (Map<String, CatalogElement>) CatalogTreeModule
            .getInstance().getStateModule().getRequestAttribute("CATALOGELEMENT_MAP");

            if (catalogElementMap == null) {
                catalogElementMap = new HashMap<String, CatalogElement>();
                CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("CATALOGELEMENT_MAP", catalogElementMap);
            }
            
            element = catalogElementMap.get(nodeId);
            if(element == null) {
                element = CatalogTreeModule.getInstance().getCatalogElementById(nodeId);
                // A null result is stored too, but get returns null for it, so the lookup runs
                // again on the next call.
                catalogElementMap.put(nodeId, element);
            }
        }
        
        if(element != null) {
            assertAccessible(element, type);
        }
        else {
            // With no catalog element, walk to the topmost ancestor, the node itself when it is a
            // root. Access is denied only when that root has the fixed name below and the module
            // reports no access. Any other case passes.
            CatalogElement parentElem = CatalogTreeModule.getInstance().getParentCatalogElement(nodeId);
            CatalogElement currentElem = null;
            while(parentElem != null) {
                currentElem = parentElem;
                parentElem = CatalogTreeModule.getInstance().getParentCatalogElement(currentElem.getId());
            }
            // If the node has no ancestor, currentElem stays null and the node's own name is used
            // as the root name.
            String rootName = currentElem == null ? node.getName() : currentElem.getName();
            // The name test comes first, so isCatalogElementAccessible is consulted only for nodes
            // under that one root.
            if("个人目录".equals(rootName) && !CatalogTreeModule.getInstance().isCatalogElementAccessible(nodeId, type.getName())) {
                throw new BOFException(CatalogTreeErrorCode.NO_PERMISSION).setDetail(
                        " 您对 " + node.getName() + " 没有“" + type.getAlias() + "”权限");
            }
            
        }
        
    }

    /**
     * Throws BOFException NO_PERMISSION, naming the alias or else the name, when the element is
     * denied for type; returns normally when it is allowed.
     */
    @SuppressWarnings("unchecked")
    public void assertAccessible(CatalogElement element, PurviewType type) {
        // these system nodes are never checked
        if(element.getNode().getId().equals("I2c94902b1636998d011636f11d770081")||element.getNode().getId().equals("SYSTEM资源审核查询")||element.getNode().getId().equals("SYSTEM资源审核查询报表")||element.getNode().getId().equals("I2c94902b163282dd0116328ec4d90037")||element.getNode().getId().equals("I2c94902b1637b197011637b5e69a0016")){
            // Returns before the memo is read or written, so these nodes never get an entry in it.
            return;
        }
        Map<PurviewType, Map<String, Boolean>> accessibleMap = (Map<PurviewType, Map<String, Boolean>>) CatalogTreeModule.getInstance().getStateModule().getRequestAttribute("ACCESSIBLE_MAP");

        if(accessibleMap == null) {
            accessibleMap = new HashMap<PurviewType, Map<String, Boolean>>();
            CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("ACCESSIBLE_MAP", accessibleMap);
        }
        
        Map<String, Boolean> typeMap = accessibleMap.get(type);
        if(typeMap == null) {
            typeMap = new HashMap<String, Boolean>();
            accessibleMap.put(type, typeMap);
        }
        
        Boolean access = typeMap.get(element.getId());
        // A cached true returns silently; a cached false throws again without re-evaluating.
        if(access != null) {
            if(!access){
                String name = element.getAlias() == null ? element.getName() : element.getAlias();
                throw new BOFException(CatalogTreeErrorCode.NO_PERMISSION).setDetail(
                        " 您对 " + name + " 没有“" + type.getAlias() + "”权限");
            }
        }
        else {
            // As in filterCatalogs, a null permission counts as allowed. A denial is recorded
            // before the throw, so later checks in the same request fail straight from the memo.
            if(element.getPermission() != null && ! accessible(element.getType(), element.getPermission(), type)) {
                String name = element.getAlias() == null ? element.getName() : element.getAlias();
                typeMap.put(element.getId(), false);
                throw new BOFException(CatalogTreeErrorCode.NO_PERMISSION).setDetail(
                        " 您对 " + name + " 没有“" + type.getAlias() + "”权限");
            }
            
            // Reached when the permission is null or grants access.
            typeMap.put(element.getId(), true);
        }
    }
    
    /**
     * Answers from the memo when it can; otherwise it loads the node, reuses or builds its
     * CatalogElement, evaluates it and records the result. Unlike the other entry points, a null
     * permission here is passed to the private accessible, which returns false. A cached answer is
     * returned before the node is loaded, so an id that already has an entry never reaches the
     * not-found error.
     */
    @SuppressWarnings("unchecked")
    public boolean accessible(String id, PurviewType type) {
        Map<PurviewType, Map<String, Boolean>> accessibleMap = (Map<PurviewType, Map<String, Boolean>>) CatalogTreeModule.getInstance().getStateModule().getRequestAttribute("ACCESSIBLE_MAP");
        if(accessibleMap == null) {
            accessibleMap = new HashMap<PurviewType, Map<String, Boolean>>();
            CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("ACCESSIBLE_MAP", accessibleMap);
        }

        Map<String, Boolean> typeMap = accessibleMap.get(type);
        if(null == typeMap) {
            typeMap = new HashMap<String, Boolean>();
            accessibleMap.put(type, typeMap);
        }
        
        Boolean access = typeMap.get(id);
        if(access != null) {
            return access;
        }
        
        CatalogElement element = null;
        ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id);
        if(node != null) {
            Map<String, CatalogElement> catalogElementMap = (Map<String, CatalogElement>) CatalogTreeModule
            .getInstance().getStateModule().getRequestAttribute("CATALOGELEMENT_MAP");

            if (catalogElementMap == null) {
                catalogElementMap = new HashMap<String, CatalogElement>();
                CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("CATALOGELEMENT_MAP", catalogElementMap);
            }
            
            element = catalogElementMap.get(id);
            if(element == null) {
                // Builds the element straight from the node instead of going through
                // getCatalogElementById.
                element = new CatalogElement(node);
                catalogElementMap.put(id, element);
            }
        }

        if (null == element) {
            throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND);
        }
        
        boolean result = accessible(element.getType(), element.getPermission(), type); 
        typeMap.put(id, result);
        return result;
    }
    
    /**
     * Checks run in this order: null perms gives false; the session ignore flag gives true; a
     * missing user throws SESSION_INVALID; admin gives true; a matching owner gives true; a
     * matching item gives true; otherwise the result is false.
     */
    @SuppressWarnings("unchecked")
    private boolean accessible(String elementType, ResourcePermission perms, PurviewType type) {
        if(perms == null) {
            return false;
        }
        
        // This grant comes before the current-user lookup, so it does not need a session user.
        Boolean enabled = (Boolean)CatalogTreeModule.getInstance().getStateModule().getSessionAttribute("IgnorePermissionAndStatus");
        if(enabled != null && enabled) {
            return true;
        }
 
        IUser currentUser = CatalogTreeModule.getInstance().getStateModule().getCurrentUser();
        if(currentUser == null) {
            throw new BOFException(CommonErrorCode.SESSION_INVALID);
        }
        
        // Both branches store the admin flag, so the user manager is asked at most once per
        // request; on that first call an admin returns true right away.
        Boolean isAdmin = (Boolean)CatalogTreeModule.getInstance().getStateModule().getRequestAttribute("CURRENT_USER_ISADMIN");
        if(isAdmin == null) {
            if(CatalogTreeModule.getInstance().getUserManagerModule().isAdmin(currentUser.getId())) {
                isAdmin = true;
                CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("CURRENT_USER_ISADMIN", isAdmin);
                return true;
            }
            else {
                isAdmin = false;
                CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("CURRENT_USER_ISADMIN", isAdmin);
            }
        }
        else if(isAdmin) {
            return true;
        }
        

        // The owner is matched against direct department membership (no parent walk), any of the
        // user's roles, or the user id. An owner that does not match falls through to the items.
        if(perms.getOwner() != null) {
            IAssignee owner = perms.getOwner();
            IUserManagerModule userManagerModule = CatalogTreeModule.getInstance().getUserManagerModule();
            switch(owner.getType()) {
            case GROUP:
                List<? extends IDepartment> groups = null;
                
                // The department list is cached in a request attribute that the GROUP item branch
                // below also reads.
                groups = (List<? extends IDepartment>) CatalogTreeModule.getInstance().getStateModule().getRequestAttribute("ALL_DEPARTMENTS_OF_CURRENT_USER");
                if (groups == null) {
                    groups = userManagerModule.getAllDepartmentsOfUser(currentUser.getId());
                    CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("ALL_DEPARTMENTS_OF_CURRENT_USER", groups);
                }

                for(IDepartment group : groups) {
                    if (group.getId().equals(owner.getId())) {
                        return true;
                    }
                }
                break;
            case ROLE:
                List<? extends IRole> roles = null;
                roles = (List<? extends IRole>) CatalogTreeModule.getInstance().getStateModule().getRequestAttribute("ALL_ROLES_OF_CURRENT_USER");
                if (roles == null) {
                    roles = userManagerModule.getAllRolesOfUser(currentUser.getId());
                    CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("ALL_ROLES_OF_CURRENT_USER", roles);
                }
                
                for(IRole role : roles) {
                    if (role.getId().equals(owner.getId())) {
                        return true;
                    }
                }
                break;
            case USER:
                if(currentUser.getId().equals(owner.getId())) {
                    return true;
                }
                break;
            default:
                break;
            }
        }
        
        if(perms.getPermissionItems() == null) {
            return false;
        }
        
        for(ResourcePermissionItem perm : perms.getPermissionItems()) {
            PurviewType permType = perm.getPurviewType();
            // Only the sign of the result is used: a negative value skips the item, and zero or
            // positive goes on to check its assignee.
            int result = PurviewTypeComparator.getInstance().compare(elementType, permType, type);
            if(result < 0) {
                continue;
            }
            
            IAssignee assignee = perm.getAssignee(); 
            // An item with no assignee grants access to everyone once its purview type passes.
            if(assignee == null) {
                return true;
            }
            
            IUserManagerModule userManagerModule = CatalogTreeModule.getInstance().getUserManagerModule();
            switch(assignee.getType()) {
            case GROUP:
                // With groupDescend, each of the user's departments and all its ancestors from
                // getParentDepartment are compared. Example: a user in department B, whose parent
                // is A, matches an item assigned to A only when groupDescend is true.
                if(perm.isGroupDescend()) {
                    List<? extends IDepartment> groups = null;
                    
                    groups = (List<? extends IDepartment>) CatalogTreeModule.getInstance().getStateModule().getRequestAttribute("ALL_DEPARTMENTS_OF_CURRENT_USER");
                    if (groups == null) {
                        groups = userManagerModule.getAllDepartmentsOfUser(currentUser.getId());
                        CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("ALL_DEPARTMENTS_OF_CURRENT_USER", groups);
                    }

                    for(IDepartment group : groups) {
                        IDepartment parentGroup = group;
                        while (parentGroup != null) {
                            if(parentGroup.getId().equals(assignee.getId())) {
                                return true;
                            }
                            parentGroup = userManagerModule.getParentDepartment(parentGroup.getId());
                        }
                    }
                }
                else {
                    List<? extends IDepartment> groups = null;
                    
                    groups = (List<? extends IDepartment>) CatalogTreeModule.getInstance().getStateModule().getRequestAttribute("ALL_DEPARTMENTS_OF_CURRENT_USER");
                    if (groups == null) {
                        groups = userManagerModule.getAllDepartmentsOfUser(currentUser.getId());
                        CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("ALL_DEPARTMENTS_OF_CURRENT_USER", groups);
                    }
                    
                    for(IDepartment group : groups) {
                        if(group.getId().equals(assignee.getId())) {
                            return true;
                        }
                    }
                }
                break;
            case ROLE:
                List<? extends IRole> roles = null;
                roles = (List<? extends IRole>) CatalogTreeModule.getInstance().getStateModule().getRequestAttribute("ALL_ROLES_OF_CURRENT_USER");
                if (roles == null) {
                    roles = userManagerModule.getAllRolesOfUser(currentUser.getId());
                    CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("ALL_ROLES_OF_CURRENT_USER", roles);
                }
                for(IRole role : roles) {
                    if(role.getId().equals(assignee.getId())) {
                        return true;
                    }
                }
                break;
            case USER:
                if(currentUser.getId().equals(assignee.getId())) {
                    return true;
                }
                break;
            default:
                break;
            }
        }
        
        return false;
    }
    
    /**
     * A named cache of parsed permissions keyed by element id; because the class has a single
     * instance, all callers share it.
     */
    private Cache<String, ResourcePermission> assignedPermissionCache 
        = CacheBuilderFactory.createCacheBuilder().getCache("ASSIGNED_PERMISSION_CACHE");
    
    /**
     * A null or empty string returns null without touching the cache. A cached entry for the id is
     * returned without looking at the given string, so a changed string is not seen until the
     * entry is updated or cleared.
     */
    public ResourcePermission parserPermissions(String id, String permission) {
        if(permission == null || permission.length() == 0) {
            return null;
        }
        
        ResourcePermission result = assignedPermissionCache.get(id); 
        if(result != null) {
            return result;
        }

        return parserPermissionsNoCache(id, permission);
    }
    
    /**
     * Always parses the string and overwrites the cache entry for id. A parse failure comes from
     * XmlUtility and leaves the cache as it was.
     */
    public ResourcePermission parserPermissionsNoCache(String id, String permission) {
        if(permission == null || permission.length() == 0) {
            return null;
        }
        
        ResourcePermission result = null;
        Document doc = XmlUtility.parse(permission);
        result = new ResourcePermission(doc.getDocumentElement());
        assignedPermissionCache.put(id, result);
        return result;
    }
    
    /**
     * Replaces any parsed entry, so the next parserPermissions call for this id returns perm.
     */
    public void updateAssignedPermissionsCache(String id, ResourcePermission perm) {
        assignedPermissionCache.put(id, perm);
    }
    
    /**
     * The new permission has the current user as assignee and the inherited flag set. No items are
     * added here, so the user is granted access through ownership and inheritance.
     */
    public String createOwnerPermissionXml() {
        ResourcePermission perm = new ResourcePermission(); 
        perm.setAssignee(CatalogTreeModule.getInstance().getStateModule().getCurrentUser());
        perm.setInherited(true);
        return perm.toXml();
    }
    
    /**
     * Once removed, the next parserPermissions call for this id parses the string again.
     */
    public void clearAssignedPermissionsCache(String id) {
        assignedPermissionCache.remove(id);
    }
}
