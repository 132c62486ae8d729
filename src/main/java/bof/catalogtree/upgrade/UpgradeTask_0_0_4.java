/*
 * Reorganizes the security options part of the catalog tree: renames ADVANCED_SECURITY, moves
 * PARAMS under it and makes OPTIONS, ROW_PERMISSION and USER_PROPERTIES root nodes. It then reads
 * the permission XML of ADVANCED_SECURITY. A copy of each child entry of that XML is appended to
 * the permission XML of those three nodes whose root has inherited="true", and the result is
 * written back to c_perm. An IOException while reading a CLOB is printed and an SQLException is
 * not; either returns false.
 */
package bof.catalogtree.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.XmlUtility;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 重整安全选项布局
 * 
 */
public class UpgradeTask_0_0_4 extends UpgradeTask
{
	/**
	 * 执行此升级程序
	 * 
	 * @param conn
	 *            为升级提供的JDBC Connection
	 * @param dbtype
	 *            当前数据库的类型
	 * @return 是否执行成功
	 */
	@Override
	public boolean doUpgrade(Connection conn, DBType dbtype)
	{
		try {
			// Name, alias and description all get the same label, so the node shows it whether
			// display uses alias or name.
			PreparedStatement prep = conn.prepareStatement("update t_restree set c_resname=? ,c_resalias = ?, c_resdesc =?  where c_resid='ADVANCED_SECURITY'");
			prep.setString(1, "公共设置");
			prep.setString(2, "公共设置");
			prep.setString(3, "公共设置");
			prep.executeUpdate();
			prep.close();

			prep = conn.prepareStatement("update t_restree set c_pid='ADVANCED_SECURITY' where c_resid='PARAMS'");
			prep.executeUpdate();
			prep.close();

			prep = conn.prepareStatement("update t_restree set c_pid = NULL where c_resid='OPTIONS'");
			prep.executeUpdate();
			prep.close();

			prep = conn.prepareStatement("update t_restree set c_pid = NULL where c_resid='ROW_PERMISSION'");
			prep.executeUpdate();
			prep.close();

			prep = conn.prepareStatement("update t_restree set c_pid = NULL where c_resid='USER_PROPERTIES'");
			prep.executeUpdate();
			prep.close();

			String permissions = "";
			Statement stat = conn.createStatement();
			NodeList nodeList = null;
			ResultSet rs = stat.executeQuery("select c_perm from t_restree where c_resid = 'ADVANCED_SECURITY'");
			Reader reader;
			// A null c_perm leaves nothing to read or to copy.
			if (rs.next() && (reader = rs.getCharacterStream("c_perm")) != null) {
				StringBuilder buff = new StringBuilder(4096);
				char[] charbuf = new char[4096];
				int readed;
				while ((readed = reader.read(charbuf)) > 0) {
					buff.append(charbuf, 0, readed);
				}

				String content = buff.toString();
				Document doc = XmlUtility.parse(content);
				Element root = doc.getDocumentElement();
				// The root's child list stays usable after the statement and result set close, as
				// the parsed DOM is held in memory.
				nodeList = root.getChildNodes();
			}

			stat.close();
			rs.close();
			String[] resIds = { "ROW_PERMISSION", "OPTIONS", "USER_PROPERTIES" };
			for (int resIndex = 0; resIndex < resIds.length; resIndex++) {
				prep = conn.prepareStatement("select c_perm from t_restree where c_resid=?");
				prep.setString(1, resIds[resIndex]);
				rs = prep.executeQuery();
				if (rs.next() && (reader = rs.getCharacterStream("c_perm")) != null) {
					StringBuilder buff = new StringBuilder(4096);
					char[] charbuf = new char[4096];
					int readed;
					while ((readed = reader.read(charbuf)) > 0) {
						buff.append(charbuf, 0, readed);
					}

					String content = buff.toString();
					Document doc = XmlUtility.parse(content);
					Element root = doc.getDocumentElement();
					String inherited = root.getAttribute("inherited");
					// Only nodes whose permission root says inherited="true" get the copies; the
					// others keep their XML unchanged.
					if ("true".equals(inherited) && nodeList != null) {
						for (int i = 0; i < nodeList.getLength(); i++) {
							Element node = (Element) nodeList.item(i);
							String descend = node.getAttribute("descend");
							String perm = node.getAttribute("perm");
							String role = node.getAttribute("role");
							String group = node.getAttribute("group");
							String user = node.getAttribute("user");

							// Example: a source entry with descend="1", perm="3", role="r1" and no
							// group or user becomes Permission descend="1" perm="3" role="r1".
							// getAttribute returns an empty string for an absent attribute, so
							// empty role, group and user are left off, while descend and perm are
							// set on each copy.
							Element newnode = doc.createElement("Permission");
							newnode.setAttribute("descend", descend);
							newnode.setAttribute("perm", perm);
							if (role != null && !role.equals("")) newnode.setAttribute("role", role);
							if (group != null && !group.equals("")) newnode.setAttribute("group", group);
							if (user != null && !user.equals("")) newnode.setAttribute("user", user);
							root.appendChild(newnode);
						}

						String newContent = XmlUtility.save(doc);

						boolean isOracle = (dbtype == DBType.ORACLE || dbtype == DBType.ORACLE_OCI);
						PreparedStatement prep2 = conn.prepareStatement("update t_restree set c_perm = ? where c_resid = ?");
						// On Oracle, content of 3000 chars or more is written through a CLOB taken
						// from a new EMPTY_CLOB row in t_emptyclob, selected FOR UPDATE, truncated
						// and filled. Shorter content and other databases bind a character stream
						// of the full length.
						if (isOracle && newContent.length() >= 3000) {
							Statement statClob = conn.createStatement();
							statClob.executeUpdate("insert into t_emptyclob VALUES (EMPTY_CLOB())");
							statClob.close();

							statClob = conn.createStatement();
							ResultSet rsClob = statClob.executeQuery("select c_clob from t_emptyclob for update");
							if (rsClob.next()) {
								Clob c = rsClob.getClob("c_clob");
								c.truncate(0);
								c.setString(1, newContent);
								prep2.setString(2, resIds[resIndex]);
								prep2.setClob(1, c);
							}

							rsClob.close();
							statClob.close();
						}
						else {
							prep2.setCharacterStream(1, new StringReader(newContent), newContent.length());
							prep2.setString(2, resIds[resIndex]);
						}
						prep2.executeUpdate();
						prep2.close();
					}
				}
				rs.close();
				prep.close();
			}
		}
		catch (SQLException ex) {
			return false;
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * 返回更新该项目的最新版本号,直接执行到此版本
	 */
	public String getNewVersion()
	{
		return "0.0.5";
	}
}
