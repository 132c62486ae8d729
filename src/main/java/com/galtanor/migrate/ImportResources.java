/*
 * Reads an exported resource XML document, turns each top-level element into an ImportResourceItem
 * that carries a conflict remark, and later writes the selected items into the catalog tree. An
 * import runs as follows. importResources calls parse(InputStream, String), which rewrites
 * datasource references as text. That calls parse(Document), which calls parseImportItem for each
 * element. The items are then ordered by type, filtered by the caller's path map and checked for
 * write permission. Finally importResource creates missing folders, clears name and ID conflicts
 * and hands each item to the first registered Importer that accepts it. The static importers list
 * is shared by every instance and is filled only through addImporter. resolveDatasource separately
 * scans the document text for resource IDs to list the datasources and schemas they reference.
 */
package com.galtanor.migrate;

import bof.BOFException;
import bof.catalogtree.CatalogElement;
import bof.catalogtree.CatalogTreeErrorCode;
import bof.catalogtree.CatalogTreeModule;
import bof.catalogtree.ExportDatasourceItem;
import bof.catalogtree.ImportResourceItem;
import bof.catalogtree.Importer;
import bof.catalogtree.OperationLog;
import bof.catalogtree.OperationType;
import bof.catalogtree.PurviewType;
import bof.catalogtree.ResourcePermissionBO;
import bof.catalogtree.ResourceStatus;
import bof.catalogtree.ResourceTreeNode;
import bof.catalogtree.ResourceTreeNodeDAO;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.XmlUtility;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ImportResources
{
	/**
	 * Registration order decides which importer claims an item in importResource, and importByType
	 * calls every importer in this order.
	 */
	private static List<Importer> importers = new ArrayList();
	
	/**
	 * 从输入流中解析
	 * @param is
	 * @return
	 */
	public List<ImportResourceItem> parse(InputStream is)
	{
		// No access check here; the Document overload this delegates to performs it.
		Document doc = XmlUtility.parse(is);
		return parse(doc);
	}
	
	/**
	 * 解析数据文件
	 * @param doc
	 * @return
	 */
	public List<ImportResourceItem> parse(Document doc)
	{
            // The function access check runs before any element is read or any item is built.
            CatalogTreeModule.getInstance().getUserManagerModule().assertCurFunctionAccessible("MANAGE_TOOLKIT_IMPORTRESOURCE");
            
		List<ImportResourceItem> result = new ArrayList();
		// Only direct children of the root element are visited; the ELEMENT_NODE test skips text
		// and comment nodes between them.
		Node node = doc.getDocumentElement().getFirstChild();
		while(node != null)
		{
			if(node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element element = (Element)node;
				// Stays empty for element types not listed below, such as DATASOURCE or report
				// elements, so those items carry an empty datasource.
				String dsId = "";
				
				String type = element.getNodeName();
				if(type.equals("PROC_BUSINESS_VIEW"))
					dsId = element.getAttribute("dsID");
				else if(type.equals("TEXT_BUSINESS_VIEW"))
					dsId = element.getAttribute("dsID");
				else if(type.equals("BUSINESS_VIEW"))
					dsId = element.getAttribute("dsID");
				else if(type.equals("BUSINESS_THEME"))
					dsId = element.getAttribute("dsID");
                                else if(type.equals("PARAM"))
					dsId = element.getAttribute("dsID");
                                else if(type.equals("CALC_FIELD"))
					dsId = element.getAttribute("dsID");
                                else if(type.equals("USER_PROPERTY"))
					dsId = element.getAttribute("dsID");
                                else if (type.equals("TRANSFORMRULE"))
                                        dsId = element.getAttribute("dataSource");
                                else if (type.equals("MACRO"))
                                {
                                    // MACRO and JUMPRULE elements are dropped, and the cursor must
                                    // be advanced here because continue skips the advance at the
                                    // end of the loop; without it the loop would revisit the same
                                    // node forever.
                                    node = node.getNextSibling();
                                    continue;
                                }
                                else if (type.equals("JUMPRULE"))
                                {
                                    node = node.getNextSibling();
                                    continue;
                                }

				// DOM getAttribute returns an empty string for a missing attribute, so path2,
				// alias and customImage reach the item as "" rather than null.
				ImportResourceItem item = this.parseImportItem(element.getAttribute("id"), element.getNodeName(), element.getAttribute("path"), element.getAttribute("path2"), element.getAttribute("name"), element.getAttribute("alias"), element.getAttribute("customImage"), element);
				item.setDatasource(dsId);
				result.add(item);
			}

			node = node.getNextSibling();
		}
		
		return result;
	}
	
	/**
	 * 从输入流中,根据数据源关系配置,解析
	 * @param is
	 * @param datasourceConfig
	 * @return
	 */
	public List<ImportResourceItem> parse(InputStream is, String datasourceConfig)
	{
            CatalogTreeModule.getInstance().getUserManagerModule().assertCurFunctionAccessible("MANAGE_TOOLKIT_IMPORTRESOURCE");
            
		Document doc = XmlUtility.parse(is);
		/*在这个方法中，我们应该根据导入时填写的数据源对照表，将导入元素的数据源信息替换掉*/
                
		if(!StringUtil.isNullOrEmpty(datasourceConfig))
		{
			// DATASOURCE elements are detached before the text rewrite so their own IDs are not
			// changed by the replacements. They are then imported back unchanged at the end of the
			// re-parsed root, so a DATASOURCE that was first in the file ends up last. Any failure
			// here is rethrown as IllegalArgumentException with the cause kept.
			try
			{
				//下面我们将所有的数据源节点移出
				List<Node> tempRemoveNodes = getDatasourceNodes(doc);
				for(Node node : tempRemoveNodes)
					doc.getDocumentElement().removeChild(node);
				
				//下面利用字符替换完成数据源信息的修改
				String xml = getDocumentXmlString(doc);
				xml = replaceDatasource(xml, datasourceConfig);
				doc = XmlUtility.parse(xml);
				
				//下面将节点重新加回
				for(Node node : tempRemoveNodes)
				{
					// importNode is needed because the saved nodes belong to the old Document;
					// appending them directly to the new one would raise a DOM WRONG_DOCUMENT_ERR.
					Node temp = doc.importNode(node, true);
					doc.getDocumentElement().appendChild(temp);
				}
			}
			catch(Exception ex)
			{
				throw new IllegalArgumentException(ex.getMessage(), ex);
			}
		}
		// With an empty datasourceConfig the uploaded document is parsed as it is.
		return parse(doc);
	}
	
	/**
	 * 将元素转为数据
	 * @param id
	 * @param type
	 * @param path
	 * @param path2
	 * @param name
	 * @param alias
	 * @param customImage
	 * @param element
	 * @return
	 */
	public ImportResourceItem parseImportItem(String id, String type, String path, String path2, String name, String alias, String customImage, Element element)
	{
		ImportResourceItem item = new ImportResourceItem(id, type, path, path2, name, alias,customImage);
		item.setElement(element);
		
		// The exists flag is set independently of the conflict remark built below and matches by
		// real name only, not by ID.
		checkExists(item);
		
		// info stays null, and so does the remark, when neither an ID nor a name conflict is
		// found, or when the ID exists in the node store but has no catalog element.
		String info = null;
		String header = null;
		String tailer = null;
		CatalogElement checkElement = null;
		
		StringBuilder sb = new StringBuilder();
		ResourceTreeNode resNode = ResourceTreeNodeDAO.getInstance().load(item.getId());
                if (resNode != null)
                {
                    ResourceStatus resStatus = CatalogTreeModule.getInstance().getResourceTreeNodeStatus(resNode.getId());
                    // In this branch the remark describes the existing node directly: header, id,
                    // name, alias, path, type and tailer joined by "||". checkElement stays null,
                    // so the formatter near the end does not append a second time.
                    if (resStatus.equals(ResourceStatus.IMPORTWAITING) || resStatus.equals(ResourceStatus.WAITING))
                    {
                        header = "不允许导入";
			tailer = "ID有冲突,对应资源正在等待审核,不允许导入.\n\n处理建议：该冲突无法解决，请不要勾选对应的导入资源.";
                        //拼接已有资源的路径
			String resPath = "";
			// Walks the parents upward, prepending each alias or, if the alias is empty, the name.
			// A node under root "R" and folder "B" gives "R/B/", with a trailing slash.
			ResourceTreeNode parent = resNode.getParentNode();
			while(parent != null)
			{
				String tempAlias = parent.getAlias();
				if(StringUtil.isNullOrEmpty(tempAlias))
					tempAlias = parent.getName();
				resPath = tempAlias + "/" + resPath;
                                parent = parent.getParentNode();
			}
			
			sb.append(header).append("||");
			sb.append(resNode.getId()).append("||");
			sb.append(resNode.getName()).append("||");
			sb.append(resNode.getAlias()).append("||");
			sb.append(resPath).append("||");
			sb.append(resNode.getType()).append("||");
			sb.append(tailer);
			info = sb.toString();
                    }
                    else
                    {
			//判断资源类型是否一致
                        checkElement = CatalogTreeModule.getInstance().getCatalogElementById(resNode.getId());
			if(checkElement != null)
			{
				// The checks run in order: type, then real name, then a name or alias clash
				// elsewhere under the target path. Overwrite import is allowed only when all of
				// them pass.
				if(!checkElement.getType().equals(item.getType()))
				{
					header = "不允许导入";
					tailer = "ID有冲突,类型不相同,不允许导入.\n\n处理建议：该冲突无法解决，请不要勾选对应的导入资源.";
				}
                                //如果ID有冲突，检查真名是否冲突
				else if(!checkElement.getName().equals(item.getName()))
				{
					header = "不允许导入";
					tailer = "ID有冲突,真名不相同,不允许导入.\n\n处理建议：该冲突无法解决，请不要勾选对应的导入资源.";
				}
				else
				{
					// checkNameConflict ignores nodes with the item's own ID, so null here means
					// only the same node holds the name at the target path.
					CatalogElement tempElement = checkNameConflict(item);
					if(tempElement == null)
					{
                                            header = "覆盖式导入";
                                            tailer = "ID有冲突,符合覆盖条件,允许覆盖式导入.\n\n处理建议：无.";
					}
					else
					{
						header = "不允许导入";
                                                String tempId = tempElement.getId();
						// A matching real name can be resolved by changing the path; otherwise the
						// clash is on the alias.
						if(tempElement.getName().equals(item.getName()))
							tailer = "ID有冲突,还与其它结点[" + tempId + "]存在真名冲突,不允许导入.\n\n处理建议：该冲突可以通过修改路径以满足覆盖式导入的条件.";
						else
							tailer = "ID有冲突,还与其它结点[" + tempId + "]存在别名冲突,不允许导入.\n\n处理建议：该冲突可以通过修改别名或修改路径以满足覆盖式导入的条件.";
					}
				}
			}
                    }
                }
                else
		{
                    // For an unknown ID only a name or alias clash among the siblings at the
                    // target path matters.
                    checkElement = checkNameConflict(item);
                    if (checkElement != null)
			{
				header = "不允许导入";
				if(checkElement.getName().equals(item.getName()))
					tailer = "真名有冲突,不允许导入.\n\n处理建议：该冲突可以通过修改路径予以解决.";
                                else
					tailer = "别名有冲突,不允许导入.\n\n处理建议：该冲突可以通过修改别名或修改路径予以解决.";
			}
		}
		
		// Shared formatter for every branch that set checkElement, including the overwrite case,
		// where the remark still describes the existing node.
		if(checkElement != null)
		{
			sb.append(header).append("||");
			sb.append(checkElement.getId()).append("||");
			sb.append(checkElement.getName()).append("||");
			sb.append(checkElement.getAlias()).append("||");
			sb.append(getElementPath(checkElement, true)).append("||");
			sb.append(checkElement.getType()).append("||");
			sb.append(tailer);
			info = sb.toString();
		}
		
		item.setRemark(info);
		return item;
	}
	
	/**
	 * 检查真名冲突
	 * 根据真名和别名进行判断
	 * @param item
	 * @return 
	 */
	private CatalogElement checkNameConflict(ImportResourceItem item)
	{
            // Resolves the item's path segment by segment against real names, starting at the
            // roots. It returns null as soon as a segment is missing, since nothing can clash
            // inside a folder that does not exist yet.
            CatalogTreeModule tree = CatalogTreeModule.getInstance();
		String[] paths = item.getPath().split("/");
		List<CatalogElement> list = tree.getRootElements();
		CatalogElement parent = null;
		for(int i = 0; i < paths.length; i++)
		{
			boolean found = false;
			for(CatalogElement element : list)
			{
				if(element.getName().equals(paths[i]))
				{
					found = true;
					list = tree.getAllChildren(element.getId());
					parent = element;
					break;
				}
			}
						
                        if(!found)
				return null;
		}
                // Reached when the path splits into no segments, e.g. "/", which split turns into
                // an empty array.
                if(parent == null)
                    return null;
		// Returns the first child matching either the real name or the alias; a child with the
		// item's own ID never counts as a conflict.
		for(CatalogElement element : tree.getAllChildren(parent.getId()))
		{
			if((element.getName().equals(item.getName())) || (element.getAlias().equals(item.getAlias())))
			{
				if(!element.getId().equals(item.getId()))
					return element;
			}
		}
		
		return null;
	}

	private String getElementPath(CatalogElement element, boolean useAlias)
	{
		// Builds only the ancestor path, not the element itself, with each segment followed by
		// "/". With useAlias an empty alias falls back to the name, so a parent aliased "Sales"
		// under root "R" with an empty alias gives "R/Sales/".
		if(element == null)
			return null;
		
		String path = "";
		CatalogElement tmp = CatalogTreeModule.getInstance().getParentCatalogElement(element.getId());
		while(tmp != null)
		{
			String str = "";
			if(useAlias)
			{
				str = tmp.getAlias();
				if(StringUtil.isNullOrEmpty(str))
					str = tmp.getName();
			}
			else
				str = tmp.getName();
			
			path = str + "/" + path;
			tmp = CatalogTreeModule.getInstance().getParentCatalogElement(tmp.getId());
		}
		return path;
	}
	
	/**
	 * Groups items by type in a fixed order: datasources first, then calculated fields and
	 * parameters, themes, views, reports, dashboards and page interactions, with unrecognised
	 * types last. Document order is kept within each group, and type names are compared
	 * case-sensitively.
	 */
	private List<ImportResourceItem> sort(List<ImportResourceItem> items)
                
	{
		List<ArrayList<ImportResourceItem>> lst = new ArrayList();
		// 19 buckets: indexes 0 to 17 for the named types and 18 for everything else.
		for(int i=0;i<19;i++)
			lst.add(new ArrayList());
		
		for(ImportResourceItem item : items)
		{
			if(item.getType().equals("DATASOURCE"))
				lst.get(0).add(item);
			else if(item.getType().equals("OLAP_DATASOURCE"))
				lst.get(1).add(item);
			else if(item.getType().equals("METRICDATASOURCE"))
				lst.get(2).add(item);
			else if (item.getType().equals("CALC_FIELD"))
				lst.get(3).add(item);
                        else if(item.getType().equals("PARAM"))
				lst.get(4).add(item);
			else if(item.getType().equals("OLAP_PARAM"))
				lst.get(5).add(item);
			else if(item.getType().equals("BUSINESS_THEME"))
				lst.get(6).add(item);
			else if(item.getType().equals("BUSINESS_VIEW"))
				lst.get(7).add(item);
			else if(item.getType().equals("TEXT_BUSINESS_VIEW"))
				lst.get(8).add(item);
			else if(item.getType().equals("PROC_BUSINESS_VIEW"))
				lst.get(9).add(item);
			else if (item.getType().equals("RAWSQL_BUSINESS_VIEW"))
				lst.get(10).add(item);
			else if(item.getType().equals("SIMPLE_REPORT"))
				lst.get(11).add(item);
			else if(item.getType().equals("OLAP_REPORT"))
				lst.get(12).add(item);
			else if (item.getType().equals("METRIC_REPORT"))
				lst.get(13).add(item);
			else if (item.getType().equals("FREE_REPORT"))
				lst.get(14).add(item);
			else if (item.getType().equals("Dashboard"))
				lst.get(15).add(item);
			else if (item.getType().equals("DashboardMap"))
				lst.get(16).add(item);
			else if (item.getType().equals("PAGE_INTERACT"))
				lst.get(17).add(item);
			else
				lst.get(18).add(item);
		}
		
		List<ImportResourceItem> result = new ArrayList();
		for(int i = 0; i < lst.size(); i++)
			result.addAll(lst.get(i));
		
		return result;
	}
	
	
	/**
	 * 检查该导入项在系统中是否存在
	 * @param item 
	 */
	private void checkExists(ImportResourceItem item)
	{
            // Uses the same descent by real name as checkNameConflict, but only sets a flag.
            // exists is true when any child of the resolved folder has the item's real name,
            // whatever its ID; a path of "/" leaves the list at the roots.
            CatalogTreeModule tree = CatalogTreeModule.getInstance();
		List<CatalogElement> list = tree.getRootElements();
		String[] paths = item.getPath().split("/");
		for(String path : paths)
		{
			boolean found = false;
			for(CatalogElement element : list)
			{
				if(element.getName().equals(path))
				{
					found = true;
					list = tree.getAllChildren(element.getId());
					break;
				}
			}
                        if(!found)
			{
				item.setExists(false);
				return;
			}
		}
		for(CatalogElement element : list)
		{
			if(element.getName().equals(item.getName()))
			{
				item.setExists(true);
				return;
			}
		}
		
		item.setExists(false);
	}
	
	/**
	 * 导入资源
	 * @param is 资源文件
	 * @param pathMap path映射
	 * @param aliasMap alias映配
	 * @param datasourceConfig 数据源对照表
	 */
	public void importResources(InputStream is, Map<String, String> pathMap, Map<String, String> aliasMap, String datasourceConfig)
	{
            CatalogTreeModule.getInstance().getUserManagerModule().assertCurFunctionAccessible("MANAGE_TOOLKIT_IMPORTRESOURCE");
            
		//首先对资源进行解析
		List<ImportResourceItem> items = parse(is, datasourceConfig);
		
		// Sorting happens before filtering, so the kept items keep their type order.
		items = sort(items);
		
		Iterator<ImportResourceItem> it = items.iterator();
		while(it.hasNext())
		{
			ImportResourceItem element = it.next();
			
			// Items whose ID has no entry in pathMap are removed, so the caller's map selects what
			// is imported. The alias is taken from aliasMap even when absent there, which sets it
			// to null.
			String path = pathMap.get(element.getId());
			String alias = aliasMap.get(element.getId());
			String customImage = element.getCustomImage();
			if(path != null)
			{
				element.setPath(path);
				element.setAlias(alias);
				element.setCustomImage(customImage);
				// Permission is asserted for every selected item in this first loop, before the
				// second loop changes the tree.
				assertPermission(element);
				continue;
			}
			
			it.remove();
		}
		
		for(ImportResourceItem item : items)
		{
			// The log entry is written after the import and uses the full path the tree reports at
			// that point.
			importResource(item);
                        String logDetail = "资源名称：" + item.getAlias() + "；资源ID：" + item.getId()
                                    + "；路径:"+CatalogTreeModule.getInstance().getCatalogElementFullPath(item.getId());
                        OperationLog.getInstance().addOperationLog(OperationType.IMPORT, logDetail);
		}
	}
	
	/**
	 * Static, so a registered importer serves every instance of this class.
	 */
	public static void addImporter(Importer importer)
	{
		importers.add(importer);
	}
	
	/**
	 * Every registered importer receives the call, whatever the type; each importer decides what
	 * to do with it.
	 */
	public void importByType(String type, Object[] params)
	{
		for(Importer importer : importers)
		{
			importer.importByType(type, params);
		}
	}
	
	/**
	 * 验证用户对资源的导入权限
	 * @param item
	 */
	private void assertPermission(ImportResourceItem item)
	{
            CatalogTreeModule tree = CatalogTreeModule.getInstance();
		// Descends the path by real name. A missing first segment raises
		// CATALOG_ELEMENT_NOT_FOUND, because root folders are not created. A missing deeper
		// segment requires write access on the nearest existing ancestor, which is the folder
		// mkdirs will create the rest under.
		String[] paths = item.getPath().split("/");
		List<CatalogElement> list = tree.getRootElements();
		CatalogElement parent = null;
		for(String path : paths)
		{
			boolean found = false;
			for(CatalogElement element : list)
			{
				if(element.getName().equals(path))
				{
					found = true;
					list = tree.getAllChildren(element.getId());
					parent = element;
					break;
				}
			}
			// parent can be null only when the first segment did not match; every later iteration
			// already has parent set.
			if(parent == null)
				throw new BOFException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail("节点 \u201c" + (item.getAlias() == null ? item.getName() : item.getAlias()) + "\u201d 的根目录 \u201c" + paths[0] + "\u201d 不存在");
			if(!found)
			{
				//路径中的目录尚未被创建
				//如果判定有最近的已有父结点的写权限，则有导入权限
                                ResourcePermissionBO.getInstance().assertAccessible(parent, PurviewType.WRITE);
				return;
			}
		}
		// The whole path exists: write access is checked on an existing resource with the same
		// real name if there is one, otherwise on the target folder.
		for(CatalogElement element : list)
		{
			if(element.getName().equals(item.getName()))
			{
				//目标资源已经存在，判定该资源的写权限
                                ResourcePermissionBO.getInstance().assertAccessible(element, PurviewType.WRITE);
				return;
			}
		}
		ResourcePermissionBO.getInstance().assertAccessible(parent, PurviewType.WRITE);
	}
	
	/**
	 * 创建目录树,并返回该导入元素的直接父结点
	 * @param item
	 * @return CatalogElement
	 */
	protected CatalogElement mkdirs(ImportResourceItem item)
	{
		// path supplies the real names used for matching and creating folders, and path2 supplies
		// the display name for each new folder at the same position. If the segment counts differ,
		// path is reused, so "a/b" with path2 "A" creates folders whose display names equal their
		// names.
		String[] paths = item.getPath().split("/");
		String[] paths2 = item.getPath2().split("/");

		if (paths2.length != paths.length)
			paths2 = paths;

		List<CatalogElement> list = CatalogTreeModule.getInstance().getRootElements();
		CatalogElement parent = null;
		for(int i = 0; i < paths.length; i++)
		{
			boolean found = false;
			String path = paths[i];
			for(CatalogElement element : list)
			{
				if(element.getName().equals(path))
				{
					found = true;
					list = CatalogTreeModule.getInstance().getAllChildren(element.getId());
					parent = element;
					break;
				}
			}
			if(!found)
			{
				// The new folder becomes the parent and its child list becomes the search list, so
				// every later segment is created under it too.
				parent = CatalogTreeModule.getInstance().createFolder(parent.getId(), path, paths2[i], "", null, false);
				list = CatalogTreeModule.getInstance().getAllChildren(parent.getId());
			}
		}
		return parent;
	}
	
	/**
	 * 导入资源
	 * @param item
	 */
	private void importResource(ImportResourceItem item)
	{
		// Folders are created before the importer lookup, so they exist even if no importer
		// accepts the item. Only the first accepting importer runs, and conflicts are handled only
		// in that case.
		CatalogElement parent = mkdirs(item);
		for(Importer importer : importers)
		{
			if(importer.accept(item))
			{
				// With absolute false, a sibling with the same name or alias is deleted only if
				// its ID differs, and an existing node with the same ID and type is kept and moved
				// rather than deleted.
				handleConflict(item, parent, false);
				importer.importResource(item, parent);
				return;
			}
		}
	}
	
	/**
	 * 处理冲突
	 * @param item
	 * @desc 处理逻辑：
	 * step 1: 根据真名或别名判断节点是否已经存在，如存在且ID不同，则删除该节点
	 * step 2: 根据id判断节点是否已经存在，如类型相同则移动到新父结点下，否则删除该节点
	 */
	private void handleConflict(ImportResourceItem item, CatalogElement parent, boolean absolute)
	{
		// Only the first sibling matching the name or alias is considered; the loop stops there
		// even when that sibling has the item's ID.
		for(CatalogElement element : CatalogTreeModule.getInstance().getAllChildren(parent.getId()))
		{
			if((element.getName().equals(item.getName())) || (element.getAlias().equals(item.getAlias())))
			{
				//在这里判断是否是ID冲突
				if(absolute || !item.getId().equals(element.getId()))
					CatalogTreeModule.getInstance().deleteCatalogElement(element.getId());
				break;
			}
		}
		// The ID lookup comes after the sibling step, so the node it finds, if any, was not
		// removed there.
		ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(item.getId());
                CatalogTreeModule tree = CatalogTreeModule.getInstance();
		if(node != null)
		{
			// On a type mismatch the old node is deleted, so the importer can create the resource
			// again under the same ID.
			if(absolute || !node.getType().equals(item.getType()))
				tree.deleteCatalogElement(node.getId());
			else
			{
				//在这种情况下，我们应该先把结点移动到新位置
				CatalogElement tempElement = tree.getCatalogElementById(node.getId());
				if(tempElement == null)
					//目录树中没有这个结点，直接返回
					return;
				
				if(parent.getId().equals(tree.getParentCatalogElement(tempElement.getId()).getId()))
					//如果是原父结点和现父结点是同一结点,则无需处理
					return;
				
				//判断移动后,新父结点下面是否有相同别名的结点
				for(CatalogElement element : tree.getAllChildren(parent.getId()))
				{
					// If another child of the new parent has the same alias, the node is updated
					// with a generated UUID, keeping its description, before it is moved there.
					if(element.getAlias().equals(tempElement.getAlias()))
					{
						tree.updateCatalogElement(tempElement.getId(), UUIDGenerator.generate(), tempElement.getDesc());
						break;
					}
				}
				tree.moveCatalogElement(tempElement.getId(), parent.getId());
			}
		}
	}

	private String replaceDatasource(String xml, String config)
	{
		// The config is a ";"-separated list of "oldDsId,oldSchema,newDsId,newSchema" entries.
		// Entries with fewer than four fields are skipped, and the split limit keeps any later
		// commas inside the fourth field. An empty new value keeps the old one; an empty or "<无>"
		// old schema becomes the literal "null".
		String[] entries = config.split(";");
		for(int i = 0; i < entries.length; i++)
		{
			String[] parts = entries[i].split(",", 4);
			if(parts.length == 4)
			{
				String datasource = parts[0];
				String schema = parts[1];
				if(StringUtil.isNullOrEmpty(schema) || "<无>".equals(schema))
					schema = "null";
				String newDatasource = datasource;
				String newSchema = schema;
				if(!StringUtil.isNullOrEmpty(parts[2]))
					newDatasource = parts[2];
				if(!StringUtil.isNullOrEmpty(parts[3]))
					newSchema = parts[3];
				
				// Example: the entry "DS.src,<无>,DS.dst," gives names "src" and "dst" and schema
				// "null" on both sides. ".src.null." becomes ".dst.null.", then "DS.src" becomes
				// "DS.dst", ".src." becomes ".dst." and "/src/" becomes "/dst/". Plain
				// String.replace changes every occurrence, the most specific pattern first.
				String datasourceName = getDatasourceNameFromDatasourceId(parts[0]);
				String newDatasourceName = getDatasourceNameFromDatasourceId(newDatasource);
				
				xml = xml.replace("." + datasourceName + "." + schema + ".", "." + newDatasourceName + "." + newSchema + ".");
				xml = xml.replace(datasource, newDatasource);
				xml = xml.replace("." + datasourceName + ".", "." + newDatasourceName + ".");
				xml = xml.replace("schema=" + schema, "schema=" + newSchema);
				xml = xml.replace("/" + datasourceName + "/", "/" + newDatasourceName + "/");
			}
		}
		return xml;
	}
	
        private String getDatasourceNameFromDatasourceId(String datasourceId)
        {
            // Returns the text after the first dot, so "DS.a.b" gives "a.b"; with no dot, indexOf
            // gives -1 and the whole string comes back.
            int index = datasourceId.indexOf('.');
            return datasourceId.substring(index + 1);
        }
	
	/**
	 * 获取数据源节点列表
	 * @param doc
	 * @return 
	 */
	private List<Node> getDatasourceNodes(Document doc)
	{
		List<Node> nodes = new ArrayList();
		// Nodes are only collected here; the caller removes them afterwards, so the sibling chain
		// is not changed during this walk.
		Node node = doc.getDocumentElement().getFirstChild();
		while(node != null)
		{
			if(node.getNodeName().equals("DATASOURCE"))
				nodes.add(node);
			node = node.getNextSibling();
		}
		return nodes;
	}
	
	private String getDocumentXmlString(Document doc)
	{
		return XmlUtility.save(doc);
	}
	
	/**
	 * 解析xml，返回里面定义的所有数据源的对象。
	 * @param is
	 * @return
	 */
	public List<ExportDatasourceItem> resolveDatasource(InputStream is)
	{
		// Works on the serialized text of the document and runs no function access check.
		ArrayList<ExportDatasourceItem> items = new ArrayList();
		Document doc = XmlUtility.parse(is);
		
		resolveDatasourceFromTextContent(items, this.getDocumentXmlString(doc));
		
		return items;
	}
	
	/**
	 * 根据文本内容解析其中定义的所有数据源和schema的对应
	 * @param items
	 * @param content
	 */
	private void resolveDatasourceFromTextContent(ArrayList<ExportDatasourceItem> items, String content)
	{
              // Matches one of these prefixes followed by at least two dot-terminated segments,
              // greedily. "FIELD.sales.null.t1.amount" yields "FIELD.sales.null.t1.", because the
              // last segment has no trailing dot. The second pattern has no word-boundary anchor.
              String regex = "\\b((TAB|FIELD|PROC|PROCPARAM|PROCFIELD)\\.([^\\s.,;]+\\.){2,})";
              Pattern pattern = Pattern.compile(regex);
              Matcher matcher = pattern.matcher(content);
              while (matcher.find())
              {
                  // Schemas are recorded for the first group of prefixes and left out for
                  // CALCFIELD, PARAM and TRANSFORMRULE.
                  ExportDatasourceItem dsItem = this.getDatasourceItemByResID(matcher.group(1),true);
                  amalgamateExportDatasourceItem(items,dsItem);
              }
              regex = "((CALCFIELD|PARAM|TRANSFORMRULE)\\.([^\\s.,;]+\\.){2,})";
              pattern = Pattern.compile(regex);
              matcher = pattern.matcher(content);
              while (matcher.find())
              {
                  ExportDatasourceItem dsItem = this.getDatasourceItemByResID(matcher.group(1),false);
                  amalgamateExportDatasourceItem(items,dsItem);
              }
	}
	

        /**
         * 根据资源ID，从中分解出数据源ID和schema
         * @param resID
         * @param withschema  是否带schema。如果不带schema，则ExportDatasourceItem中的schema列表将为空
         * @return
         */
        private ExportDatasourceItem getDatasourceItemByResID(String resID,boolean withschema)
        {
            String dsId = "";
            String schema = "";

            // parts[1] is taken as the datasource name and parts[2] as the schema, so
            // "FIELD.sales.null.t1." gives dsId "DS.sales" and schema "<无>". The regexes guarantee
            // at least three parts; null comes back only for shorter IDs.
            String[] parts = resID.split("\\.");
            if (parts.length >= 3)
            {
                dsId = "DS."+parts[1];
                schema = parts[2];
                if (StringUtil.isNullOrEmpty(schema) || "null".equals(schema))
                    schema = "<无>";
                ExportDatasourceItem item = new ExportDatasourceItem();
                item.setDsId(dsId);
                if (withschema)
                    item.getSchemas().add(schema);
                return item;
            }
            else
                return null;
        }


        private void amalgamateExportDatasourceItem(ArrayList<ExportDatasourceItem> items, ExportDatasourceItem datasourceItem)
        {
            // Merges by dsId, adding only schemas not already present, in first-seen order. An
            // existing DS.a [x] merged with DS.a [x, y] becomes [x, y]; an unseen dsId is appended
            // as the given object.
            if (datasourceItem == null)
                return;
            boolean isExistItem = false;
            for (ExportDatasourceItem item : items)
            {
                if (item.getDsId().equals(datasourceItem.getDsId()))
                {
                    for (String dsSchema : datasourceItem.getSchemas())
                    {
                        boolean isExistSchema = false;
                        for (String schema : item.getSchemas())
                        {
                            if (schema.equals(dsSchema))
                            {
                                isExistSchema = true;
                                break;
                            }
                        }
                        if (isExistSchema == false)
                            item.getSchemas().add(dsSchema);
                    }
                    isExistItem = true;
                    break;
                }
            }

            if (isExistItem == false)
                items.add(datasourceItem);
        }
        
}
