/*
 * Keeps a permission-checked tree of resource nodes (folders and resources) stored through
 * ResourceTreeNodeDAO, and lets callers browse, search, create, move, reorder, rename, delete and
 * set permissions on its nodes. Node lookups within one request share a map stored as the request
 * attribute "CATALOGELEMENT_MAP". Access checks first ask an optional authorization plugin named
 * in the loaded configuration, then fall back to ResourcePermissionBO. Other modules register DAOs
 * per node type so that deleting or renaming a node also reaches the resource behind it. Writes
 * that change a node's place or text also update the metadata index. activate must run before any
 * permission check, since the plugin lookup reads the configuration it loads.
 */
package bof.catalogtree;

import bof.BOFException;
import bof.cache.Cache;
import bof.cache.CacheBuilderFactory;
import bof.catalogtree.auth.IResourcePermissionAuthorization;
import bof.config.ISystemConfigService;
import bof.framework.IFramework;
import bof.framework.IFrameworkAware;
import bof.metadata.IMetadataModule;
import bof.net.sf.json.JSONObject;
import bof.repository.AbstractDAO;
import bof.repository.IDAOModule;
import bof.repository.IEditableResource;
import bof.repository.IOperationLogModule;
import bof.repository.IResource;
import bof.state.IStateModule;
import bof.user.IGroup;
import bof.user.IRole;
import bof.user.IUser;
import bof.usermanager.IUserManagerModule;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.XmlUtility;

import com.galtanor.migrate.ExportResources;
import com.galtanor.migrate.ImportResources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.w3c.dom.Element;

public class CatalogTreeModule implements ICatalogTreeModule, IFrameworkAware {

	/**
	 * The single shared instance; code inside this class reaches the state module through it, so
	 * setters called on this instance affect every caller.
	 */
	private static CatalogTreeModule catalogTreeModule = new CatalogTreeModule();

	protected CatalogTreeModule() {
	}

	public static CatalogTreeModule getInstance() {
		return catalogTreeModule;
	}

	/**
	 * Maps a node type to the DAO that owns the resource stored under the same id as the node;
	 * used on delete and on alias or description updates.
	 */
	private Map<String /* resource type */, AbstractDAO> daoMaps = new HashMap<String, AbstractDAO>();
	/**
	 * Maps a node type to DAOs whose records refer to a resource of that type; each gets
	 * deleteByResourceId when such a node is deleted.
	 */
	private Map<String /* resource type */, List<? extends AbstractDAO>> cascadeDeleteDaoMaps = new HashMap<String, List<? extends AbstractDAO>>();
	private IDAOModule daoModule;
	private ISecurityModule securityModule;
	private IStateModule stateModule;
	private IUserManagerModule userManagerModule;
	private CatalogTreeConfiguration config;
	private IFramework framework;
	private IOperationLogModule logModule;
	private IMetadataModule metadataModule;
	/**
	 * Shared result set rebuilt by getNodeIdSet and getAllLeafNodeId and read by isContainsNodeId,
	 * so that check answers against whichever of the two ran last.
	 */
	private HashSet<String> nodeIdSet;
	/**
	 * Shared accumulator filled by getTreeNodeById; getCompleteTreeById resets it before each
	 * walk.
	 */
	private ArrayList<List> nodeList;
	private ISystemConfigService systemConfigService;

	public void registerDAO(String resourceType, AbstractDAO dao) {
		daoMaps.put(resourceType, dao);
	}

	/**
	 * Keeps a list per type, so registering several DAOs for one type makes each of them run, in
	 * registration order, on delete.
	 */
	public void registerCascadeDeleteDAO(String resourceType, AbstractDAO dao) {
		List daos = cascadeDeleteDaoMaps.get(resourceType);
		if (daos == null) {
			daos = new ArrayList<AbstractDAO>();
			cascadeDeleteDaoMaps.put(resourceType, daos);
		}
		daos.add(dao);
	}

	/**
	 * Types added here are treated as leaves: isHasChild reports false and deletion does not
	 * recurse into their children.
	 */
	public void registerNonChildElementType(String type) {
		nonChilds.add(type);
	}

	public void registerFolderType(String type) {
		folderType.add(type);
	}

	/**
	 * Either argument may be null; only the non-null one is added to the export or import
	 * registry.
	 */
	public void registerExporter(Importer importer, Exporter exporter) {
		if (exporter != null) {
			ExportResources.addExporter(exporter);
		}
		if (importer != null) {
			ImportResources.addImporter(importer);
		}
	}

	public void registerGetRelyResource(String resourceType, IGetRelyResource getRelyResource) {
		ExportResources.addRelyResource(resourceType, getRelyResource);
	}

	/**
	 * Builds the top level: the named-query roots filtered to those the user can reference, then
	 * the current user's personal directory and personal pages nodes, which are appended after the
	 * filter so they are always present.
	 */
	public List<CatalogElement> getRootElements() {
		List<ResourceTreeNode> roots;
		roots = daoModule.findByNamedQuery("ResourceTreeNode.getRoots", new Object[0]);
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		if (roots != null) {
			for (ResourceTreeNode rootNode : roots) {
				result.add(new CatalogElement(rootNode));
			}
		}
		result = ResourcePermissionBO.getInstance().filterCatalogs(result, PurviewType.REF);

		String userId = this.getStateModule().getCurrentUser().getId();

		// The personal node is created and saved on first access, so a new user's first call to
		// this method writes two nodes.
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().getSelfNode(userId);
		if (node != null)
		{
			CatalogElement self = new CatalogElement(node);
			result.add(self);
		}
		else {
			CatalogElement self = createSelfTreeNode((getStateModule().getCurrentUser().getId()));
			result.add(self);
		}

		node = ResourceTreeNodeDAO.getInstance().getSelfPagesNode(userId);

		if (node != null)
		{
			CatalogElement self = new CatalogElement(node);
			result.add(self);
		}
		else {
			CatalogElement self = createSelfPagesTreeNode((getStateModule().getCurrentUser().getId()));
			result.add(self);
		}

		return result;
	}

	private CatalogElement createSelfTreeNode(String userId) {
		ResourceTreeNode node = new ResourceTreeNode();
		// The id is derived from the user id (for user u1, "SELF_u1"), which is how
		// getRootElements finds it again and keeps one such node per user.
		node.setId("SELF_" + userId);
		node.setName("个人目录");
		node.setAlias("个人目录");
		node.setDesc("个人目录");
		node.setType("SELF_TREENODE");
		// The node gets owner permissions and no parent, so it is saved as a root-level node.
		node.setPermission(ResourcePermissionBO.getInstance().createOwnerPermissionXml());
		ResourceTreeNodeDAO.getInstance().save(node);
		return new CatalogElement(node);
	}

	private CatalogElement createSelfPagesTreeNode(String userId) {
		ResourceTreeNode node = new ResourceTreeNode();
		// Built like the personal directory node; isSelfPagesRoot recognises this "SELFPAGES_"
		// plus user id form.
		node.setId("SELFPAGES_" + userId);
		node.setName("个人页面");
		node.setAlias("个人页面");
		node.setDesc("个人页面");
		node.setType("SELF_PAGES");
		node.setPermission(ResourcePermissionBO.getInstance().createOwnerPermissionXml());
		ResourceTreeNodeDAO.getInstance().save(node);
		return new CatalogElement(node);
	}

	/**
	 * Must run before any call that reaches getAuth, which reads the configuration loaded here.
	 */
	public void activate() {
		this.daoModule.addPOJOClass(ResourceTreeNode.class);
		cache = CacheBuilderFactory.createCacheBuilder().getCache("CATALOG_ELEMENT");
		config = new CatalogTreeConfiguration();
		// The configuration comes from the "catalogtree" child of the framework configuration's
		// root element and is filled in by XmlUtility.loadObject.
		Element element = XmlUtility.getChildElementByTagName(
				framework.getFrameworkConfiguraion().getDocument().getDocumentElement(), "catalogtree");
		XmlUtility.loadObject(element, config);
		config.setServletContext(framework.getServletContext());
	}

	public IDAOModule getDaoModule() {
		return daoModule;
	}

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	/**
	 * Any type not registered through registerNonChildElementType counts as able to hold children.
	 */
	public boolean isHasChild(String type) {
		return !nonChilds.contains(type);
	}

	/**
	 * Children visible with the REF purview; see getChildElementsWithPurviewType for what is
	 * skipped.
	 */
	public List<CatalogElement> getChildElements(String nodeID) {
		return getChildElementsWithPurviewType(nodeID, PurviewType.REF.getName());
	}

	public List<CatalogElement> getChildElementsWithPurviewTypeRead(String nodeID) {
		return getChildElementsWithPurviewType(nodeID, PurviewType.READ.getName());
	}

	public ISecurityModule getSecurityModule() {
		return securityModule;
	}

	public void setSecurityModule(ISecurityModule securityModule) {
		this.securityModule = securityModule;
	}

	/*
	 * 根据ID获取对应的CatalogElement,如果找不到对应的资源，返回null
	 */
	public CatalogElement getCatalogElementById(String id) {
		// Null or empty ids return null before touching the request map.
		if (StringUtil.isNullOrEmpty(id))
			return null;
		// The map lives only as long as the request, so repeated lookups of one id in a request
		// reuse one CatalogElement and its loaded node.
		@SuppressWarnings("unchecked")
		Map<String, CatalogElement> catalogElementMap = (Map<String, CatalogElement>) CatalogTreeModule.getInstance()
				.getStateModule().getRequestAttribute("CATALOGELEMENT_MAP");
		if (catalogElementMap == null) {
			catalogElementMap = new HashMap<String, CatalogElement>();
			CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("CATALOGELEMENT_MAP",
					catalogElementMap);
		}
		// A cached element is returned without reloading, so changes saved to the node later in
		// the same request are not seen here.
		CatalogElement result = catalogElementMap.get(id);
		if (result == null) {
			ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id);
			if (node == null) {
				return null;
			}
			result = new CatalogElement(node);
			catalogElementMap.put(id, result);
		}

		// These fixed ids are returned without any permission check.
		if (id.equals("I2c94902b1636998d011636f11d770081") || id.equals("SYSTEM资源审核查询")
				|| id.equals("SYSTEM资源审核查询报表") || id.equals("I2c94902b163282dd0116328ec4d90037")
				|| id.equals("I2c94902b1637b197011637b5e69a0016")) {
			return result;
		}

		// Other nodes are returned only when the current user holds REF on them; a node that
		// exists but is not accessible gives null, just as a missing one does.
		if (ResourcePermissionBO.getInstance().accessible(id, PurviewType.REF))
			return result;
		else
			return null;
	}

	/*
	 * 根据ID获取对应的CatalogElement,如果找不到对应的资源，返回null
	 */
	public CatalogElement getResourceNodeById(String id) {
		// Same request-scoped lookup as getCatalogElementById, but with no permission check at
		// all.
		if (StringUtil.isNullOrEmpty(id))
			return null;
		@SuppressWarnings("unchecked")
		Map<String, CatalogElement> catalogElementMap = (Map<String, CatalogElement>) CatalogTreeModule.getInstance()
				.getStateModule().getRequestAttribute("CATALOGELEMENT_MAP");
		if (catalogElementMap == null) {
			catalogElementMap = new HashMap<String, CatalogElement>();
			CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("CATALOGELEMENT_MAP",
					catalogElementMap);
		}
		CatalogElement result = catalogElementMap.get(id);
		if (result == null) {
			ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id);
			if (node == null) {
				return null;
			}
			result = new CatalogElement(node);
			catalogElementMap.put(id, result);
		}

		return result;

	}

	/**
	 * type must be the name of a PurviewType constant, since PurviewType.valueOf throws on any
	 * other string.
	 */
	public List<CatalogElement> getChildElementsWithPurviewType(String nodeID, String type) {
		// An empty id means the top level; getRootElements filters by REF whatever purview was
		// asked for.
		if (StringUtil.isNullOrEmpty(nodeID))
			return getRootElements();
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeID);
		if (node == null)
			throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(nodeID);
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		List<ResourceTreeNode> childs = node.getChildNodes();
		if (childs != null) {
			for (ResourceTreeNode child : node.getChildNodes()) {
				// System nodes and nodes still waiting on import review are never listed as
				// children here, even before the permission filter.
				if (child.getType().equals("SYSTEM_TREENODE")) {
					continue;
				}
				if (ResourceStatus.IMPORTWAITING.equals(child.getStatus())) {
					continue;
				}
				result.add(new CatalogElement(child));
			}
		}
		return ResourcePermissionBO.getInstance().filterCatalogs(result, PurviewType.valueOf(type));

	}

	/**
	 * 获取所有ResourceTreeNode元素
	 */
	public List<CatalogElement> getAllElements() {
		// Returns every stored node except system nodes, with no permission filtering.
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		List<ResourceTreeNode> elements = ResourceTreeNodeDAO.getInstance().findAll();
		for (ResourceTreeNode element : elements) {
			if (element.getType().equals("SYSTEM_TREENODE")) {
				continue;
			}
			result.add(new CatalogElement(element));
		}
		return result;
	}

	/*
	 * Same as getCatalogElementById
	 * 
	 * @see bof.catalogtree.ICatalogTreeModule#getElementById(java.lang.String)
	 */
	@Deprecated
	public CatalogElement getElementById(String elementId) {
		return getCatalogElementById(elementId);
	}

	/**
	 * Same as createResourceNode with order 0
	 */
	public CatalogElement createResourceNode(String nodeId, IResource res, String nodeType) {
		return createResourceNode(nodeId, res, nodeType, 0);
	}

	/**
	 * 根据IResource新建一个资源节点
	 */
	public CatalogElement createResourceNode(String nodeId, IResource res, String nodeType, int order) {
		// A null nodeId creates a root node and skips the WRITE check; otherwise WRITE on the
		// parent is required before anything is built.
		if (nodeId != null)
			assertAccessible(nodeId, PurviewType.WRITE);
		ResourceTreeNode treeNode = new ResourceTreeNode();
		// The node takes the resource's id, so the node and the resource share one id; later
		// deletes and alias updates rely on this to find the resource through daoMaps.
		treeNode.setId(res.getId());
		treeNode.setName(res.getName());
		treeNode.setAlias(res.getAlias());
		treeNode.setDesc(res.getDesc());
		treeNode.setType(nodeType);
		treeNode.setOrder(order);
		treeNode.setPermission(CatalogTreeHelper.createOwnerPermissionXml());
		return createChild(nodeId, treeNode);
	}

	private CatalogElement createChild(String nodeId, ResourceTreeNode treeNode) {
		// Locked on the singleton so the duplicate-name check and the insert for one parent cannot
		// interleave with another create through this method.
		synchronized (this) {
			// An empty alias is replaced with the name before the duplicate check, so the alias
			// comparison uses the name in that case.
			if (StringUtil.isNullOrEmpty(treeNode.getAlias()))
				treeNode.setAlias(treeNode.getName());
			if (nodeId == null) {
				treeNode.setParentNode(null);
				ResourceTreeNodeDAO.getInstance().save(treeNode);
			} else {
				// The parent must exist; a missing parent throws CATALOG_ELEMENT_NOT_FOUND and
				// nothing is saved.
				ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeId);
				if (node == null)
					throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(nodeId);
				checkDuplicateName(node, treeNode.getName(), treeNode.getAlias());
				treeNode.setParentNode(node);
				// The child is saved before being added to the parent's list, so the parent update
				// refers to a node that is already stored.
				ResourceTreeNodeDAO.getInstance().save(treeNode);
				// A parent with no loaded child list gets a new empty list, so the first child can
				// be added.
				if (node.getChildNodes() == null)
					node.setChildNodes(new ArrayList<ResourceTreeNode>());
				node.getChildNodes().add(treeNode);
				ResourceTreeNodeDAO.getInstance().update(node);
			}
			//索引添加
			metadataModule.addDocument(treeNode.getId());
			return new CatalogElement(treeNode);
		}
	}

	public void checkDuplicateName(String nodeId, String name, String alias) {
		// A missing node id reaches the protected overload with null and throws
		// CATALOG_ELEMENT_NOT_FOUND.
		checkDuplicateName(ResourceTreeNodeDAO.getInstance().load(nodeId), name, alias);
	}

	/**
	 * Checks every child of the node, whether or not the caller may see it, and throws on the
	 * first clash by name or by alias.
	 */
	protected void checkDuplicateName(ResourceTreeNode node, String name, String alias) {
		if (node == null)
			throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		// For example name "Sales" with an empty alias compares "Sales" against both each child's
		// name and each child's alias.
		if (StringUtil.isNullOrEmpty(alias))
			alias = name;
		for (CatalogElement child : getAllChildren(node.getId())) {
			if (child.getName().equals(name)) {// 重名节点可能没有权限 如果没有权限 就显示的信息就是“存在重名目录”
				// The error carries the clashing name only when the caller can reference the
				// clashing child; otherwise a generic no-permission duplicate error is thrown.
				if (ResourcePermissionBO.getInstance().accessible(child.getId(), PurviewType.REF)) {
					throw new BOFException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(name);
				} else {
					throw new BOFException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER_NO_PERMISSION);
				}

			}
			if (alias.equals(child.getAlias())) {// 重名节点可能没有权限 如果没有权限 就显示的信息就是“存在重名目录”
				if (ResourcePermissionBO.getInstance().accessible(child.getId(), PurviewType.REF)) {
					throw new BOFException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(alias);
				} else {
					throw new BOFException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER_NO_PERMISSION);
				}
			}
		}
	}

	/**
	 * A node that does not exist passes without error. The plugin result decides first: 1 allows,
	 * 2 throws NO_PERMISSION naming the node and purview alias, and any other value defers to
	 * ResourcePermissionBO.
	 */
	public void assertAccessible(String nodeId, PurviewType purview) {
		String operateType = purview.getName();
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeId);
		if (node != null) {
			int result = getResourcePermissionByAuth(node, operateType);
			if (result == 1) {
				return;
			}

			if (result == 2) {
				throw new BOFException(CatalogTreeErrorCode.NO_PERMISSION)
						.setDetail(" 您对 " + node.getName() + " 没有“" + purview.getAlias() + "”权限");
			}
			ResourcePermissionBO.getInstance().assertAccessible(nodeId, purview);
		}
	}

	/**
	 * Needs WRITE on the node itself; a missing node is ignored after the check.
	 */
	public void changeOrder(String nodeId, int order) {
		assertAccessible(nodeId, PurviewType.WRITE);
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeId);
		if (node != null) {
			node.setOrder(order);
			ResourceTreeNodeDAO.getInstance().update(node);
		}
	}

	/**
	 * Requires WRITE and a node the caller can reference. For the data-model types listed below
	 * the node's own deletion is logged but its descendants are not; for every other type each
	 * descendant is logged too.
	 */
	public void deleteCatalogElement(String nodeId) {
		assertAccessible(nodeId, PurviewType.WRITE);
		CatalogElement catalog = getCatalogElementById(nodeId);

		if (catalog == null)
			throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeId);
		if ("DATASOURCE".equals(node.getType()) || "TEMPTABLEWORKSPACE".equals(node.getType())
				|| "SCHEMA".equals(node.getType()) || "BASETABLE_REF".equals(node.getType())
				|| "LINK_VIEWS".equals(node.getType()) || "LINK_VIEW".equals(node.getType())
				|| "BASETABLE".equals(node.getType()) || "FIELD".equals(node.getType())
				|| "BASEVIEW_REF".equals(node.getType()) || "BASEVIEW".equals(node.getType())
				|| "BASEPROCEDURE".equals(node.getType()) || "PROC_FIELD".equals(node.getType())
				|| "CALC_FIELDS".equals(node.getType()) || "CALC_FIELD".equals(node.getType())
				|| "BUSINESS_THEME".equals(node.getType()) || "BUSINESS_OBJECT".equals(node.getType())
				|| "BUSINESS_ATTRIBUTE".equals(node.getType())) {
			deleteCatalogElementIntern(nodeId, true, false);
		} else {
			deleteCatalogElementIntern(nodeId, true, true);
		}
	}

	public void deleteCatalogElementIntern(String nodeId) {
		deleteCatalogElementIntern(nodeId, false, false);
	}

	/**
	 * logEnabled controls logging of this node; children receive logEnabled && childlogenabled.
	 * For example (true, false) logs only the top node, while (true, true) logs the whole subtree.
	 */
	public void deleteCatalogElementIntern(String nodeId, boolean logEnabled, boolean childlogenabled) {
		// Each node, including every child reached by recursion, must pass the REF lookup, so a
		// child the user cannot reference aborts the delete with CATALOG_ELEMENT_NOT_FOUND.
		CatalogElement catalog = getCatalogElementById(nodeId);
		if (catalog == null)
			throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeId);
		if (node != null) {
			// Throws when resource auditing is switched on and the node is waiting for review,
			// before anything is removed.
			assertAuditing(node);

			// Delete from tree
			ResourceTreeNode parent = node.getParentNode();
			// The node is unlinked from its parent first, so the parent's stored child list no
			// longer refers to it when it is deleted.
			if (parent != null) {
				parent.getChildNodes().remove(node);
				ResourceTreeNodeDAO.getInstance().update(parent);
			}

			// Leaf types registered as non-child skip recursion; other types delete every child
			// first, whatever its type.
			if (!nonChilds.contains(node.getType())) {
				for (CatalogElement childElement : getAllChildren(node.getId())) {
					deleteCatalogElementIntern(childElement.getId(), logEnabled && childlogenabled, childlogenabled);
				}
			}
			if (logEnabled) {
				OperationLog.getInstance().addDelResourceOperationLog(OperationType.DELETERESOURCENODE, node);
			}
			// The cached permission entry for the id is cleared before the node row is deleted.
			ResourcePermissionBO.getInstance().clearAssignedPermissionsCache(node.getId());
			ResourceTreeNodeDAO.getInstance().delete(node);

			// Delete resource
			AbstractDAO dao = daoMaps.get(node.getType());
			// The node's resource is deleted through the DAO registered for its type; types with
			// no DAO leave only the node removed.
			if (dao != null) {
				dao.deleteById(nodeId);
			}
			// Then every cascade DAO registered for the type removes records tied to this resource
			// id.
			List<? extends AbstractDAO> cascadeDeleteDaos = cascadeDeleteDaoMaps.get(node.getType());
			if (cascadeDeleteDaos != null) {
				for (AbstractDAO cascadeDeleteDao : cascadeDeleteDaos) {
					if (cascadeDeleteDao != null) {
						cascadeDeleteDao.deleteByResourceId(nodeId);
					}
				}
			}
			//删除索引
			metadataModule.deleteDocument(nodeId);
		}
	}

	/**
	 * Goes through getCatalogElementById, so a node the caller cannot reference gives null there
	 * and this call throws a NullPointerException.
	 */
	public IResourcePermission getAssignedPermissions(String nodeId) {
		return this.getCatalogElementById(nodeId).getAssignedPermission();
	}

	/**
	 * Same as getAssignedPermissions but asks the element to bypass its cached permission.
	 */
	public IResourcePermission getAssignedPermissionsNoCache(String nodeId) {
		return this.getCatalogElementById(nodeId).getAssignedPermission(true);
	}

	public List<ResourcePermissionItem> getInheritedPermissions(String nodeId) {
		CatalogElement catalog = getCatalogElementById(nodeId);
		if (catalog == null)
			throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		// A node whose own permission is explicitly not inherited has no inherited items, so an
		// empty list is returned.
		if (catalog.getAssignedPermission() != null && !catalog.getAssignedPermission().isInherited())
			return new ArrayList<ResourcePermissionItem>();
		List<ResourcePermissionItem> result = new ArrayList<ResourcePermissionItem>();
		ResourcePermissionBO.getInstance().inheritePermission(catalog, result);
		return result;
	}

	/**
	 * Keeps only inherited items whose assignee id equals roleId; items without an assignee are
	 * skipped.
	 */
	public List<ResourcePermissionItem> getInheritedPermissionsByRole(String nodeId, String roleId) {
		List<ResourcePermissionItem> result = new ArrayList<ResourcePermissionItem>();
		List<ResourcePermissionItem> items = getInheritedPermissions(nodeId);
		if (items != null) {
			for (ResourcePermissionItem item : items) {
				IAssignee assignee = item.getAssignee();
				if (assignee != null) {
					if (assignee.getId().equals(roleId)) {
						result.add(item);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Searches only the REF-visible children, so a child the caller cannot see is not found.
	 */
	public CatalogElement getChildElementByName(String nodeId, String name) {
		for (CatalogElement child : getChildElements(nodeId)) {
			String childName = child.getName();
			if (childName != null && childName.equals(name))
				return child;
		}
		return null;
	}

	public CatalogElement getChildElementByType(String nodeId, String type) {
		for (CatalogElement child : getChildElements(nodeId)) {
			if (child.getType().equals(type))
				return child;
		}
		return null;
	}

	/*
	 * for a node , if exist duplicate name or alias, then return true or return false
	 */
	public boolean hasDuplicateName(String nodeId, String name, String alias) {
		// Unlike checkDuplicateName this returns a flag instead of throwing; a clash counts
		// whether or not the caller can see the clashing child.
		if (StringUtil.isNullOrEmpty(alias))
			alias = name;
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeId);
		for (CatalogElement child : getAllChildren(node.getId())) {
			if (child.getName().equals(name) || alias.equals(child.getAlias())) {
				if (ResourcePermissionBO.getInstance().accessible(child.getId(), PurviewType.REF))
					return true;
				else
					return true;
			}
		}
		return false;
	}

	/**
	 * Compares against the siblings of the node with this id, leaving that node out, which suits
	 * renaming a node in place.
	 */
	public boolean hasDuplicateNameExceptOne(String id, String name, String alias) {
		if (StringUtil.isNullOrEmpty(alias))
			alias = name;
		ResourceTreeNode childNode = ResourceTreeNodeDAO.getInstance().load(id);
		ResourceTreeNode node = childNode.getParentNode();
		for (CatalogElement child : getAllChildren(node.getId())) {
			if (child.getId().equals(id))
				continue;
			if (child.getName().equals(name) || alias.equals(child.getAlias())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same decision order as assertAccessible, but a missing node gives false and a denial gives
	 * false instead of an exception.
	 */
	public boolean isAccessible(String nodeId, PurviewType type) {
		String operateType = type.getName();
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeId);
		if (node != null) {
			int result = getResourcePermissionByAuth(node, operateType);
			if (result == 1) {
				return true;
			}
			if (result == 2) {
				return false;
			}
			return ResourcePermissionBO.getInstance().accessible(nodeId, type);
		}
		return false;
	}

	@SuppressWarnings("unused")
	public void setAssignedPermissions(String nodeId, boolean inherited,
			List<? extends IResourcePermissionItem> permissionItems) {
		// Replacing the permission list needs the ALL purview on the node.
		assertAccessible(nodeId, PurviewType.ALL);
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeId);
		if (node != null) {
			ResourcePermission perm = ResourcePermissionBO.getInstance().parserPermissions(node.getId(),
					node.getPermission());
			perm.setInherited(inherited);
			List<ResourcePermissionItem> permItems = new ArrayList<ResourcePermissionItem>();
			for (IResourcePermissionItem item : permissionItems) {
				ResourcePermissionItem permItem = new ResourcePermissionItem();
				// Each assignee is looked up again by id and type; an item whose user, group or
				// role no longer exists is dropped, while an item with no assignee is kept.
				if (item.getAssignee() != null) {
					IAssignee assignee = buildAssignee(item.getAssignee().getId(), item.getAssignee().getType());
					if (assignee == null)
						continue;
					permItem.setAssignee(assignee);
				}
				permItem.setGroupDescend(item.isGroupDescend());
				permItem.setPermissionApplyToScope(item.getPermissionApplyToScope());
				permItem.setPurviewType(item.getPurviewType());
				permItems.add(permItem);
			}
			// The new list replaces all earlier items, so callers must pass the full set they want
			// to keep.
			perm.setPermissions(Collections.unmodifiableList(permItems));

			// 审计保留记录并记录日志
			OperationLog.getInstance().addResourcePermissionOperationLog(node, perm.getPermissionItems());

			// The permission cache is updated before the node's XML is saved, so readers see the
			// new items even before the update reaches the database.
			String xml = perm.toXml();
			ResourcePermissionBO.getInstance().updateAssignedPermissionsCache(node.getId(), perm);
			node.setPermission(xml);
			ResourceTreeNodeDAO.getInstance().update(node);
		}
	}

	public void updateCatalogElement(String nodeID, String alias, String desc) {
		updateCatalogElementEx(nodeID, alias, desc, false);
	}

	/**
	 * Alias uniqueness is checked only among nodes with the same parent and the same alias, other
	 * than this node.
	 */
	public void updateCatalogElementEx(String nodeID, String alias, String desc, boolean hiddenInBrowse) {
		ResourcePermissionBO.getInstance().assertAccessible(nodeID, PurviewType.WRITE);
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeID);
		checkNodeAlias(node, alias);
		node.setAlias(alias);
		node.setDesc(desc);
		String extended = node.getExtended();
		String hidden = String.valueOf(hiddenInBrowse);
		// extended holds a JSON object; hiddenInBrowse is stored as the string "true" or "false",
		// not as a boolean.
		if (extended == null) {
			extended = "{\"hiddenInBrowse\":\"" + hidden + "\"}";
		} else {
			JSONObject json = new JSONObject(extended);
			if (json.has("hiddenInBrowse")) {
				json.put("hiddenInBrowse", hidden);
			} else {
				json.put("hiddenInBrowse", hidden);
			}
			extended = json.toString();
		}
		node.setExtended(extended);
		ResourceTreeNodeDAO.getInstance().update(node);
		OperationLog.getInstance().addOperationLog(OperationType.UPDATERESOURCENODE, node);
		
		// The alias and description are mirrored to the resource behind the node when its type's
		// DAO loads an IEditableResource.
		AbstractDAO dao = daoMaps.get(node.getType());
		if (dao != null) {
			Object obj = dao.load(nodeID);
			if (obj instanceof IEditableResource) {
				IEditableResource res = (IEditableResource) obj;
				res.setAlias(alias);
				res.setDesc(desc);
				dao.update(res);
				// A record with the same id under the "TEMPTABLE" DAO, if any, gets the new alias
				// too, but not the description.
				AbstractDAO tempDao = daoMaps.get("TEMPTABLE");
				if (tempDao != null) {
					obj = tempDao.load(nodeID);
					if (obj != null) {
						res = (IEditableResource) obj;
						res.setAlias(alias);
						tempDao.update(res);
					}
				}
			}
		}
		metadataModule.addDocument(nodeID);
	}
	
	@Override
	public void updateCatalogElementImage(String nodeID, String image) {
		// Requires WRITE; the customImage key is set to a non-empty image and removed for an empty
		// one.
		ResourcePermissionBO.getInstance().assertAccessible(nodeID, PurviewType.WRITE);
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeID);
		String nodeExtended = node.getExtended();
		if (!StringUtil.isNullOrEmpty(nodeExtended)) {
			JSONObject json = new JSONObject(nodeExtended);
			if (!StringUtil.isNullOrEmpty(image)) {
				json.put("customImage", image);
			} else {
				json.remove("customImage");
			}
			nodeExtended = json.toString();
		} else if (!StringUtil.isNullOrEmpty(image)) {
			nodeExtended = "{\"customImage\":\"" + image + "\"}";
		}
		node.setExtended(nodeExtended);
		ResourceTreeNodeDAO.getInstance().update(node);
	}

	/**
	 * Throws CATALOG_DUPLICATE_FOLDER when another node under the same parent already uses this
	 * alias; an empty alias skips the check.
	 */
	private void checkNodeAlias(ResourceTreeNode node, String alias) {
		if (node != null && !StringUtil.isNullOrEmpty(alias)) {
			List<ResourceTreeNode> nodes = ResourceTreeNodeDAO.getInstance().getSameAliasNodes(node.getParentNode(),
					alias);
			for (ResourceTreeNode tempNode : nodes) {
				if (!tempNode.getId().equals(node.getId())) {
					throw new BOFException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER);
				}
			}
		}
	}

	public void clearCache() {
	}

	/**
	 * An empty type makes the folder take its parent's type, so the parent must exist in that
	 * case.
	 */
	public CatalogElement createFolder(String nodeId, String name, String alias, String desc, String type,
			boolean hiddenInBrowse) {
		String nodeType;
		if (StringUtil.isNullOrEmpty(type)) {
			ResourceTreeNode parentNode = ResourceTreeNodeDAO.getInstance().load(nodeId);
			nodeType = parentNode.getType();
		} else {
			nodeType = type;
		}

		// For example hiddenInBrowse false stores {"hiddenInBrowse":"false"}.
		String extended = "{\"hiddenInBrowse\":\"" + String.valueOf(hiddenInBrowse) + "\"}";

		ResourceTreeNode treeNode = new ResourceTreeNode();
		treeNode.setId(UUIDGenerator.generate());
		treeNode.setName(name);
		treeNode.setAlias(alias);
		treeNode.setDesc(desc);
		treeNode.setType(nodeType);
		treeNode.setPermission(CatalogTreeHelper.createOwnerPermissionXml());
		// Folders start at order 10000, the same base changeChildrenOrders gives folders, which
		// keeps them above resources whose orders stay below it when sorted high to low.
		treeNode.setOrder(10000);
		treeNode.setExtended(extended);

		createChild(nodeId, treeNode);
		OperationLog.getInstance().addOperationLog(OperationType.ADDRESOURCENODE, treeNode);
		return new CatalogElement(treeNode);
	}

	/**
	 * Lists every child without permission filtering; an empty id returns the REF-filtered roots,
	 * and an unknown id fails on the null node.
	 */
	public List<CatalogElement> getAllChildren(String nodeID) {
		if (StringUtil.isNullOrEmpty(nodeID))
			return getRootElements();
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeID);
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		if (node.getChildNodes() != null) {
			for (ResourceTreeNode child : node.getChildNodes()) {
				result.add(new CatalogElement(child));
			}
		}
		return result;
	}

	/**
	 * Returns null for a root node; the parent lookup does no permission check but shares the
	 * request map with getCatalogElementById.
	 */
	public CatalogElement getParentCatalogElement(String nodeId) {
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeId);
		if (node == null)
			throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(nodeId);
		node = node.getParentNode();
		if (node == null)
			return null;

		@SuppressWarnings("unchecked")
		Map<String, CatalogElement> catalogElementMap = (Map<String, CatalogElement>) CatalogTreeModule.getInstance()
				.getStateModule().getRequestAttribute("CATALOGELEMENT_MAP");
		if (catalogElementMap == null) {
			catalogElementMap = new HashMap<String, CatalogElement>();
			CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("CATALOGELEMENT_MAP",
					catalogElementMap);
		}
		CatalogElement result = catalogElementMap.get(node.getId());
		if (result == null) {
			result = new CatalogElement(node);
			catalogElementMap.put(node.getId(), result);
		}

		return result;
	}

	public ResourceStatus getResourceTreeNodeStatus(String nodeId) {
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeId);
		if (node == null) {
			throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(nodeId);
		}
		ResourceStatus rs = node.getStatus();
		// A node with no status is reported as ResourceStatus.NULL rather than null.
		if (rs == null) {
			rs = ResourceStatus.NULL;
		}
		return rs;
	}

	public void updateResourceTreeNodeStatus(String nodeId, ResourceStatus status) {
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeId);
		if (node == null) {
			throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(nodeId);
		}
		node.setStatus(status);
		ResourceTreeNodeDAO.getInstance().update(node);
	}

	/**
	 * Checks run in a fixed order: the source must be visible, the type rules must allow the drop,
	 * the destination must not hold a clashing name, and the destination must not be the source or
	 * below it.
	 */
	public void moveCatalogElement(String fromNodeID, String toNodeID) {
		CatalogElement catalog = getCatalogElementById(fromNodeID);
		if (catalog == null)
			throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		if (!checkCanDrag(fromNodeID, toNodeID)) {
			throw new BOFException(CatalogTreeErrorCode.CATALOG_MOVE_ELEMENT_TYPE_ERROR);
		}
		checkDuplicateName(toNodeID, catalog.getName(), catalog.getAlias());

		// Walks up from the destination to the root; for example moving A into its grandchild C
		// visits C, B, then A, which equals the source and throws.
		String parentId = toNodeID;
		CatalogElement parentel = null;
		while (parentId != null) {
			if (parentId.equals(fromNodeID))
				throw new BOFException(CatalogTreeErrorCode.CATALOG_MOVE_ELEMENT_TO_CHILD);
			parentel = getParentCatalogElement(parentId);
			if (parentel != null)
				parentId = parentel.getId();
			else
				parentId = null;
		}

		// WRITE is required on both ends only after the structural checks pass.
		ResourcePermissionBO.getInstance().assertAccessible(fromNodeID, PurviewType.WRITE);
		ResourcePermissionBO.getInstance().assertAccessible(toNodeID, PurviewType.WRITE);
		ResourceTreeNode srcNode = ResourceTreeNodeDAO.getInstance().load(fromNodeID);
		ResourceTreeNode destNode = ResourceTreeNodeDAO.getInstance().load(toNodeID);
		// The source is removed from its old parent's list and that parent is saved before the
		// destination gains it, so no parent lists the node twice.
		if (srcNode.getParentNode() != null) {
			srcNode.getParentNode().getChildNodes().remove(srcNode);
			ResourceTreeNodeDAO.getInstance().update(srcNode.getParentNode());
		}
		srcNode.setParentNode(destNode);
		ResourceTreeNodeDAO.getInstance().update(srcNode);
		if (destNode.getChildNodes() == null)
			destNode.setChildNodes(new ArrayList<ResourceTreeNode>());
		destNode.getChildNodes().add(srcNode);
		ResourceTreeNodeDAO.getInstance().update(destNode);
		//添加索引
		metadataModule.addDocument(fromNodeID);
	}

	/**
	 * The destination must be one of the container types in the first test; after that the source
	 * type decides which destination types are allowed.
	 */
	private boolean checkCanDrag(String srcid, String destid) {
		ResourceTreeNode src = ResourceTreeNodeDAO.getInstance().load(srcid);
		ResourceTreeNode dest = ResourceTreeNodeDAO.getInstance().load(destid);
		if (!dest.getType().equals("CALC_FIELDS") && !dest.getType().equals("PARAMS")
				&& !dest.getType().equals("BUSINESS_THEMES") && !dest.getType().equals("JUMPRULES")
				&& !dest.getType().equals("MACROS") && !dest.getType().equals("TRANSFORMRULES")
				&& !dest.getType().equals("DEFAULT_TREENODE") && !dest.getType().equals("SELF_TREENODE")
				&& !dest.getType().equals("USER_PROPERTIES") && !dest.getType().equals("PUBLIC_PAGES")
				&& !dest.getType().equals("SELF_PAGES") && !dest.getType().equals("PAGE")
				&& !dest.getType().equals("PAGE_INTERACTS") && !dest.getType().equals("PAGE_INTERACT")
				&& !dest.getType().equals("TASKS") && !dest.getType().equals("SCHEDULES") 
				&& !dest.getType().equals("AP_WARNING_STYLE_SETTTING") 
				&& !dest.getType().equals("CUBECUSTOMMEMBERS") 
				&& !dest.getType().equals("CUBENAMEDSETS") 
				&& !dest.getType().equals("RESOURCE_PACKS")
				&& !dest.getType().equals("MACRO_PACKAGE")) {
			return false;// 判断目标节点是否类型为特殊的文件夹
		}

		// For example a PARAM may be dropped only into a PARAMS node, and a CALC_FIELD only into a
		// CALC_FIELDS node.
		String type = src.getType();
		if (type.equals("USER_PROPERTY") || type.equals("USER_PROPERTIES"))
			return dest.getType().equals("USER_PROPERTIES");
		if (type.equals("PARAM") || type.equals("OLAP_PARAM"))
			return dest.getType().equals("PARAMS");
		if (type.equals("CALC_FIELD"))
			return dest.getType().equals("CALC_FIELDS");
		if (type.equals("CUSTOMMEMBER"))
			return dest.getType().equals("CUBECUSTOMMEMBERS");
		if (type.equals("NAMEDSET"))
			return dest.getType().equals("CUBENAMEDSETS");
		
		if (type.equals("BUSINESS_THEME"))
			return dest.getType().equals("BUSINESS_THEMES");
		// These container types may only move into a node of the same type.
		if (type.equals("CALC_FIELDS") || type.equals("PARAMS") || type.equals("BUSINESS_THEMES")
				|| type.equals("JUMPRULES") || type.equals("MACROS") || type.equals("TRANSFORMRULES")
				|| type.equals("TASKS") || type.equals("SCHEDULES") || type.equals("CUBECUSTOMMEMBERS") || type.equals("CUBENAMEDSETS"))
			return dest.getType().equals(type);
		if (type.equals("JUMPRULE"))
			return dest.getType().equals("JUMPRULES");
		if (type.equals("MACRO")) {
			return dest.getType().equals("MACROS");
		}
		if (type.equals("TRANSFORMRULE"))
			return dest.getType().equals("TRANSFORMRULES");
		// Report and view resources may only move between parents of the same type, except that
		// one whose parent is a personal directory may move to a DEFAULT_TREENODE destination.
		if (type.equals("BUSINESS_VIEW") || type.equals("TEXT_BUSINESS_VIEW") || type.equals("SIMPLE_REPORT")
				|| type.equals("PROC_BUSINESS_VIEW") || type.equals("URL") || type.equals("BI3OLAP_REPORT")
				|| type.equals("METRIC_REPORT") || type.equals("FREE_REPORT") || type.equals("DashboardMap")
				|| type.equals("Dashboard") || type.equals("RAWSQL_BUSINESS_VIEW") || type.equals("OLAP_REPORT")) {
			if (src.getParentNode() != null && src.getParentNode().getType().equals("SELF_TREENODE")
					&& dest.getType().equals("DEFAULT_TREENODE"))
				return true;// 允许从个人目录移到公共目录
			if (src.getParentNode() != null && src.getParentNode().getType().equals(dest.getType())) {
				return true;
			} else {
				return false;
			}
		}

		if (type.equals("DEFAULT_TREENODE") || type.equals("SELF_TREENODE"))
			return type.equals(dest.getType());
		if (type.equals("PAGE")) {
			return (dest.getType().equals("PAGE") || dest.getType().equals("PUBLIC_PAGES")
					|| dest.getType().equals("SELF_PAGES"));
		}
		if (type.equals("PAGE_INTERACT")) {
			return dest.getType().equals("PAGE_INTERACTS");
		}
		// Compares the source id, not its type, with "PAGE_INTERACTS", so the node whose id is
		// exactly that string falls through to the default refusal.
		if (type.equals("PAGE_INTERACTS") && !srcid.equals("PAGE_INTERACTS")) {
			return dest.getType().equals("PAGE_INTERACTS");
		}
		if (type.equals("TASK")) {
			return dest.getType().equals("TASKS");
		}
		if (type.equals("SCHEDULE")) {
			return dest.getType().equals("SCHEDULES");
		}
		if (type.equals("OLAP_WARNING_STYLE") ) {
			return dest.getType().equals("AP_WARNING_STYLE_SETTTING");
		}
		if (type.equals("RESOURCE_PACKS") || type.equals("RESOURCE_PACK")) {
			return dest.getType().equals("RESOURCE_PACKS");
		}
		if (type.equals("MACRO_PACKAGE") || type.equals("MACRO_LIBRARY")) {
			return dest.getType().equals("MACRO_PACKAGE");
		}
		return false;// 默认不能移动
	}

	/**
	 * Needs WRITE; only the stored type changes, and the index entry is refreshed.
	 */
	public void changeCatalogElementType(String nodeId, String newType) {
		assertAccessible(nodeId, PurviewType.WRITE);
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeId);
		if (node != null) {
			node.setType(newType);
			ResourceTreeNodeDAO.getInstance().update(node);
			//更新索引
			metadataModule.addDocument(nodeId);
		}
	}

	/**
	 * Joins each path element's alias, or its name when the alias is empty, with backslashes; for
	 * root A, folder B and node C it returns "A\B\C". A node the caller cannot see returns "".
	 */
	public String getCatalogElementFullPath(String elementId) {
		List<CatalogElement> elementPathList = getCatalogElementPath(elementId);
		if (elementPathList != null) {
			StringBuilder buff = new StringBuilder();
			for (CatalogElement element : elementPathList) {
				String alias = element.getAlias();
				if (StringUtil.isNullOrEmpty(alias))
					alias = element.getName();
				buff.append(alias).append('\\');
			}
			// Removes the trailing backslash left by the loop.
			if (buff.length() > 0)
				buff.setLength(buff.length() - 1);
			return buff.toString();
		} else
			return "";
	}

	/**
	 * An empty id gets a generated UUID; unlike createResourceNode no WRITE check is made on the
	 * parent.
	 */
	public CatalogElement createCatalogElement(String nodeId, String id, String name, String alias, String desc,
			int order, String type) {
		ResourceTreeNode treeNode = new ResourceTreeNode();
		if (StringUtil.isNullOrEmpty(id))
			treeNode.setId(UUIDGenerator.generate());
		else
			treeNode.setId(id);
		treeNode.setName(name);
		treeNode.setAlias(alias);
		treeNode.setDesc(desc);
		treeNode.setType(type);
		treeNode.setOrder(order);
		treeNode.setPermission(CatalogTreeHelper.createOwnerPermissionXml());
		return createChild(nodeId, treeNode);
	}

	/**
	 * Only a null id gets a generated UUID, so an empty string is used as the id here; the
	 * creation time is set to now.
	 */
	public CatalogElement createCatalogElementEntirely(String nodeId, String id, String name, String alias, String desc,
			int order, String type, String extended) {
		ResourceTreeNode treeNode = new ResourceTreeNode();
		if (id == null)
			treeNode.setId(UUIDGenerator.generate());
		else
			treeNode.setId(id);
		treeNode.setName(name);
		treeNode.setAlias(alias);
		treeNode.setDesc(desc);
		treeNode.setType(type);
		treeNode.setOrder(order);
		treeNode.setPermission(CatalogTreeHelper.createOwnerPermissionXml());
		treeNode.setExtended(extended);
		
		Calendar calendar = Calendar.getInstance();
		Date createdDate = calendar.getTime();
		treeNode.setCreatedDate(createdDate);

		return createChild(nodeId, treeNode);
	}

	public IStateModule getStateModule() {
		return stateModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public IUserManagerModule getUserManagerModule() {
		return userManagerModule;
	}

	public void setUserManagerModule(IUserManagerModule userManagerModule) {
		this.userManagerModule = userManagerModule;
	}

	/**
	 * Same decision order as isAccessible, taking the purview as a PurviewType constant name.
	 */
	public boolean isCatalogElementAccessible(String nodeId, String purviewType) {
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeId);
		if (node != null) {
			int result = getResourcePermissionByAuth(node, purviewType);
			if (result == 1) {
				return true;
			}

			if (result == 2) {
				return false;
			}
			return ResourcePermissionBO.getInstance().accessible(nodeId, PurviewType.valueOf(purviewType));
		}
		return false;
	}

	/**
	 * Builds the path from the top down by prepending each parent; returns null when the start
	 * node is missing, not visible, or its lookup throws.
	 */
	public List<CatalogElement> getCatalogElementPath(String nodeId) {
		LinkedList<CatalogElement> result = new LinkedList<CatalogElement>();
		CatalogElement node;
		try {
			node = this.getCatalogElementById(nodeId);
		}
		catch (Exception e) {
			return null;
		}
		if (node == null)
			return null;
		// Only the start node is permission-checked; ancestors come from getParentCatalogElement
		// without a check.
		while (node != null) {
			result.addFirst(node);
			node = getParentCatalogElement(node.getId());
		}
		return result;
	}

	public IFramework getFramework() {
		return framework;
	}

	public void setFramework(IFramework framework) {
		this.framework = framework;
	}

	public CatalogTreeConfiguration getConfig() {
		return config;
	}

	/**
	 * Needs the OWNER purview; a missing or unresolvable owner leaves the owner unchanged but
	 * still rewrites the stored XML.
	 */
	public void setOwner(String nodeId, String ownerId, AssigneeType ownerType) {
		CatalogElement catalog = getCatalogElementById(nodeId);
		if (catalog == null)
			throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		ResourcePermissionBO.getInstance().assertAccessible(catalog, PurviewType.OWNER);
		Assignee assignee = this.buildAssignee(ownerId, ownerType);
		if (null != assignee) {
			catalog.getPermission().setOwner(assignee);
		}
		// The XML comes from the element's own permission object, which is what gets saved.
		String xml = catalog.getPermission().toXml();
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeId);
		node.setPermission(xml);
		ResourcePermission perm = ResourcePermissionBO.getInstance().parserPermissions(nodeId, node.getPermission());
		perm.setOwner(assignee);
		ResourceTreeNodeDAO.getInstance().update(node);
	}

	/**
	 * Returns null when no user, group or role matches the id; type must not be null, since
	 * switching on a null enum throws.
	 */
	private Assignee buildAssignee(String id, AssigneeType type) {
		Assignee assignee = null;
		switch (type) {
		case GROUP:
			IGroup group = userManagerModule.getGroupById(id);
			if (null != group) {
				assignee = new Assignee(group);
			}
			break;
		case ROLE:
			IRole role = userManagerModule.getRoleById(id);
			if (null != role) {
				assignee = new Assignee(role);
			}
			break;
		case USER:
			IUser user = userManagerModule.getUserById(id);
			if (null != user) {
				assignee = new Assignee(user);
			}
			break;
		}
		return assignee;
	}

	/**
	 * Matches by the named query on name, with no permission filtering.
	 */
	public List<CatalogElement> getCatalogElementByName(String name) {
		List<ResourceTreeNode> res = this.daoModule.findByNamedQuery("ResourceTreeNode.getByName", new Object[] {
				name });
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		if (res != null) {
			for (ResourceTreeNode node : res) {
				result.add(new CatalogElement(node));
			}
		}
		return result;
	}

	public ICatalogElement getChildElementById(String nodeId, String id) {
		for (CatalogElement child : getChildElements(nodeId)) {
			if (child.getId().equals(id))
				return child;
		}
		return null;
	}

	public List<String> getPurviewTypes(String purviewTypes) {
		return PurviewTypeComparator.getInstance().getAvailablePurviewTypes(purviewTypes);
	}

	public List<List<String>> getPurviewTypeOrders(String purviewTypesOrders) {
		return PurviewTypeComparator.getInstance().getPurviewTypeOrdersList(purviewTypesOrders);
	}

	public IOperationLogModule getLogModule() {
		return logModule;
	}

	public void setLogModule(IOperationLogModule logModule) {
		this.logModule = logModule;
	}

	public IMetadataModule getMetadataModule() {
		return metadataModule;
	}

	public void setMetadataModule(IMetadataModule metadataModule) {
		this.metadataModule = metadataModule;
	}

	/**
	 * 改变记录目录的子结构和排列顺序 childrenId，按照用户拖动以后的顺序 排列（资源和目录混合排列，目录
	 * 排在前面，资源排在后面）
	 * 
	 */
	public void changeChildrenOrders(String nodeId, List<String> childrenId) {
		// Children whose ids are not listed are left out of the parent's in-memory child list;
		// listed ids that are not children are ignored.
		CatalogElement catalog = getCatalogElementById(nodeId);
		if (catalog == null)
			throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		ResourcePermissionBO.getInstance().assertAccessible(catalog, PurviewType.WRITE);
		ResourceTreeNode parentNode = ResourceTreeNodeDAO.getInstance().load(nodeId);
		List<ResourceTreeNode> childNodes = new ArrayList<ResourceTreeNode>();
		List<CatalogElement> childElement = new ArrayList<CatalogElement>();
		// Earlier positions get higher orders: with three ids, position 0 gets 10003 for a folder
		// or 3 for a resource, and position 2 gets 10001 or 1, so sorting high to low keeps the
		// given order with folders first.
		for (int i = 0; i < childrenId.size(); i++) {
			for (CatalogElement child : getAllChildren(nodeId)) {
				if (child.getId().equals(childrenId.get(i))) {
					ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(childrenId.get(i));
					childNodes.add(node);
					childElement.add(child);
					if (child.isFolder()) {
						node.setOrder(10000 + childrenId.size() - i);
					} else {
						node.setOrder(childrenId.size() - i);
					}
					ResourceTreeNodeDAO.getInstance().update(node);
				}
			}
		}
		// The new child list is set on the loaded parent but the parent itself is not passed to
		// update here.
		parentNode.setChildNodes(childNodes);
	}

	public ImportResourceItem parseImportItem(String id, String type, String path, String path2, String name,
			String alias, String customImage, Element element) {
		return (new ImportResources()).parseImportItem(id, type, path, path2, name, alias, customImage, element);
	}
	
	@Override
	public List<ICatalogSearchResult> searchCatalogTree(String name, String purviewType) {
		// Null, empty or blank names throw CATALOG_SEARCH_NAME_EMPTY; the name is trimmed before
		// searching.
		if (name == null)
			throw new BOFException(CatalogTreeErrorCode.CATALOG_SEARCH_NAME_EMPTY);
		name = name.trim();
		if (name.length() == 0)
			throw new BOFException(CatalogTreeErrorCode.CATALOG_SEARCH_NAME_EMPTY);
		
		List<ResourceTreeNode> nodeList = ResourceTreeNodeDAO.getInstance().search(name);
		
		List<CatalogElement> children = new ArrayList<CatalogElement>();
		for (ResourceTreeNode node : nodeList) {
			// Each match goes through the REF-checked lookup before the requested purview filter,
			// so both must pass.
			CatalogElement catalog = getCatalogElementById(node.getId());
			if (catalog != null) {
				children.add(catalog);
			}
		}
		
		List<CatalogElement> accessible = ResourcePermissionBO.getInstance().filterCatalogs(children,
				PurviewType.valueOf(purviewType));
		List<ICatalogSearchResult> result = new ArrayList<ICatalogSearchResult>();
		for (CatalogElement catalog : accessible) {
			result.add(new CatalogSearchResult(catalog));
		}
		return result;
	}

	@Override
	public List<List<CatalogElement>> getNodesAndParent(String name, String purviewType, int limit) {
		List<List<CatalogElement>> result = new ArrayList<List<CatalogElement>>();
		int count = 0;
		// A negative limit means no limit.
		if (limit < 0) {
			limit = Integer.MAX_VALUE;
		}
		List<ResourceTreeNode> nodeList = ResourceTreeNodeDAO.getInstance().searchAllByCondition(name);
		List<CatalogElement> elemList = new ArrayList<CatalogElement>();
		boolean more = false;
		for (ResourceTreeNode node : nodeList) {
			if(ResourceStatus.IMPORTWAITING.equals(node.getStatus())){//过滤掉审核中不需要搜索出来的结果
				continue;
			}
			// The limit counts nodes before permission filtering, so fewer than limit paths may
			// come back. For limit 2 and three eligible nodes, two are kept and more is set.
			if (count >= limit) {
				more = true;
				break;
			}
			elemList.add(new CatalogElement(node));
			count++;
		}
		List<CatalogElement> filterelems = ResourcePermissionBO.getInstance().filterCatalogs(elemList, PurviewType.valueOf(purviewType));
		for (CatalogElement elem : filterelems) {
			List<CatalogElement> catalogList = this.getCatalogElementPath(elem.getId());
			if (catalogList == null || catalogList.size() == 0) {
				continue;
			}
			result.add(catalogList);
		}
		// An empty list at the end signals that more matches existed than the limit allowed.
		if (more) {
			result.add(new ArrayList<CatalogElement>());	// 最后一个空List，表示结果超过指定范围
		}
		return result;
	}

	@Override
	public synchronized List<String> getNodeIdSet(String type) {
		// Collects, without duplicates, the ids of every node on the path from the top to each
		// node of the given type, and keeps the set for isContainsNodeId.
		nodeIdSet = new HashSet<String>();
		List<String> list;
		List<ResourceTreeNode> nodeList = ResourceTreeNodeDAO.getInstance().searchByType(type);
		for (ResourceTreeNode node : nodeList) {
			List<CatalogElement> catalogList = this.getCatalogElementPath(node.getId());
			if (catalogList != null) {
				for (CatalogElement cat : catalogList) {
					nodeIdSet.add(cat.getId());
				}
			}
		}
		list = new ArrayList<String>();
		Iterator<String> it = nodeIdSet.iterator();  
        while (it.hasNext()) {  
           list.add(it.next());
        }  
		return list;
	}

	@Override
	public List<String> getNodeIdListByContion(String type) {
		// Returns the ids of all nodes of the type, without paths or permission checks.
		List<String> list;
		list = new ArrayList<String>();
		List<ResourceTreeNode> nodeList = ResourceTreeNodeDAO.getInstance().searchByType(type);
		for (ResourceTreeNode node : nodeList) {
			list.add(node.getId());
		}
		return list;
	}
	
	@Override
	public synchronized boolean isContainsNodeId(String nodeId) {
		// Reads the set left by the last getNodeIdSet or getAllLeafNodeId call; before either has
		// run the set is null and this throws.
		return nodeIdSet.contains(nodeId);
	}

	/**
	 * Adds only nodes with no REF-visible children; a node whose children are all hidden counts as
	 * a leaf.
	 */
	private void getAllDescendantId(String parentId) {
		List<CatalogElement> list = getChildElements(parentId);
		if (list.size() == 0) {
			nodeIdSet.add(parentId);
			return;

		}
		for (CatalogElement childCatalogElement : list) {
			getAllDescendantId(childCatalogElement.getId());
		}
	}

	@Override
	public synchronized List<String> getAllLeafNodeId(String parentId) {
		// Resets the shared set, so a later isContainsNodeId answers about these leaves.
		this.nodeIdSet = new HashSet<String>();
		this.getAllDescendantId(parentId);
		List<String> list = new ArrayList<String>();
		Iterator<String> it = nodeIdSet.iterator();
		while (it.hasNext()) {
			list.add(it.next());
		}
		return list;
	}

	/**
	 * Returns the union of all path node ids for the given nodes; ids whose path cannot be built
	 * are skipped.
	 */
	public String[] getAllNeedCheckNode(List<String> nodeList) {
		HashSet<String> hs = new HashSet<String>();
		for (int i = 0; i < nodeList.size(); i++) {
			String nodeId = nodeList.get(i);
			List<CatalogElement> list = this.getCatalogElementPath(nodeId);
			if (list == null)
				continue;
			for (int j = 0; j < list.size(); j++) {
				hs.add(list.get(j).getId());
			}
		}
		return hs.toArray(new String[hs.size()]);
	}

	@Override
	public synchronized ArrayList<List> getCompleteTreeById(String id) {
		// Resets the shared list and fills it with a depth-first, parent-before-children listing
		// of the subtree.
		nodeList = new ArrayList<List>();
		this.getTreeNodeById(id);
		return nodeList;
	}

	/**
	 * 根据nodeID找到他和子孙的详细信息
	 */
	public void getTreeNodeById(String id) {

		// Each entry holds id, name, alias, desc, type, hasChild, hiddenInBrowse, then the ids of
		// the REF-visible children. Appends to the shared list, so it must be called through
		// getCompleteTreeById.
		List<String> node = new ArrayList<String>();
		ICatalogElement catalogElement = this.getCatalogElementById(id);
		node.add(catalogElement.getId());
		node.add(catalogElement.getName());
		node.add(catalogElement.getAlias());
		node.add(catalogElement.getDesc());
		node.add(catalogElement.getType());
		node.add(String.valueOf(catalogElement.isHasChild()));
		node.add(String.valueOf(catalogElement.isHiddenInBrowse()));
		List<CatalogElement> listCE = this.getAllChildElements(id);
		Iterator<CatalogElement> it = listCE.iterator();
		while (it.hasNext()) {
			node.add(it.next().getId());
		}
		nodeList.add(node);
		if (this.getAllChildElements(id).size() == 0) {
			return;
		}

		for (CatalogElement ce : listCE){
			getTreeNodeById(ce.getId());
		}
	}

	@Override
	public boolean isSelfPagesRoot(String nodeId) {
		// True for a PUBLIC_PAGES node or for the current user's own personal pages node.
		if (this.getCatalogElementById(nodeId).getType().equals("PUBLIC_PAGES"))
		{
			return true;
		}
		String userId = this.getStateModule().getCurrentUser().getId();
		if (nodeId.equals("SELFPAGES_" + userId))
			return true;
		return false;
	}

	@Override
	public boolean isPublicPage(String nodeId) {
		// Decides from the type of the path's top node, so the node must resolve to a path.
		List<CatalogElement> list = this.getCatalogElementPath(nodeId);
		CatalogElement ce = list.get(0);
		if (ce.getType().equals("PUBLIC_PAGES")) {
			return true;
		}
		return false;
	}
	public ICatalogSearchResult getSearchResultByElementId(String elementId){
		ICatalogElement catalogElement = this.getCatalogElementById(elementId);
		if(null == catalogElement){
			return null;
		}
		return new CatalogSearchResult(catalogElement);
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public List getBusinessViewCatalogTreeByProcedureId(String dsId,
			String procId) {
		// Returns a positional list: 0 the datasource, 1 the procedure, 2 its REF-visible
		// children, 3 the element with id "PARAMS".
		List result = new ArrayList();

		CatalogElement dsElement = getCatalogElementById(dsId);
		if (dsElement == null)
			throw new BOFException(CatalogTreeErrorCode.CATALOG_DATASOURCE_NOT_EXIST);
		ResourcePermissionBO.getInstance().assertAccessible(dsElement, PurviewType.REF);
		result.add(dsElement);	//=0

		CatalogElement procElement = getCatalogElementById(procId);
		if (procElement == null)
			throw new BOFException(CatalogTreeErrorCode.CATALOG_PROC_NOT_EXIST);	
		result.add(procElement);//=1
		
		result.add(this.getChildElements(procElement.getId()));//=2
		
		result.add(this.getCatalogElementById("PARAMS"));//=3

		return result;
	}

	public Map<String, String> getDBVersion() {
		return daoModule.getDBVersion();
	}

	public String getJarBuildDate() {
		// Reads up to 100 bytes of version.txt from the class path; any failure, including a
		// missing file, returns a fixed fallback text.
		try {
			InputStream is = this.getClass().getClassLoader().getResourceAsStream("version.txt");
			byte[] bs = new byte[100];
			int len = is.read(bs);
			is.close();
			return new String(bs, 0, len);
		} catch (Exception e) {
			return "可能是开发版本"; // 可能是IDE开发版本。在路径里没有找到version.txt文件。
		}
	}

	/**
	 * Types registered through registerNonChildElementType; read by isHasChild and
	 * deleteCatalogElementIntern.
	 */
	Set<String> nonChilds = new HashSet<String>();
	Set<String> folderType = new HashSet<String>();

	/**
	 * Obtained from the cache builder under "CATALOG_ELEMENT" during activate.
	 */
	protected Cache<String, CatalogElement> cache;

	/* (non-Javadoc)
	 * @see bof.catalogtree.ICatalogTreeModule#getOperableChildElements(java.lang.String)
	 */
	@Override
	public List<CatalogElement> getOperableChildElements(String nodeID) {
		
		return this.getOperableChildElementsWithPurviewType(nodeID, PurviewType.REF.getName());
		
	}
	
	@Override
	public List<CatalogElement> getOperableChildElementsWithPurviewType(String nodeID,String type) {
		// Starts from the permission-filtered children, then drops business, text and procedure
		// views when the current user lacks the matching function right.
		List<CatalogElement> children = getChildElementsWithPurviewType(nodeID,type);
		List<CatalogElement> result = new ArrayList<CatalogElement>(children);
		boolean noBusiViewFunc = !userManagerModule.isCurUserFuncTypeAccessible("BIZVIEWMANAGER");
		boolean noTextViewFunc = !userManagerModule.isCurUserFuncTypeAccessible("TEXTQUERY");
		boolean noProcViewFunc = !userManagerModule.isCurUserFuncTypeAccessible("PROCQUERY");
		for (Iterator<CatalogElement> it = result.iterator(); it.hasNext();) {
			CatalogElement item = it.next();
			if ("BUSINESS_VIEW".equals(item.getType()) && noBusiViewFunc) {
				it.remove();
			} else if ("TEXT_BUSINESS_VIEW".equals(item.getType()) && noTextViewFunc) {
				it.remove();
			} else if ("PROC_BUSINESS_VIEW".equals(item.getType()) && noProcViewFunc) {
				it.remove();
			}
		}
		return result;
	}
	
	/**
	 * 如果开启开关并且资源是待审核状态，则抛异常
	 * @param node
	 */
	public void assertAuditing(ResourceTreeNode node){
		// Throws only when a system config service is set, RESOURCES_AUDIT equals "true" ignoring
		// case, and the node is WAITING or IMPORTWAITING; otherwise returns silently.
		if(node != null){
			if(systemConfigService == null){
				return;
			}
			String parameterValue = systemConfigService.getValue("RESOURCES_AUDIT");
			if(!"true".equalsIgnoreCase(parameterValue)){
				return;
			}
			ResourceStatus nodeStatus = node.getStatus();
			if(!ResourceStatus.WAITING.equals(nodeStatus)
					&& !ResourceStatus.IMPORTWAITING.equals(nodeStatus)){
				return;
			}
			throw new BOFException(CatalogTreeErrorCode.CATALOG_CANNOT_DELETE_WHEN_AUDITING);
		}
	}

	@Override
	public List<CatalogElement> getAllChildElements(String nodeId) {
		return this.getAllChildElementsWithPurviewType(nodeId, PurviewType.REF.getName());
	}
	
	@Override
	public List<CatalogElement> getAllChildElementsWithPurviewType(String nodeId, String type) {
		// Unlike getChildElementsWithPurviewType this keeps system nodes and nodes waiting on
		// import review before filtering.
		if (StringUtil.isNullOrEmpty(nodeId))
			return getRootElements();
		
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeId);
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		if (node.getChildNodes() != null) {
			for (ResourceTreeNode child : node.getChildNodes()) {
				result.add(new CatalogElement(child));
			}
		}

		return ResourcePermissionBO.getInstance().filterCatalogs(result, PurviewType.valueOf(type));
	}

	@Override
	public IResourcePermissionItem getAssignedPermissionItemByRole(String roleId, String nodeId) {
		// Returns the first assigned item whose assignee id matches roleId, or null when the node
		// has no assigned permission or no such item.
		CatalogElement catalog = getCatalogElementById(nodeId);
		if (catalog == null)
			throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		ResourcePermissionItem item = null;
		if (catalog.getAssignedPermission() == null) {
			return null;
		}
		if ((item = hasRoleItem(catalog.getAssignedPermission(), roleId)) == null) {
			return null;
		}
		return item;
	}

	/**
	 * Items without an assignee are skipped.
	 */
	private ResourcePermissionItem hasRoleItem(ResourcePermission rp, String roleId) {
		for (ResourcePermissionItem it : rp.getPermissionItems()) {
			if (it.getAssignee() != null && it.getAssignee().getId().equals(roleId))
				return it;
		}
		return null;
	}

	public IResourcePermissionItem getInheritedPermissionItemByRole(String roleId, String nodeId) {
		CatalogElement catalog = getCatalogElementById(nodeId);
		if (catalog == null)
			throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		// A node that does not inherit permissions has no inherited item for any role.
		if (catalog.getAssignedPermission() != null && !catalog.getAssignedPermission().isInherited())
			return null;
		return ResourcePermissionBO.getInstance().getInheritedPermissionItemByRole(roleId, catalog);
	}

	public boolean canInherited(String nodeId) {
		IResourcePermission rp = this.getAssignedPermissions(nodeId);
		return rp.isInherited();
	}

	@Override
	public void setAssignedPermission(String nodeId, String roleId, ResourcePermissionItem permissionItem) {
		// The role is looked up again here, so a deleted role throws CATALOG_SECURITY_ROLE_DELETED
		// before the ALL check.
		CatalogElement catalog = this.getCatalogElementById(nodeId);
		if (catalog == null)
			throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		permissionItem.setAssignee(this.userManagerModule.getRoleById(roleId));
		if (permissionItem.getAssignee() == null)
			throw new BOFException(CatalogTreeErrorCode.CATALOG_SECURITY_ROLE_DELETED);
		// The ALL purview is checked after the assignee is resolved and before any change is
		// stored.
		ResourcePermissionBO.getInstance().assertAccessible(catalog, PurviewType.ALL);

		this.updateAssignedPermissionItem(catalog, permissionItem);

		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(nodeId);
		OperationLog.getInstance().addResourcePermissionOperationLog(node, permissionItem);// 审计保留记录并记录日志
	}

	private void updateAssignedPermissionItem(CatalogElement catalog, ResourcePermissionItem permissionItem) {

		// Replaces the role's item in the element's assigned permission, saves the XML on the
		// node, and attaches the saved node to the element.
		ResourcePermission perm = catalog.getAssignedPermission();
		perm.setPermissionByRole(permissionItem);

		ResourceTreeNode node = (ResourceTreeNode) daoModule.load(ResourceTreeNode.class.getName(), catalog.getId());
		node.setPermission(perm.toXml());
		catalog.setNode(node);
		daoModule.update(node);

		clearCache();

	}

	/**
	 * Sorts resources by their order in the parent tree node, then by alias or name.
	 */
	public <T extends IResource> List<T> orderResource(List<T> resources) {
		// Order values come from the parent of the first resource only, so every resource is
		// expected to share that parent; an empty list or a missing node or parent returns the
		// list unsorted.
		if (resources.size() == 0)
			return resources;
		IResource res = resources.get(0);
		ResourceTreeNode node = (ResourceTreeNode) daoModule.load(ResourceTreeNode.class.getName(), res.getId());
		if (node == null)
			return resources;
		ResourceTreeNode parent = node.getParentNode();
		if (parent == null)
			return resources;
		final Map<String, Integer> orders = new HashMap<String, Integer>();
		for (ResourceTreeNode child : parent.getChildNodes()) {
			orders.put(child.getId(), child.getOrder());
		}
		// Sorts in place and returns the same list.
		Collections.sort(resources, new Comparator<T>() {

			public int compare(T o1, T o2) {
				Integer i1 = orders.get(o1.getId());
				Integer i2 = orders.get(o2.getId());
				if (i1 != null && i2 != null) {
					// Higher order comes first: with orders 10002 and 3, ret is 3 minus 10002,
					// which is negative, so the first sorts ahead.
					int ret = i2 - i1;
					if (ret != 0)
						return ret;
				}
				// Equal or missing orders fall back to comparing alias, or name when alias is
				// null.
				String a1 = o1.getAlias();
				if (a1 == null)
					a1 = o1.getName();
				String a2 = o2.getAlias();
				if (a2 == null)
					a2 = o2.getName();
				return a1.compareTo(a2);
			}

		});
		return resources;
	}

	public void setAssignedPermissionByUser(String nodeId, String userId, String purviewType, boolean overInherite,
			String permissionDescendType) {
		// The purview and scope strings must be PurviewType and PermissionApplyToScope constant
		// names.
		ResourcePermissionItem newPermissionItem = new ResourcePermissionItem();
		newPermissionItem.setPurviewType(PurviewType.valueOf(purviewType));
		IUser user = this.getUserManagerModule().getUserById(userId);
		newPermissionItem.setAssignee(user);

		newPermissionItem.setPermissionApplyToScope(PermissionApplyToScope.valueOf(permissionDescendType));
		List<IResourcePermissionItem> permissionItems = new ArrayList<IResourcePermissionItem>();
		IResourcePermission permission = this.getAssignedPermissions(nodeId);
		List<? extends IResourcePermissionItem> oldItems = permission.getPermissionItems();
		for (IResourcePermissionItem item : oldItems) { // 把之前存在的权限去掉（同一个用户不能分配两次权限）
			IAssignee assignee = item.getAssignee();
			if (assignee != null && assignee.getId().equals(userId)) {
				continue;
			}
			permissionItems.add(item);
		}
		// For example a node with items for users u1 and u2, updated for u1, ends with u2's item
		// followed by the new u1 item; overInherite becomes the node's inherited flag.
		permissionItems.add(newPermissionItem);
		this.setAssignedPermissions(nodeId, overInherite, permissionItems);
	}

	public void setAssignedPermissionByRole(String nodeId, String roleId, String purviewType, boolean overInherite,
			String permissionDescendType) {
		// Goes through setAssignedPermission, which resolves the role again and replaces only that
		// role's item.
		ResourcePermissionItem permissionItem = new ResourcePermissionItem();
		permissionItem.setPurviewType(PurviewType.valueOf(purviewType));
		IRole role = this.getUserManagerModule().getRoleById(roleId);
		permissionItem.setAssignee(role);
		permissionItem.setPermissionApplyToScope(PermissionApplyToScope.valueOf(permissionDescendType));

		this.setAssignedPermission(nodeId, roleId, permissionItem);
	}

	public void setAssignedPermissionByGroup(String nodeId, String groupId, String purviewType, boolean overInherite,
			String permissionDescendType, boolean isGroupScopeDescend) {
		ResourcePermissionItem newPermissionItem = new ResourcePermissionItem();
		newPermissionItem.setPurviewType(PurviewType.valueOf(purviewType));
		IGroup group = this.getUserManagerModule().getGroupById(groupId);
		newPermissionItem.setAssignee(group);

		newPermissionItem.setPermissionApplyToScope(PermissionApplyToScope.valueOf(permissionDescendType));
		// Like setAssignedPermissionByUser, but the item also records whether it extends to
		// descendant groups.
		newPermissionItem.setGroupDescend(isGroupScopeDescend);
		List<IResourcePermissionItem> permissionItems = new ArrayList<IResourcePermissionItem>();
		IResourcePermission permission = this.getAssignedPermissions(nodeId);
		List<? extends IResourcePermissionItem> oldItems = permission.getPermissionItems();
		for (IResourcePermissionItem item : oldItems) { // 把之前存在的权限去掉（同一个组不能分配两次权限）
			IAssignee assignee = item.getAssignee();
			if (assignee != null && assignee.getId().equals(groupId)) {
				continue;
			}
			permissionItems.add(item);
		}
		permissionItems.add(newPermissionItem);
		this.setAssignedPermissions(nodeId, overInherite, permissionItems);
	}

	/**
	 * Lazily created authorization plugin; stays null when no class name is configured.
	 */
	private IResourcePermissionAuthorization auth = null;

	/**
	 * Instantiates the class named in the configuration once and hands it the servlet context; on
	 * failure the field is reset and AUTH_INIT_FAIL is thrown, so the next call tries again.
	 */
	private IResourcePermissionAuthorization getAuth() {
		if (auth == null && !StringUtil.isNullOrEmpty(config.getResourcePermissionAuthorization())) {
			try {
				auth = (IResourcePermissionAuthorization) Class.forName(config.getResourcePermissionAuthorization())
						.newInstance();
				if (auth != null && !auth.equals("")) {
					auth.config((ServletContext) config.getServletContext());
				}
			} catch (Exception e) {
				auth = null;
				throw new BOFException(CatalogTreeErrorCode.AUTH_INIT_FAIL, e);
			}
		}
		return auth;
	}

	/**
	 * Returns 3 when there is no plugin or it declines to validate this node, otherwise the
	 * plugin's verdict; callers treat 1 as allowed, 2 as denied and anything else as undecided.
	 */
	private int getResourcePermissionByAuth(ResourceTreeNode node, String operate) {

		IResourcePermissionAuthorization auth = this.getAuth();
		if (auth == null) {
			return 3;
		}
		ICatalogElement element = new CatalogElement(node);
		if (!auth.shallValidate(element)) {
			return 3;
		}
		IUser currentUser = this.getUserManagerModule().getCurrentUser();
		// With no current user the plugin receives an empty user name.
		String username = "";
		if (currentUser != null) {
			username = currentUser.getName();
		}
		// The plugin gets the full path from the top down; a path that cannot be built is passed
		// as an empty list.
		List<CatalogElement> elementPathList = getCatalogElementPath(node.getId());
		List<ICatalogElement> result = new ArrayList<ICatalogElement>();

		if (elementPathList != null) {
			for (CatalogElement e : elementPathList) {
				result.add(e);
			}
		}
		return auth.isAccessible(username, operate, result);

	}

	@Override
	public List<CatalogElement> getAllChildrenIgnorePurview(String nodeId) {

		// No permission filtering; an empty id lists all roots through the "getAllRoots" query,
		// and system nodes are skipped in both cases.
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		List<ResourceTreeNode> nodeList = null;

		if (StringUtil.isNullOrEmpty(nodeId)) {
			nodeList = daoModule.findByNamedQuery("ResourceTreeNode.getAllRoots", new Object[0]);
		} else {
			ResourceTreeNode pnode = ResourceTreeNodeDAO.getInstance().load(nodeId);
			if (pnode == null)
				throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(nodeId);
			nodeList = pnode.getChildNodes();
		}
		if (nodeList != null) {
			for (ResourceTreeNode node : nodeList) {
				if ("SYSTEM_TREENODE".equals(node.getType())) {
					continue;
				}
				result.add(new CatalogElement(node));
			}
		}

		return result;

	}
	
	@Override
	public List<? extends ICatalogElement> getCatalogElementByType(
			String type) {
		// Keeps only nodes of the type that the current user can reference.
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		List<ResourceTreeNode> nodeList = ResourceTreeNodeDAO.getInstance().findByType(type);
		for (ResourceTreeNode node : nodeList) {
			if (ResourcePermissionBO.getInstance().accessible(node.getId(), PurviewType.REF)) {
				result.add(new CatalogElement(node));
			}
		}
		return result;
	}
	
	public void setSystemConfigService(ISystemConfigService systemConfigService) {
		this.systemConfigService = systemConfigService;
	}

	public ISystemConfigService getSystemConfigService() {
		return systemConfigService;
	}

	/**
	 * 添加索引
	 * @param resId
	 */
	public void addDocument(String resId){
		// Adds or refreshes the index entry for the resource id, as node creation, moves and
		// updates do.
		metadataModule.addDocument(resId);
	}
	/**
	 * 删除索引
	 * @param resId
	 */
	public void deleteDocument(String resId){
		metadataModule.deleteDocument(resId);
	}
	
}
