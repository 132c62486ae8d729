/*
 * Fixed-answer IResourcePermissionAuthorization: isAccessible returns 3 for every principal and
 * destination list, shallValidate asks for checks only on SIMPLE_REPORT resources, and config does
 * nothing. The private init parses an XML stream and reads its server, port, name, password and
 * serviceName settings into local variables.
 */
package bof.catalogtree.auth;

import bof.catalogtree.ICatalogElement;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ResourcePermissionAuthorizationTest implements IResourcePermissionAuthorization {

	private static final Logger logger = Logger.getLogger(ResourcePermissionAuthorizationTest.class);
	
	public void config(ServletContext application) throws IOException {
	}

	private void init(InputStream ins) throws IOException {
		String server = "";
		int    port   = 0;
		String name = "";
		String password = "";
		String serviceName = "";
		String encoding = "";
		
		try {
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    // Documents with a DOCTYPE declaration are rejected: parse throws SAXException, which
		    // the catch below only logs.
		    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    Document doc = db.parse(ins);
		    
		    //解析节点取出其中的内容
		    // server
		    NodeList nodeList = doc.getElementsByTagName("server");
		    // Each setting is the text of the first element with that tag; a missing element, or
		    // one with no text child, throws NullPointerException out of init.
		    Node serverNode = nodeList.item(0);
		    server = serverNode.getFirstChild().getNodeValue();
		    // port
		    nodeList = doc.getElementsByTagName("port");
		    Node portNode = nodeList.item(0);
		    // A port that is not a decimal integer throws NumberFormatException out of init.
		    port = Integer.parseInt(portNode.getFirstChild().getNodeValue());
		    // name
		    nodeList = doc.getElementsByTagName("name");
		    Node nameNode = nodeList.item(0);
		    name = nameNode.getFirstChild().getNodeValue();
		    // password
		    nodeList = doc.getElementsByTagName("password");
		    Node passwordNode = nodeList.item(0);
		    password = passwordNode.getFirstChild().getNodeValue();
		    // serviceName
		    nodeList = doc.getElementsByTagName("serviceName");
		    Node serviceNameNode = nodeList.item(0);
		    serviceName = serviceNameNode.getFirstChild().getNodeValue();
		    
		    // encoding
		    nodeList = doc.getElementsByTagName("encoding");
		    
		} catch (ParserConfigurationException e) {
		    logger.error("Error", e);
		} catch (SAXException e) {
		    logger.error("Error", e);
		}
	}

	/**
	 * 功能：判断用户对目标资源的操作权限，总是返回 3<br>
	 */
	public int isAccessible(String principalId, 
			                   String descendType, 
			                   List<ICatalogElement> destinations) {
		return 3;
	}
	
	/**
	 * 功能：判断指定目标是否要进行权限验证<br>
	 */
	public boolean shallValidate(ICatalogElement destination) {
		// A null destination needs no check; otherwise the type must equal SIMPLE_REPORT exactly,
		// case included.
		if (destination != null) {
			return destination.getType().equals("SIMPLE_REPORT");
		}
		
		return false;
	}
}
