/*
 * Holds the permission settings of one resource (an owning assignee, an inherited flag and a list
 * of per-assignee items) and converts them to and from a Permissions XML element. The Element
 * constructor reads the owner from the user, role and group attributes and wraps each child
 * element as an item, while toXml writes the same shape back out. setPermissionByRole rebuilds the
 * item list instead of changing it in place. The owner field is shared by the constructors,
 * setOwner, the three setAssignee overloads and toXml.
 */
package bof.catalogtree;

import bof.user.IGroup;
import bof.user.IRole;
import bof.user.IUser;
import bof.util.StringUtil;
import bof.util.XmlUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serialized form:

    	<Permissions version="1.0" user="" role="" group="" inherited="false">
            <Permission user="" role="" group="" perm="" descend="" group_descend="false"/>
    	</Permissions>

 * 
 *
 */
public class ResourcePermission implements IResourcePermission {

	private static final Logger log = Logger.getLogger(ResourcePermission.class);
	
	private static final String ATTR_USER = "user";
	private static final String ATTR_ROLE = "role";
	private static final String ATTR_GROUP = "group";
	private static final String ATTR_INHERITED = "inherited";
	private static final String ATTR_GROUP_DESCEND = "group_descend";
	
	private static final String TAG_PERMS = "Permissions";
	private static final String ATTR_VERSION = "version";
	private static final String VERSION = "1.0";
	
	private static final String TAG_PERM = "Permission";
	private static final String ATTR_PERM = "perm";
	private static final String ATTR_DESCEND = "descend";
	
	private List<ResourcePermissionItem> permissions;
	private boolean inherited;
	private IAssignee owner;

	
	/**
	 * default constructor
	 */
	public ResourcePermission() {
	}

	/**
	 * parse assignments from an xml-node, such as the Permissions node
	 */
	public ResourcePermission(Element element) {
		// A missing attribute comes back as an empty string, and Boolean.valueOf gives false for
		// it and for any value other than "true" in any letter case.
		setInherited(Boolean.valueOf(element.getAttribute(ATTR_INHERITED)));
		
		// User, role and group are read in that order and each non-empty one overwrites the owner,
		// so user="u1" with group="g1" leaves group g1 as the owner.
		String id = element.getAttribute(ATTR_USER);
		if (!StringUtil.isNullOrEmpty(id)) {
			// A failed lookup passes null, which makes the overload clear the owner; the null
			// check below depends on that clearing and would otherwise see an earlier owner.
			setAssignee(CatalogTreeModule.getInstance().getUserManagerModule().getUserById(id));

			// NOTE: the owner has been removed
			// Create a virtual user
			if (getOwner() == null) {
				IUser user = new DeletedUser(id);
				this.setAssignee(user);
			}
		}

		id = element.getAttribute(ATTR_ROLE);
		if (!StringUtil.isNullOrEmpty(id)) {
			setAssignee(CatalogTreeModule.getInstance().getUserManagerModule().getRoleById(id));

			// NOTE: the owner has been removed
			// Create a virtual role
			if (getOwner() == null) {
				IRole role = new DeletedRole(id);
				this.setAssignee(role);
			}
		}

		id = element.getAttribute(ATTR_GROUP);
		if (!StringUtil.isNullOrEmpty(id)) {
			setAssignee(CatalogTreeModule.getInstance().getUserManagerModule().getGroupById(id));

			// NOTE: the owner has been removed
			// Create a virtual group
			if (getOwner() == null) {
				IGroup group = new DeletedGroup(id);
				this.setAssignee(group);
			}
		}
		
		List<ResourcePermissionItem> perms = new ArrayList<ResourcePermissionItem>();
		
		// Only element children become items, whatever their tag name; text and comment nodes
		// between them are skipped.
		for(Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Element.ELEMENT_NODE) {
				perms.add(new ResourcePermissionItem((Element)node));
			}
		}
		
		// The parsed list cannot be modified, so callers of getPermissionItems cannot add to it;
		// setPermissionByRole works because it builds and stores a new list.
		this.setPermissions(Collections.unmodifiableList(perms));
		
	}
	
	/**
	 * Copies only the flag and the owner reference; permissions stays null until setPermissions is
	 * called, so toXml writes no Permission children.
	 */
	public ResourcePermission(ResourcePermission resourcePermissions) {
		inherited = resourcePermissions.inherited;
		owner = resourcePermissions.owner;
	}

	/**
	 * @return the inherited
	 */
	@Override
	public boolean isInherited() {
		return inherited;
	}

	/**
	 * @param inherited the inherited to set
	 */
	@Override
	public void setInherited(boolean inherited) {
		this.inherited = inherited;
	}


	@Override
	public List<ResourcePermissionItem> getPermissionItems() {
		return this.permissions;
	}

	
	/**
	 * @param permissions the permissions to set
	 */
	@Override
	public void setPermissions(List<ResourcePermissionItem> permissions) {
		this.permissions = permissions;
	}
	
	/**
	 * Replaces the item of the permission's assignee; a NONE permission only removes it.
	 * @param permission the permission
	 */
	@Override
	public void setPermissionByRole(ResourcePermissionItem permission) {
		// Keeps every item whose assignee id differs, plus items with no assignee, so [u1:READ,
		// r2:WRITE] given u1:NONE becomes [r2:WRITE]. The current list and the new item's assignee
		// must be non-null.
		List<ResourcePermissionItem> ps = new ArrayList<ResourcePermissionItem>();
		
		for(ResourcePermissionItem perm : permissions) {
			IAssignee assignee = perm.getAssignee();
			if (assignee != null && assignee.getId().equals(permission.getAssignee().getId())) {
				continue;
			}
			ps.add(perm);
		}
		
		if (!permission.getPurviewType().equals(PurviewType.NONE)) {
			ps.add(permission);
		}

		this.permissions = ps;
	}
	
	public String toXml() {
		Document doc = XmlUtility.newDocument();
		
		Element root = doc.createElement(TAG_PERMS);
		root.setAttribute(ATTR_VERSION, VERSION);
		doc.appendChild(root);
		
		// At most one of the group, role or user attributes is written, chosen by the owner's
		// type; any other type writes none of them.
		if (owner != null) {
			switch (owner.getType()) {
				case GROUP:
					root.setAttribute(ResourcePermission.ATTR_GROUP, owner.getId());
					break;
				case ROLE:
					root.setAttribute(ResourcePermission.ATTR_ROLE, owner.getId());
					break;
				case USER:
					root.setAttribute(ResourcePermission.ATTR_USER, owner.getId());
					break;
			}
		}

		// Written even when false, so the root element always carries it.
		root.setAttribute(ATTR_INHERITED, Boolean.toString(inherited));
		
		if (permissions != null) {
			for(ResourcePermissionItem perm : permissions) {
				
				Element element = doc.createElement(TAG_PERM);
				root.appendChild(element);

				IAssignee assignee = perm.getAssignee();
				
				if (assignee != null) {
					switch (assignee.getType()) {
						case GROUP:
							element.setAttribute(ResourcePermission.ATTR_GROUP, assignee.getId());
							break;
						case ROLE:
							element.setAttribute(ResourcePermission.ATTR_ROLE, assignee.getId());
							break;
						case USER:
							element.setAttribute(ResourcePermission.ATTR_USER, assignee.getId());
							break;
					}
				}
				
				// The descend value is written with the enum constant's name.
				element.setAttribute(ATTR_PERM, perm.getPurviewType().getName());
				element.setAttribute(ATTR_DESCEND, perm.getPermissionApplyToScope().name());
				// group_descend appears only when it is false; items with it true leave the
				// attribute out.
				if (!perm.isGroupDescend()) {
					element.setAttribute(ATTR_GROUP_DESCEND, "false");
				}
			}
		}
		
		// Returns the whole document as a string, which the Element constructor can parse again.
		return XmlUtility.save(doc);
	}

	@Override
	public IAssignee getOwner() {
		return owner;
	}
	
	@Override
	public void setOwner(IAssignee assignee) {
		this.owner = assignee;
	}

	/**
	 * Each overload wraps a non-null argument in a new Assignee, replacing the old owner, and
	 * clears the owner on null.
	 */
	@Override
	public void setAssignee(IUser user) {
		if (user == null) {
			this.owner = null;
		}
		else {
			this.owner = new Assignee(user);
		}
	}
	
	@Override
	public void setAssignee(IRole role){
		if (role == null) {
			this.owner = null;
		}
		else {
			this.owner = new Assignee(role);
		}
	}

	@Override
	public void setAssignee(IGroup group) {
		if (group == null) {
			this.owner = null;
		}
		else {
			this.owner = new Assignee(group);
		}
	}

}
