/*
 * Singleton data access for ResourceTreeNode, built on AbstractDAO with the catalog tree module's
 * DAO module. Each method either loads a node by a composed id or binds its arguments to one of
 * the entity's named queries, in the order of the query's ? placeholders.
 */
package bof.catalogtree;

import bof.repository.AbstractDAO;

import java.util.List;

public class ResourceTreeNodeDAO extends AbstractDAO<ResourceTreeNode, String> {

	/**
	 * Created eagerly when the class loads, so CatalogTreeModule.getInstance() must be able to
	 * supply its DAO module at that point.
	 */
	private static ResourceTreeNodeDAO instance = new ResourceTreeNodeDAO();	
	public static ResourceTreeNodeDAO getInstance () {
		return instance;
	}	
	
	ResourceTreeNodeDAO() {
		super(CatalogTreeModule.getInstance().getDaoModule());
	}

	/**
	 * Example: user u1 has the id SELF_u1 here and SELFPAGES_u1 in getSelfPagesNode.
	 */
	public ResourceTreeNode getSelfNode(String userId) {
		return load("SELF_" + userId);
	}
	
	public ResourceTreeNode getSelfPagesNode(String userId){
	    return load("SELFPAGES_" + userId);
	}

	/**
	 * The text is bound twice as a %text% LIKE pattern, for alias and for name, and once unchanged
	 * for an exact id match; "rep" becomes "%rep%", "%rep%", "rep".
	 */
	public List<ResourceTreeNode> search(String name) {
	   return findByNamedQuery("ResourceTreeNode.search", new Object[] {"%" + name + "%",  "%" + name + "%", name});
	}

	public List<ResourceTreeNode> searchByType(String name) {
	   return findByNamedQuery("ResourceTreeNode.searchByType", new Object[] {"%" + name + "%",  "%" + name + "%", name});
	}
	
	public List<ResourceTreeNode> searchAllByCondition(String condition) {
		return findByNamedQuery("ResourceTreeNode.searchAllByCondition", new Object[] {"%" + condition + "%",  "%" + condition + "%", condition});
	}
	
	public List<ResourceTreeNode> getSameAliasNodes(ResourceTreeNode parentNode, String alias){
      return findByNamedQuery("ResourceTreeNode.findSameAliasNode", new Object[] {parentNode, alias});
	}
	
	public List<ResourceTreeNode> findByType(String type) {
		return findByNamedQuery("ResourceTreeNode.findByType", new Object[]{type});
	}
	
}
