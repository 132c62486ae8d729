/*
 * Holds static registries, filled by modules as they load, of exporters and dependency lookups
 * keyed by id. It also exports a list of catalog elements into one XML document. export checks the
 * function permission, then resolves each id and checks read access before any XML is written, so
 * a bad id aborts with no output. It then writes a migrates root with version 1.0 and hands each
 * element to the first registered exporter that accepts it, logging one operation per element.
 */
package com.galtanor.migrate;

import bof.catalogtree.CatalogTreeModule;
import bof.catalogtree.Exporter;
import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.catalogtree.IGetRelyResource;
import bof.catalogtree.OperationLog;
import bof.catalogtree.OperationType;
import bof.catalogtree.PurviewType;
import bof.net.sf.json.JSONArray;
import bof.util.XmlUtility;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ExportResources {
    private static final Logger log = Logger.getLogger(ExportResources.class);
   
    // 保存注册的所有导出处理器，导出时按注册顺序匹配
    private static List<Exporter> exporters = new ArrayList<Exporter>(); 
    
    /**
     * The key is the id passed to addRelyResource.
     */
    private static HashMap<String, IGetRelyResource> relyResource = new HashMap<String, IGetRelyResource>(); 

    /**
     * 模块加载时，向migrate中注册导出处理器
     * @param exporter
     */
    public static void addExporter(Exporter exporter) {
    	// Nothing is de-duplicated, and registration order decides which exporter wins in
    	// exportElement.
    	exporters.add(exporter);
    }

    /**
     * 模块加载时，向migrate中注册获取依赖项。
     * @param id
     * @param getRelyResource
     */
    public static void addRelyResource(String id, IGetRelyResource getrelyResource) {
    	// Registering an id again replaces the earlier lookup.
    	relyResource.put(id, getrelyResource);
    }

    public static HashMap<String, IGetRelyResource> getRelyResource() {
		// Returns the live map itself, so changes made by callers alter the registry.
		return relyResource;
	}
    
    /**
     * 导出资源。可以一次导出多个资源对象。
     * @param os OutputStream 保存导出结果
	   @param idList JSONArray id list
     */
	 public void export(OutputStream os, String idList) throws SAXException{
			CatalogTreeModule.getInstance().getUserManagerModule().assertCurFunctionAccessible("MANAGE_TOOLKIT_EXPORTRESOURCE");
			// idList must be a JSON array of id strings, for example ["a","b"].
			JSONArray array = JSONArray.fromString(idList);
			List<ICatalogElement>  elements = new ArrayList<ICatalogElement>();
			ICatalogTreeModule tree = CatalogTreeModule.getInstance();
			for(int i=0;i<array.length();i++){
				ICatalogElement temp = tree.getCatalogElementById(array.getString(i));
				if(temp==null){
					// The first unknown id stops the whole export, before any output is written.
					throw new IllegalArgumentException("传入参数："+array.getString(i)+" 错误.");
				}
				if(!tree.isAccessible(array.getString(i), PurviewType.READ)){
					throw new IllegalArgumentException("传入参数："+array.getString(i)+" 没有权限.");
				}
				elements.add(temp);
			}
			TransformerHandler handler = XmlUtility.newTransformerHandler(os);
			handler.startDocument();
			AttributesImpl attrs = new AttributesImpl();
			attrs.addAttribute("", "", "version", "", "1.0");
			handler.startElement("", "", "migrates", attrs);
			// 依次导出每个资源对象
			for (ICatalogElement element : elements) {
				// An element that no exporter accepts writes nothing but is still logged.
				exportElement(element, handler);
				
				// record user's operation to log
				String logDetail = "资源名称：" + element.getAlias()
						+ "；资源ID：" + element.getId()
						+ "；路径:" + CatalogTreeModule.getInstance().getCatalogElementFullPath(element.getId());
				OperationLog.getInstance().addOperationLog(OperationType.EXPORT, logDetail);
			}
			handler.endElement("", "", "migrates");
			handler.endDocument();
	}
	
	// 使用第一个接受该对象的导出处理器导出指定对象
	private void exportElement(ICatalogElement element, TransformerHandler handler) throws SAXException {
		// Stops at the first exporter whose accept returns true.
		for (Exporter exporter : exporters) {
			if (exporter.accept(element)) {
				exporter.export(element, handler);
				return;
			}
		}
	}
	
}
