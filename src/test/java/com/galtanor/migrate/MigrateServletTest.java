/*
 * Drives the migrate servlet's doPost directly with proxy-built request, response and session
 * objects, covering export, import preview and import, datasource listing, backup and restore, the
 * diagnostics zip, and index and database-function files. post commits pending work, hands the
 * servlet a request whose remote user, content type, parameters and body are fixed, and captures
 * the written bytes and headers. form and upload build url-encoded or GBK multipart posts on top
 * of post. Sessions live in a static map keyed by user, so a user's attributes carry across posts
 * until the servlet invalidates the session. Errors are recognised by the parent.alert script the
 * servlet writes into the page.
 */
package com.galtanor.migrate;

import static bof.catalogtree.HostSupport.*;
import static org.junit.Assert.*;

import bof.catalogtree.CatalogElement;
import bof.catalogtree.CatalogTreeModule;
import bof.catalogtree.HostSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * Posts to MigrateServlet as its page does, for a user the container signed in.
 */
public class MigrateServletTest
{
    /**
     * Multipart fields are encoded in GBK and pages are decoded with it.
     */
    static final Charset GBK = Charset.forName("GBK");
    /**
     * Static so one user's session attributes persist between posts and tests; invalidate removes
     * the entry, and the next getSession starts an empty map.
     */
    static final Map<String, Map<String, Object>> sessions = new HashMap<String, Map<String, Object>>();
    static final String BOUNDARY = "----migrate";

    static class Response
    {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final Map<String, String> headers = new HashMap<String, String>();

        /** The page in the charset it is labelled with. */
        String text()
        {
            return new String(body.toByteArray(), GBK);
        }
    }

    /**
     * Answers every proxy call the switches don't handle; primitive returns need a non-null value
     * because a proxy returning null for a primitive type throws NullPointerException, so boolean,
     * int and long get zero values and other types null.
     */
    static Object defaultValue(Class<?> type)
    {
        if (type == boolean.class)
            return false;
        if (type == int.class)
            return 0;
        return type == long.class ? (Object) 0L : null;
    }

    static HttpSession session(String user)
    {
        // Looked up or created per user, so every session proxy for the same user shares one
        // attribute map.
        Map<String, Object> attributes = sessions.computeIfAbsent(user, u -> new HashMap<String, Object>());
        // Each call builds a new proxy object, but all of them share the id S-user and the user's
        // attributes.
        return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class },
            (proxy, method, args) -> {
                switch (method.getName()) {
                case "getId": return "S-" + user;
                case "getAttribute": return attributes.get(args[0]);
                case "setAttribute": return attributes.put((String) args[0], args[1]);
                case "invalidate": sessions.remove(user); return null;
                default: return defaultValue(method.getReturnType());
                }
            });
    }

    static Response post(String user, String contentType, Map<String, String> params, byte[] body) throws Exception
    {
        // Request attributes are fresh for each post, unlike session attributes.
        Map<String, Object> attributes = new HashMap<String, Object>();
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        ServletInputStream input = new ServletInputStream() {
            public int read() { return in.read(); }
            // Finished once the byte buffer is drained.
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
        };
        // getParameter reads only params, so multipart fields reach the servlet only through the
        // body, and url-encoded posts carry no body at all.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                switch (method.getName()) {
                case "getMethod": return "POST";
                case "getRemoteUser": return user;
                // getSession ignores any create argument and always returns the user's session.
                case "getSession": return session(user);
                case "getContentType": return contentType;
                case "getContentLength": return body.length;
                case "getInputStream": return input;
                case "getParameter": return params.get(args[0]);
                case "getAttribute": return attributes.get(args[0]);
                case "setAttribute": return attributes.put((String) args[0], args[1]);
                default: return defaultValue(method.getReturnType());
                }
            });
        Response response = new Response();
        ServletOutputStream output = new ServletOutputStream() {
            public void write(int b) { response.body.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        };
        // Content type set through setContentType is stored under the header name Content-Type,
        // next to headers set directly.
        HttpServletResponse http = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                switch (method.getName()) {
                case "getOutputStream": return output;
                case "setHeader": return response.headers.put((String) args[0], (String) args[1]);
                case "setContentType": return response.headers.put("Content-Type", (String) args[0]);
                default: return defaultValue(method.getReturnType());
                }
            });
        // Committing first makes the test's own changes visible to the servlet's work.
        HostSupport.start().getDaoModule().doCommit();
        new MigrateServlet().doPost(request, http);
        return response;
    }

    static Response form(String user, String... nameAndValue) throws Exception
    {
        Map<String, String> params = new HashMap<String, String>();
        // Arguments come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the missing value.
        for (int i = 0; i < nameAndValue.length; i += 2)
            params.put(nameAndValue[i], nameAndValue[i + 1]);
        return post(user, "application/x-www-form-urlencoded", params, new byte[0]);
    }

    /** A multipart post: the fields in GBK, then the file in field "file". */
    static Response upload(String user, Map<String, String> fields, String fileName, byte[] file) throws Exception
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each field is a part: boundary line, disposition header, blank line, value, CRLF, all in
        // GBK.
        for (Map.Entry<String, String> field : fields.entrySet())
            body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                + field.getValue() + "\r\n").getBytes(GBK));
        body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(GBK));
        // The file bytes are written as given, unencoded, and the closing boundary ends with two
        // hyphens.
        body.write(file);
        body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(GBK));
        return post(user, "multipart/form-data; boundary=" + BOUNDARY, new HashMap<String, String>(), body.toByteArray());
    }

    static Map<String, String> fields(String... nameAndValue)
    {
        // Insertion order is kept, so the type field is written first in the multipart body.
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (int i = 0; i < nameAndValue.length; i += 2)
            result.put(nameAndValue[i], nameAndValue[i + 1]);
        return result;
    }

    static Map<String, String> unzip(byte[] zip) throws IOException
    {
        Map<String, String> entries = new LinkedHashMap<String, String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Entries are decoded as UTF-8 text and kept in archive order, so the first key is the
            // first entry.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return entries;
    }

    static void assertError(String message, Response response)
    {
        // The page text is the failure message, so an unexpected page is shown in full.
        assertTrue(response.text(), response.text().contains("parent.alert('") && response.text().contains(message));
    }

    @Test
    public void exportWritesTheChosenElements() throws Exception
    {
        CatalogTreeModule m = signIn("admin");
        String name = unique("export");
        CatalogElement f = folder("DEFAULT_TREENODE", name);
        CatalogElement r = m.createCatalogElement(f.getId(), null, "r", "报表", "", 0, "SIMPLE_REPORT");
        m.setAssignedPermissionByUser(r.getId(), "u_alice", "REF", false, "NONE");
        operationLog.clear();
        // idList is a JSON array of element ids.
        Response response = form("admin", "type", "export", "idList", "[\"" + r.getId() + "\"]");
        assertEquals("attachment;filename=migrate.xml", response.headers.get("Content-Disposition"));
        String xml = new String(response.body.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<migrates version=\"1.0\">"));
        // path and path2 give the element's location as slash-separated aliases, here the root
        // alias and the folder's unique name.
        assertTrue(xml, xml.contains("<SIMPLE_REPORT id=\"" + r.getId() + "\" path=\"根目录/" + name + "\" path2=\"根目录/"
            + name + "\" name=\"r\" alias=\"报表\"/>"));
        assertTrue(operationLog.get(0).contains("导出资源: 资源名称：报表；资源ID：" + r.getId()));

        // Error cases: an unknown id, carol lacking the export function, alice holding only REF on
        // r, and an unknown type.
        assertError("导出失败：传入参数：missing 错误.", form("admin", "type", "export", "idList", "[\"missing\"]"));
        assertError("您没有使用此功能的权限", form("carol", "type", "export", "idList", "[\"" + r.getId() + "\"]"));
        assertError("没有权限", form("alice", "type", "export", "idList", "[\"" + r.getId() + "\"]"));
        assertError("导出失败：错误的类型", form("admin", "type", "other"));
    }

    @Test
    public void anExportedFolderImportsBackWithItsReportsAfterARestore() throws Exception
    {
        signIn("admin");
        // The backup is taken before anything is created, so restoring it before the import
        // removes the folder and reports and the preview sees them as new.
        byte[] backup = form("admin", "type", "backup").body.toByteArray();
        CatalogTreeModule m = signIn("admin");
        String name = unique("import");
        CatalogElement f = folder("DEFAULT_TREENODE", name);
        CatalogElement r = m.createCatalogElement(f.getId(), null, "r", "报表", "", 0, "SIMPLE_REPORT");
        CatalogElement r2 = m.createCatalogElement(f.getId(), null, "r2", "报表2", "", 0, "SIMPLE_REPORT");
        m.updateCatalogElementImage(r.getId(), "r.png");
        byte[] exported = form("admin", "type", "export", "idList",
            "[\"" + f.getId() + "\",\"" + r.getId() + "\",\"" + r2.getId() + "\"]").body.toByteArray();
        // The folder's id is not in the export although it was chosen; folders are rebuilt from
        // the paths on import.
        assertFalse("folders come back from the paths", new String(exported, StandardCharsets.UTF_8).contains(f.getId()));
        upload("admin", fields("type", "restore"), "backup.zip", backup);

        String pre = upload("admin", fields("type", "importPre", "datasourceConfig", ""), "migrate.xml", exported).text();
        assertTrue(pre, pre.startsWith("<script>parent.importResources('[{"));
        assertTrue(pre, pre.contains("\"exists\":false") && pre.contains("\"id\":\"" + r.getId() + "\""));
        // The preview lists only the exported elements, without the text element, under an exists
        // flag per id.
        assertFalse(pre, pre.contains("element"));

        operationLog.clear();
        String path = "根目录/" + name + "/新目录";
        // ID_ fields give each exported id its target path and ALIAS_ its alias: r moves into a
        // new subfolder under the folder with a new alias, r2 goes back to the folder.
        Response done = upload("admin", fields("type", "import", "ID_" + f.getId(), "根目录", "ALIAS_" + f.getId(), name,
            "ID_" + r.getId(), path, "ALIAS_" + r.getId(), "新别名", "ID_" + r2.getId(), "根目录/" + name,
            "ALIAS_" + r2.getId(), "报表2"), "migrate.xml", exported);
        assertTrue(done.text(), done.text().contains("parent.dialog.doImportOK()"));
        m = signIn("admin");
        assertEquals("根目录\\" + name + "\\新目录\\新别名", m.getCatalogElementFullPath(r.getId()));
        assertEquals("根目录\\" + name + "\\报表2", m.getCatalogElementFullPath(r2.getId()));
        // The custom image set before export survives the round trip.
        assertEquals("r.png", m.getCatalogElementById(r.getId()).getCustomImage());
        assertTrue(operationLog.stream().anyMatch(e -> e.contains("导入资源: 资源名称：新别名")));

        // With r's path pointed at where the import put it, the preview finds it existing and
        // offers an overwriting import.
        pre = upload("admin", fields("type", "importPre"), "migrate.xml",
            new String(exported, StandardCharsets.UTF_8).replace("path=\"根目录/" + name + "\"", "path=\"" + path + "\"").getBytes(StandardCharsets.UTF_8)).text();
        assertTrue(pre, pre.contains("\"exists\":true") && pre.contains("覆盖式导入"));
        // carol may not import, so the page alerts.
        assertError("导入失败", upload("carol", fields("type", "import"), "migrate.xml", exported));

        String mapped = "<migrates version=\"1.0\"><DATASOURCE id=\"DS.ds1\" path=\"根目录\" name=\"ds1\" alias=\"ds1\"/>"
            + "<BUSINESS_VIEW id=\"" + unique("v") + "\" path=\"根目录\" name=\"v\" alias=\"v\" dsID=\"DS.ds1\"/></migrates>";
        // The datasource config names an id containing an ampersand; the preview answers invalid
        // XML instead of a list.
        assertError("导入失败：invalid XML", upload("admin", fields("type", "importPre", "datasourceConfig", "DS.ds1,,DS.R&D,"),
            "migrate.xml", mapped.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void datasourcesNamedInAMigrateFileAreListed() throws Exception
    {
        String xml = "<migrates version=\"1.0\"><BUSINESS_VIEW id=\"v\" path=\"根目录\" name=\"v\" alias=\"v\" dsID=\"DS.ds1\">"
            + "<sql>select TAB.ds1.sales.t1, FIELD.ds1.null.t1.c</sql><p>PARAM.ds2.x.p</p></BUSINESS_VIEW></migrates>";
        // TAB and FIELD references give DS.ds1 the schemas sales and, for the null schema, <无>;
        // DS.ds2, known only from a PARAM reference, is listed with no schemas.
        String text = upload("admin", fields("type", "importReplaceDatasource"), "migrate.xml", xml.getBytes(StandardCharsets.UTF_8)).text();
        assertEquals("<script>parent.importReplaceDatasource('[{\"dsId\":\"DS.ds1\",\"schemas\":[\"sales\",\"<无>\"]},{\"dsId\":\"DS.ds2\",\"schemas\":[]}]');</script>",
            text.trim());
    }

    @Test
    public void backupAndRestoreTheRepository() throws Exception
    {
        CatalogTreeModule m = signIn("admin");
        String kept = folder("DEFAULT_TREENODE", unique("kept")).getId();
        // denyTables keeps the named table out of the dump.
        Response backup = form("admin", "type", "backup", "denyTables", "t_systemconfig");
        Map<String, String> entries = unzip(backup.body.toByteArray());
        assertEquals("repository.sql", entries.keySet().iterator().next());
        assertTrue(entries.get("repository.sql").contains("T_RESTREE"));
        assertFalse(entries.get("repository.sql").contains("T_SYSTEMCONFIG"));

        String lost = folder("DEFAULT_TREENODE", unique("lost")).getId();
        // Between backup and restore, lost is created and kept deleted, so the restore should
        // bring back kept and drop lost.
        signIn("admin").deleteCatalogElement(kept);
        Response restored = upload("admin", fields("type", "restore"), "backup.zip", backup.body.toByteArray());
        assertTrue(restored.text(), restored.text().contains("parent.dialog.doRestoreDone()"));
        // The restore signs the current user out, so the module has no current user until the next
        // signIn.
        assertNull("signed out", m.getStateModule().getCurrentUser());
        m = signIn("admin");
        assertNotNull(m.getCatalogElementById(kept));
        assertNull(m.getCatalogElementById(lost));

        byte[] plain = entries.get("repository.sql").getBytes(StandardCharsets.UTF_8);
        // A plain SQL script restores as well as a zip; text that is not a script is refused.
        assertTrue(upload("admin", fields("type", "restore"), "backup.sql", plain).text().contains("doRestoreDone"));
        assertError("导入失败：restore failed", upload("admin", fields("type", "restore"), "backup.sql", "no script".getBytes()));
        assertError("您没有使用此功能的权限", form("alice", "type", "backup"));
    }

    @Test
    public void exportLogZipsTheDiagnostics() throws Exception
    {
        signIn("admin");
        Map<String, String> entries = unzip(form("admin", "type", "exportlog").body.toByteArray());
        // The diagnostics zip holds system properties, configuration, a thread dump, the sessions
        // and the log.
        assertTrue(entries.keySet().containsAll(java.util.Arrays.asList("BOF.SystemProperties.log", "bof-config.xml",
            "ThreadDump.txt", "sessionsInfo.xml", "bof.log")));
        // Module versions are listed as name, tab, version.
        assertTrue(entries.get("BOF.SystemProperties.log").contains("bof.catalogtree\t0.0.7"));
        assertTrue(entries.get("bof-config.xml").contains("<purviewTypeCompare>"));
        assertTrue(entries.get("sessionsInfo.xml").contains("user=\"admin\""));
        // The dump is taken while the export runs, so it includes the exporting code's own frames.
        assertTrue(entries.get("ThreadDump.txt").contains("com.galtanor.migrate.ExportLog"));
        assertError("您没有使用此功能的权限", form("alice", "type", "exportlog"));
    }

    @Test
    public void indexAndDatabaseFunctionsGoOutAndComeBack() throws Exception
    {
        CatalogTreeModule m = signIn("admin");
        String indexed = folder("DEFAULT_TREENODE", unique("indexed")).getId();
        byte[] backup = form("admin", "type", "backup").body.toByteArray();
        String index = form("admin", "type", "exportindex").text();
        // Each index line starts with an element id followed by a tab.
        assertTrue(index.contains(indexed + "\t"));
        // Tab-separated rows after a header line, CRLF-terminated; after replacement ONLY is the
        // only indexed id.
        String replaced = "id\tname\talias\tinfo\r\nONLY\tx\tx\tx\r\n";
        Response done = upload("admin", fields("type", "replaceIndex"), "manual.xls", replaced.getBytes(StandardCharsets.UTF_8));
        assertTrue(done.text().contains("doImportOK"));
        assertEquals(java.util.Arrays.asList("ONLY"), metadata().getIndexedIds());
        // Restoring the earlier backup brings the index export back to the same text.
        upload("admin", fields("type", "restore"), "backup.zip", backup);
        signIn("admin");
        assertEquals(index, form("admin", "type", "exportindex").text());

        String fn = unique("fn");
        String functions = "id\tname\talias\tinfo\r\n" + fn + "\tUpper\t大写\t转为大写\r\n";
        upload("admin", fields("type", "importFunction"), "db_functions.xls", functions.getBytes(StandardCharsets.UTF_8));
        // The same id imported again updates the alias rather than adding a second function.
        upload("admin", fields("type", "importFunction"), "db_functions.xls", functions.replace("\t大写\t", "\t大写字母\t").getBytes(StandardCharsets.UTF_8));
        m = signIn("carol");
        assertEquals("大写字母", m.getCatalogElementById(fn).getAlias());
        // Imported functions are placed under DB_FUNCTIONS, where carol can read them.
        assertEquals("DB_FUNCTIONS", m.getParentCatalogElement(fn).getId());
        assertTrue(new String(form("admin", "type", "exportdbfunc").body.toByteArray(), StandardCharsets.UTF_8)
            .contains(fn + "\tUpper\t大写字母\t转为大写\r\n"));
        // A file name the servlet does not accept for function import is refused as a wrong
        // parameter.
        assertError("错误的参数", upload("admin", fields("type", "importFunction"), "functions.txt", new byte[0]));
        // The message names the function permission carol lacks.
        assertError("您没有使用此功能的权限 MANAGE_METADATAANALYSIS_REPLACEINDEX", upload("carol", fields("type", "replaceIndex"), "manual.xls", new byte[0]));
    }
}
