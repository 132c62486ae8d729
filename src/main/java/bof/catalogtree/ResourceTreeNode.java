/*
 * Maps rows of t_restree to a tree of catalog resources through Hibernate. Each node points to its
 * parent through c_pid, and childNodes is the inverse one-to-many side, loaded lazily. Annotations
 * sit on the getters, so columns are read and written through the accessors, except alias, which
 * is mapped on its field. The named queries fetch root nodes (null parent), search by alias, name
 * or id with positional parameters bound by ResourceTreeNodeDAO, and find nodes by type or by
 * alias under one parent. Nodes and child lists share the READ_WRITE second-level cache region
 * POJO, and compareTo sorts higher order first, then by display name.
 */
package bof.catalogtree;

import bof.util.JSONFields;
import bof.util.StringUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

/**
 * 树节点对象，树控件用来显示节点的html代码没写在该类中. 
 */
@Entity
@Table(name = "t_restree") 
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE,region="POJO") 
@NamedQueries(value = {
		@NamedQuery(name = "ResourceTreeNode.getAllRoots", query = "from ResourceTreeNode node where node.parentNode is null order by node.order desc, node.alias, node.name"),
		@NamedQuery(name = "ResourceTreeNode.getRoots", query = "from ResourceTreeNode node where " 
                                                     		  + "node.parentNode is null and node.type <> 'SELF_TREENODE' and node.type <> 'SELF_PAGES' and node.type <> 'SELF_PORTAL_PAGE' and node.type <> 'SELF_PORTAL_REF' order by node.order desc, node.alias, node.name"),                                                     	
		@NamedQuery(name = "ResourceTreeNode.getByName", query = "from ResourceTreeNode node where node.name = ?"),		
		@NamedQuery(name = "ResourceTreeNode.searchAllByCondition", query = "from ResourceTreeNode node where" 
					+ " node.alias like ? or node.name like ? or node.id = ? order by node.type, node.alias, node.name"),
		@NamedQuery(name = "ResourceTreeNode.searchByType", query = "from ResourceTreeNode node where node.type<>'SYSTEM_TREENODE' and " +
					"(node.type = 'DEFAULT_TREENODE' or node.type = 'SELF_TREENODE' or node.type = 'SIMPLE_REPORT' or node.type = 'METRIC_REPORT' or node.type = 'URL' or node.type = 'FREE_REPORT'" +
					" or node.type = 'DashboardMap' or node.type = 'Dashboard' or node.type = 'OLAP_REPORT') and " +
					"(node.alias like ? or node.name like ? or node.id = ?)"), 		
		@NamedQuery(name = "ResourceTreeNode.search", query = "from ResourceTreeNode node where node.type<>'SYSTEM_TREENODE' and " 
					                                                 + "(node.alias like ? or node.name like ? or node.id = ?) order by node.type ,node.alias, node.name "),  
		@NamedQuery(name = "ResourceTreeNode.findSameAliasNode", query = "from ResourceTreeNode node where node.parentNode =? and node.alias = ? "),
		@NamedQuery(name = "ResourceTreeNode.findByType", query = "from ResourceTreeNode node where node.type =? order by node.alias, node.name")
		})
@JSONFields(fields = { "id", "name", "alias", "desc", "type", "hasChild" })
public class ResourceTreeNode implements Serializable, Comparable
{
	private static final long serialVersionUID = 3671980119409254457L;
	
	/** 节点id(需要唯一). */
	private String id;

	/** 节点名称. */
	private String name;

	// Display alias. When it is null, getAlias returns the name instead. It is mapped through the
	// field, so a null alias is stored as null and does not take the name.
	@Access(AccessType.FIELD)
	@Column(name = "c_resalias")
	private String alias;
	
	/** 节点描述. */
	private String desc;
	
	/** 节点类型. */
	private String type;

	// Sort weight: compareTo, the two root queries and the child list all put larger values first.
	// UpgradeTask_0_0_2 gives DEFAULT_TREENODE rows still at 0 the value 10000, so they come ahead
	// of nodes left at 0.
	private int order;
	
	/** 创建日期. */
	private Date createdDate;

	/** 上次修改日期. */
	private Date lastModifiedDate;

	/** 权限设置xml. */
	private String permission;
	
	/** 父节点. */
	private ResourceTreeNode parentNode;

	/** 子节点列表. */
	private List<ResourceTreeNode> childNodes;
	
	/** 状态 */
	private ResourceStatus status;

	// Free-form text in c_extended, stored through StringClobType like permission; nothing in this
	// class reads it.
	private String extended;
	
	// Orders nodes by descending order, then by display name. Any argument that is not a
	// ResourceTreeNode, null included, gets -1, so this node comes first. Example: this.order 5
	// and other.order 10 give 10 - 5 = 5, so this node sorts after the other. With equal orders,
	// alias "Alpha" against a name-only node "Beta" hands "Alpha" and "Beta" to
	// StringUtil.compareTo.
	public int compareTo(Object obj) {
		if (!(obj instanceof ResourceTreeNode)) return -1;
		
		ResourceTreeNode other = (ResourceTreeNode) obj;
		int result = other.order - this.order;
		if (result != 0) return result;
		
		// getAlias already swaps in the name for a null alias; this check also covers an empty
		// alias, which getAlias returns as is.
		String name1 = StringUtil.isNullOrEmpty(this.getAlias()) ? this.getName() : this.getAlias();
		String name2 = StringUtil.isNullOrEmpty(other.getAlias()) ? other.getName() : other.getAlias();
		return StringUtil.compareTo(name1, name2);
	}

	// Primary key in c_resid, set by the caller since no generator is mapped; ResourceTreeNodeDAO
	// looks up ids built as SELF_ or SELFPAGES_ plus a user id.
	@Id
	@Column(name = "c_resid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	// May be null; it is the fallback display name when the alias is missing.
	@Column(name = "c_resname", nullable = true)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Transient
	public String getAlias() {
		if (alias == null) return getName();
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_resdesc")
	public String getDesc() {
		return this.desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column(name = "c_order")
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Column(name = "c_restype")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	// Permission settings as XML in a CLOB column. UpgradeTask_0_0_4 reads and rewrites this XML
	// as Permission elements carrying descend, perm and role, group or user attributes.
	@Column(name = "c_perm")
    @Type(type="bof.repository.StringClobType")
	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}
	
	// Lazy many-to-one on c_pid; a null parent makes the node a root, which is what getAllRoots
	// and getRoots select.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_pid")
	public ResourceTreeNode getParentNode() {
		return parentNode;
	}

	public void setParentNode(ResourceTreeNode parentNode) {
		this.parentNode = parentNode;
	}

	// Inverse side of parentNode: Hibernate writes c_pid only from a child's parentNode, so adding
	// or removing nodes in this list alone changes nothing in the table. The list loads lazily,
	// ordered by order desc, alias, name, and is kept in the POJO cache region.
	@OneToMany(mappedBy="parentNode",fetch=FetchType.LAZY)
    @OrderBy("order desc, alias, name")
	@Cache(usage=CacheConcurrencyStrategy.READ_WRITE,region="POJO")
	public List<ResourceTreeNode> getChildNodes() {
		return childNodes;
	}

	public void setChildNodes(List<ResourceTreeNode> childNodes) {
		this.childNodes = childNodes;
	}

	@Column(name = "c_created")
	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	@Column(name = "c_lastmodified")
	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	// Stored by constant name: Hibernate 5.2 takes that from @Enumerated on an annotated property
	// and ignores the type parameter (12, java.sql.Types.VARCHAR) there.
	// Renaming a ResourceStatus constant breaks loading rows that already hold the old name.
	@Column(name = "c_status")
	@Enumerated(EnumType.STRING)
	@Type(type = "org.hibernate.type.EnumType",
	        parameters = {
	                @Parameter(name = "enumClass",  value = "bof.catalogtree.ResourceStatus"),
	                @Parameter(name = "type",  value = "12")}
		 )	
	public ResourceStatus getStatus() {
		return status;
	}

	public void setStatus(ResourceStatus status) {
		this.status = status;
	}

	@Column(name="c_extended")
    @Type(type="bof.repository.StringClobType")
	public String getExtended() {
		return extended;
	}

	public void setExtended(String extended) {
		this.extended = extended;
	}
}
