/*
 * Handles every repository migration request in one POST handler. Non-multipart requests are
 * downloads: the "type" parameter picks an export or backup, which is written to a temp file and
 * then copied to the response as an attachment. Multipart requests are uploads: form fields are
 * gathered first, then the "type" field picks a preview, import or restore, and the reply is a
 * script that calls a function on the parent window. A successful run ends with a commit. Any
 * exception becomes a script reporting the failure, and the finally block always rolls back and
 * releases streams and the temp file.
 */
package com.galtanor.migrate;

import bof.BOFException;
import bof.catalogtree.CatalogElement;
import bof.catalogtree.CatalogTreeErrorCode;
import bof.catalogtree.CatalogTreeModule;
import bof.catalogtree.ExportDatasourceItem;
import bof.catalogtree.ImportResourceItem;
import bof.catalogtree.OperationLog;
import bof.catalogtree.OperationType;
import bof.catalogtree.PurviewType;
import bof.net.sf.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

/**
 * Exports, imports, backs up and restores repository resources.
 */
public class MigrateServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  /**
   * Used only in the catch block, to record the full exception before it is turned into a script
   * reply.
   */
  private static final Logger log = Logger.getLogger(MigrateServlet.class);
  
  /**
   * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
   */
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // The raw stream is taken once and shared by the success and error paths, so the GBK writers
    // below wrap this stream rather than calling getWriter, which the servlet API forbids once
    // getOutputStream has been used.
    ServletOutputStream oos = response.getOutputStream();
    // These stay null until a branch opens them, so the finally block closes or deletes only what
    // was actually created.
    File tmpFile = null;
    FileOutputStream fos = null;
    FileInputStream fis = null;
    InputStream uploaded = null;
    String actionType = null;
    
    try
    {
      // The current session and request go to the shared state module before any other module call
      // in this request.
      CatalogTreeModule.getInstance().getStateModule().setSession(request.getSession());
      CatalogTreeModule.getInstance().getStateModule().setRequest(request);
      
      // A plain form request means a download; a multipart upload means an import or restore.
      if (!ServletFileUpload.isMultipartContent(request))
      {
        // Label for this branch, prefixed to the failure text built in the catch block.
        actionType = "导出";
        // Per the servlet API, the encoding must be set before the first getParameter call or the
        // parameters are decoded without it.
        request.setCharacterEncoding("GBK");
        String type = request.getParameter("type");
        String denyTables = request.getParameter("denyTables");
        String idList = request.getParameter("idList");
        // This must be set before any content is written, and it matches the 4096-byte copy buffer
        // used below.
        response.setBufferSize(4096);
        
        if (type.equals("export"))
        {
          assertCurFunctionAccessible("MANAGE_TOOLKIT_EXPORTRESOURCE");
          // The export is written completely to disk before any byte reaches the client. If the
          // export throws, nothing has been sent yet, so the catch block can still change the
          // headers and send an error page.
          tmpFile = File.createTempFile("export", "tmp");
          tmpFile.deleteOnExit();
          fos = new FileOutputStream(tmpFile);
          new ExportResources().export(fos, idList);
          fos.close();
          
          response.setHeader("Content-Disposition", "attachment;filename=migrate.xml");
          fis = new FileInputStream(tmpFile);
          
          byte[] buff = new byte[4096];
          int readed;
          // read returns -1 at end of file, so the loop stops there. A return of 0 cannot happen
          // for a non-empty buffer.
          while ((readed = fis.read(buff)) > 0)
          {
            oos.write(buff, 0, readed);
          }
          fis.close();
          oos.close();
        }
        else if (type.equals("exportindex"))
        {
          tmpFile = File.createTempFile("exportindex", "tmp");
          tmpFile.deleteOnExit();
          fos = new FileOutputStream(tmpFile);
          CatalogTreeModule.getInstance().getDaoModule().exportManualIndex(fos);
          fos.close();
          
          response.setHeader("Content-Disposition", "attachment;filename=manual.xls");
          fis = new FileInputStream(tmpFile);
          
          byte[] buff = new byte[4096];
          int readed;
          while ((readed = fis.read(buff)) > 0)
          {
            oos.write(buff, 0, readed);
          }
          fis.close();
          oos.close();
        }
        else if (type.equals("exportdbfunc"))
        {
          tmpFile = File.createTempFile("exportdbfunc", "tmp");
          tmpFile.deleteOnExit();
          fos = new FileOutputStream(tmpFile);
          CatalogTreeModule.getInstance().getDaoModule().exportDbFunctions(fos);
          fos.close();
          
          response.setHeader("Content-Disposition", "attachment;filename=db_functions.xls");
          fis = new FileInputStream(tmpFile);
          
          byte[] buff = new byte[4096];
          int readed;
          while ((readed = fis.read(buff)) > 0)
          {
            oos.write(buff, 0, readed);
          }
          fis.close();
          oos.close();
        }
        else if (type.equals("backup"))
        {
          assertCurFunctionAccessible("MANAGE_TOOLKIT_REPOSITORYBACKUP");
          tmpFile = File.createTempFile("backup", "tmp");
          tmpFile.deleteOnExit();
          fos = new FileOutputStream(tmpFile);
          // denyTables is passed through unchanged; the DAO decides what it excludes.
          CatalogTreeModule.getInstance().getDaoModule().backupRepository(fos, denyTables);
          fos.close();
          
          response.setHeader("Content-Disposition", "attachment;filename=backup.zip");
          fis = new FileInputStream(tmpFile);
          
          byte[] buff = new byte[4096];
          int readed;
          while ((readed = fis.read(buff)) > 0)
          {
            oos.write(buff, 0, readed);
          }
          fis.close();
          oos.close();
          
          // Recorded only after the whole backup has been streamed, so a failed download leaves no
          // backup entry.
          OperationLog.getInstance().addOperationLog(OperationType.BACKUP, "备份知识库");
        }
        else if (type.equals("exportlog"))
        {
          assertCurFunctionAccessible("MANAGE_TOOLKIT_EXPORTSYSTEMLOG");
          tmpFile = File.createTempFile("exportlog", "tmp");
          tmpFile.deleteOnExit();
          fos = new FileOutputStream(tmpFile);
          // The stream is left open here; the finally block closes fos.
          new ExportLog().export(fos);
          
          response.setHeader("Content-Disposition", "attachment;filename=BIOffice-logs.zip");
          fis = new FileInputStream(tmpFile);
          
          byte[] buff = new byte[4096];
          int readed;
          while ((readed = fis.read(buff)) > 0)
          {
            oos.write(buff, 0, readed);
          }
          fis.close();
          oos.close();
        }
        else
        {
          throw new IllegalArgumentException("错误的类型");
        }
      }
      else
      {
        actionType = "导入";
        DiskFileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        // Applies GBK to part headers, which include field names and uploaded file names.
        upload.setHeaderEncoding("GBK");
        List<FileItem> itemList = upload.parseRequest(request);
        String type = null;
        FileItem file = null;
        Map<String, String> pathMap = new HashMap<String, String>();
        Map<String, String> aliasMap = new HashMap<String, String>();
        // Stays empty rather than null when no datasourceConfig field is sent.
        String strDatasourceConfig = "";
        // Fields are sorted by name. If a name repeats, the later value overwrites the earlier
        // one, because HashMap.put replaces it and the plain variables are simply reassigned. For
        // example, a field "ID_42" with value "a/b" adds the pathMap entry "42" -> "a/b".
        for (FileItem item : itemList)
        {
          String fieldName = item.getFieldName();
          if (fieldName.equals("type"))
          {
            type = item.getString();
          }
          else if (fieldName.equals("file"))
          {
            file = item;
          }
          else if (fieldName.startsWith("ID_"))
          {
            pathMap.put(fieldName.substring("ID_".length()), item.getString("GBK"));
          }
          else if (fieldName.startsWith("ALIAS_"))
          {
            aliasMap.put(fieldName.substring("ALIAS_".length()), item.getString("GBK"));
          }
          else if (fieldName.equals("datasourceConfig"))
          {
            strDatasourceConfig = item.getString("GBK");
          }
        }

        if (type.equals("importReplaceDatasource"))
        {
          uploaded = file.getInputStream();
          List<ExportDatasourceItem> items = new ImportResources().resolveDatasource(uploaded);
          response.setContentType("text/html; charset=GBK");
          PrintWriter out = new PrintWriter(new OutputStreamWriter(oos, "GBK"));
          
          // The JSON goes inside a single-quoted JavaScript literal, so every backslash and single
          // quote gets a backslash in front. The regex matches either character, and "\\$0" writes
          // a backslash followed by the match. For example, it's becomes it\'s.
          String json = new JSONArray(items).toString().replaceAll("[\\\\']", "\\\\$0");
          out.println("<script>parent.importReplaceDatasource('" + json + "');</script>");
          out.flush();
        }
        else if (type.equals("importPre"))
        {
          uploaded = file.getInputStream();
          // This preview pass only parses the upload into items for the parent page. pathMap and
          // aliasMap are not used here; the later "import" request supplies them.
          List<ImportResourceItem> items = new ImportResources().parse(uploaded, strDatasourceConfig);
          response.setContentType("text/html; charset=GBK");
          PrintWriter out = new PrintWriter(new OutputStreamWriter(oos, "GBK"));
          
          String json = new JSONArray(items).toString().replaceAll("[\\\\']", "\\\\$0");
          out.println("<script>parent.importResources('" + json + "');</script>");
          out.flush();
        }
        else if (type.equals("import"))
        {
          assertCurFunctionAccessible("MANAGE_TOOLKIT_IMPORTRESOURCE");
          uploaded = file.getInputStream();
          new ImportResources().importResources(uploaded, pathMap, aliasMap, strDatasourceConfig);
          response.setContentType("text/html; charset=GBK");
          PrintWriter out = new PrintWriter(new OutputStreamWriter(oos, "GBK"));
          out.println("<script>parent.dialog.doImportOK();</script>");
          out.flush();
        }
        else if (type.equals("restore"))
        {
          assertCurFunctionAccessible("MANAGE_TOOLKIT_REPOSITORYRESTORE");
          
          InputStream is = file.getInputStream();
          // The raw upload stream is kept in uploaded, so the finally block closes it even when is
          // is replaced by the zip wrapper below.
          uploaded = is;
          
          // a zipped backup holds the repository dump as its first entry
          if (file.getName().toLowerCase().endsWith(".zip"))
          {
            ZipInputStream zis = new ZipInputStream(is);
            // After this call the stream is positioned at the first entry's data, so
            // restoreRepository reads only that entry.
            zis.getNextEntry();
            is = zis;
          }

          CatalogTreeModule.getInstance().getDaoModule().restoreRepository(is);
          response.setContentType("text/html; charset=GBK");
          PrintWriter out = new PrintWriter(new OutputStreamWriter(oos, "GBK"));
          out.println("<script>parent.dialog.doRestoreDone();</script>");
          out.flush();
          
          // These steps run only after restoreRepository returns: the done reply, then the log
          // entry, then logging the session out.
          OperationLog.getInstance().addOperationLog(OperationType.RESTORE, "恢复知识库");
          
          CatalogTreeModule.getInstance().getUserManagerModule().logout();
        }
        else if (type.equals("importFunction"))
        {
          assertCurFunctionAccessible("MANAGE_TOOLKIT_IMPORTDATABASEFUNCTION");
          
          // The extension check ignores case, so "Funcs.XLS" is accepted. A missing file part
          // fails here instead of in the import.
          if (file == null || !file.getName().toLowerCase().endsWith(".xls"))
          {
            throw new IllegalArgumentException("错误的参数");
          }
          
          // WRITE permission is required on every child under DB_FUNCTIONS. The first child that
          // lacks it aborts the request before any import starts. With no children, the check
          // passes.
          for (CatalogElement child : CatalogTreeModule.getInstance().getChildElements("DB_FUNCTIONS"))
          {
            boolean isAccessible = CatalogTreeModule.getInstance().isCatalogElementAccessible(child.getId(), "WRITE");
            if (!isAccessible)
            {
              throw new BOFException(CatalogTreeErrorCode.NO_PERMISSION).setDetail(" 您对数据库函数 " +
                  "没有“" + PurviewType.valueOf("WRITE").getAlias() + "”权限");
            }
          }

          // importByType receives the same type string plus the FileItem, and dispatches on that
          // string.
          Object[] params = { file };
          new ImportResources().importByType(type, params);
          response.setContentType("text/html; charset=GBK");
          PrintWriter out = new PrintWriter(new OutputStreamWriter(oos, "GBK"));
          out.println("<script>parent.dialog.doImportOK();</script>");
          out.flush();

        }
        else if (type.equals("replaceIndex"))
        {
          assertCurFunctionAccessible("MANAGE_METADATAANALYSIS_REPLACEINDEX");
          
          // Same upload check as importFunction, but no per-element permission loop follows.
          if (file == null || !file.getName().toLowerCase().endsWith(".xls"))
          {
            throw new IllegalArgumentException("错误的参数");
          }

          Object[] params = { file };
          new ImportResources().importByType(type, params);
          response.setContentType("text/html; charset=GBK");
          PrintWriter out = new PrintWriter(new OutputStreamWriter(oos, "GBK"));
          out.println("<script>parent.dialog.doImportOK();</script>");
          out.flush();
        }
        else
        {
          throw new IllegalArgumentException("错误的类型");
        }
      }
      
      // Reached only when the chosen branch finishes without throwing.
      CatalogTreeModule.getInstance().getDaoModule().doCommit();
    }
    catch (Exception e)
    {
      log.error("Migrate Error", e);
      // Blanks any attachment header set before the failure, so the error reply is not offered as
      // a download named after the export.
      response.setHeader("Content-Disposition", "");
      response.setContentType("text/html; charset=GBK");
      
      String msg = e.getMessage();
      
      if (e instanceof BOFException)
      {
        BOFException boe = (BOFException)e;
        
        // A BOFException can carry a detail, such as the permission text built above; it is
        // appended after a space.
        String detail = boe.getDetail();
        if (detail != null)
          msg += " " + detail;
      }
      
      // Escapes single quotes, backslashes and newlines for the single-quoted JavaScript literal.
      // A newline becomes a backslash followed by a newline, which JavaScript reads as a line
      // continuation. A null message stays null and prints as "null" in the concatenation.
      if (msg != null)
        msg = msg.replaceAll("('|\n|\\\\)", "\\\\$0");
      
      // The embedded "', '" splits the text, so once it is wrapped in quotes below it forms two
      // string arguments: the failure message and a short failure title.
      String info = actionType + "失败：" + msg + "', '" + actionType + "失败";
      
      StringBuffer sb = new StringBuffer();
      sb.append("<script>");
      // The dialog callback is used when the parent page provides one; otherwise the same text
      // goes to alert.
      sb.append("  if(parent.dialog && parent.dialog.callbackHandler){");
      sb.append("    parent.dialog.callbackHandler('" + info + "');");
      sb.append("  }else{");
      sb.append("    parent.alert('" + info + "');");
      sb.append("  }");
      sb.append("</script>");
      
      info = sb.toString();
      // Encoded as GBK to match the content type set above.
      oos.write(info.getBytes("GBK"));
    }
    finally
    {
      // Runs on every path: after the commit on success, and as the only transaction end reached
      // on failure.
      CatalogTreeModule.getInstance().getDaoModule().doRollback();
      
      // Streams closed earlier in a branch are closed again here; a second close on these file
      // streams has no effect.
      if (fos != null)
        fos.close();
      
      if (fis != null)
        fis.close();
      
      if (uploaded != null)
        uploaded.close();
      
      // Removes the temp file as soon as the request ends, without waiting for the deleteOnExit
      // registration made when it was created.
      if (tmpFile != null)
        tmpFile.delete();
    }
  }
  
  /**
   * Delegates the named function check to the user manager module. Any exception it raises skips
   * the rest of the branch and is reported through the catch block.
   */
  private void assertCurFunctionAccessible(String name)
  {
    CatalogTreeModule.getInstance().getUserManagerModule().assertCurFunctionAccessible(name);
  }
}
