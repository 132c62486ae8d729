/*
 * Writes a diagnostic zip archive to the caller's stream. The archive holds the JVM properties
 * with runtime and version figures, the configuration file, a dump of every thread's stack, the
 * session info, and the log file of the root logger's "R" rolling appender with its numbered
 * backups. export fixes that order. Each helper opens a named entry on the shared ZipOutputStream
 * and writes into it, because a zip stream holds only one open entry at a time. After the zip is
 * closed, export records one operation-log entry.
 */
package com.galtanor.migrate;

import bof.catalogtree.CatalogTreeModule;
import bof.catalogtree.OperationLog;
import bof.catalogtree.OperationType;
import bof.connectionpool.ConnectionPool;
import bof.user.IUser;
import bof.util.CommonUtil;
import bof.util.PropertiesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.xml.sax.SAXException;

public class ExportLog {
	/**
	 * 根据log的配置，导出全部可导出的日志文件：
	 * 1. 导出系统属性；
	 * 2. 导出配置文件；
	 * 3. 导出最后的线程dump信息；
	 * 4. 导出日志文件
     * @param stream
     */
	public void export(OutputStream stream) throws Exception {
		IUser operator = CatalogTreeModule.getInstance().getStateModule().getCurrentUser();
		@SuppressWarnings("unused")
		String userId = operator.getId();
		
		// Requests a garbage collection before exportSystemProperties samples the free and total
		// memory figures.
		System.gc();
		
    	// Closing this stream at the end also closes the caller's stream. If any helper throws
    	// first, the zip is not finished and no operation log is written.
    	ZipOutputStream zip = new ZipOutputStream(stream);

    	// 导出JVM系统属性
    	exportSystemProperties(zip);

    	// 导出系统配置文件
    	exportSystemConfig(zip);
    	
    	// 导出当前的线程Dump
    	exportThreadDump(zip);
    	
    	// 导出Session信息，从State中可以导出
    	exportSessionInfos(zip);
    	
    	// 只导出rootLogger下的R这个appender对应的日志
    	Logger log = Logger.getRootLogger();
    	@SuppressWarnings("unchecked")
		Enumeration<Appender> appEnum = log.getAllAppenders();
    	// Walks the root logger's appenders and stops at the first RollingFileAppender named "R".
    	// Other appenders are ignored.
    	while (appEnum.hasMoreElements()) {
    		Appender appender = appEnum.nextElement();
    		if (!(appender instanceof RollingFileAppender)) {
    			continue;
    		}
    		if (!appender.getName().equals("R")) {
    			continue;
    		}
			RollingFileAppender fileAppender = (RollingFileAppender) appender;
			File file = new File(fileAppender.getFile());
			writeFully(zip, file);
			// Backups are the base path plus ".1" up to ".N", where N is the max backup index. For
			// example, an index of 3 tries app.log, app.log.1, app.log.2 and app.log.3, and
			// writeFully skips any that do not exist.
			for (int i = 1; i <= fileAppender.getMaxBackupIndex(); ++i) {
				file = new File(fileAppender.getFile() + "." + i);
				writeFully(zip, file);
			}
			break;
    	}
    	zip.close();
    	// Reached only after every entry was written and the zip closed without an exception.
    	OperationLog.getInstance().addOperationLog(OperationType.EXPORTLOG, "导出日志");    
    }

	/**
	 * 导出当前服务器上面的session信息。
	 * @param zip
	 * @throws IOException
	 * @throws SAXException
	 */
	private void exportSessionInfos(ZipOutputStream zip) throws IOException, SAXException {
		// dumpSessionsInfo writes straight into the open entry. The entry is closed here only if
		// that call returns normally.
		ZipEntry entry = new ZipEntry("sessionsInfo.xml");
		zip.putNextEntry(entry);
		CatalogTreeModule.getInstance().getStateModule().dumpSessionsInfo(zip);
		zip.closeEntry();
	}

	/**
	 * 导出当前线程的状态信息
	 * @param zip
	 * @throws IOException
	 */
	private void exportThreadDump(ZipOutputStream zip) throws IOException {
		// The entry is opened outside the try so that the finally block can close it even after an
		// error message is written.
		ZipEntry zipEntry = new ZipEntry("ThreadDump.txt");
		zip.putNextEntry(zipEntry);
		try {			
			// A SecurityException from this snapshot is caught below, and its text becomes the
			// entry's content.
			Map<Thread, StackTraceElement[]> maps = Thread.getAllStackTraces();
			ThreadMXBean threadMXBean = null;
			try {
				// On NoSuchMethodError the bean stays null, and the lock and timing details are
				// left out for every thread.
				threadMXBean = ManagementFactory.getThreadMXBean();
			} catch (NoSuchMethodError e) {
			}
			// The writer is flushed at the end but never closed, because closing it would close
			// the zip stream too.
			PrintWriter pw = new PrintWriter(zip);
			for(Map.Entry<Thread, StackTraceElement[]> entry : maps.entrySet()) {
				Thread t = entry.getKey();
				pw.print("\"" + t.getName() + "\"" + "(" + t.getState() + ") ");
				
				if(threadMXBean != null) {
					ThreadInfo info = threadMXBean.getThreadInfo(t.getId());
					if(info != null) {
						String ownerName = info.getLockOwnerName();
						String lockName = info.getLockName();
						// With a known owner the line reads waiting "owner" release lock "lock",
						// using UnknownLock if the lock name is null. With only a lock name it
						// reads waiting "lock".
						if(ownerName != null) {
							pw.print(" waiting \"" + ownerName + "\" release lock \"" + (lockName==null?"UnknownLock":lockName) + "\"");
						} else if(lockName != null){
							pw.print(" waiting \"" + lockName + "\"");
						}

						// The duration is added only for blocked or waiting threads, and only
						// while contention monitoring is on. A blocked thread uses the blocked
						// time; the others use the waited time.
						if((t.getState() == Thread.State.BLOCKED || t.getState() == Thread.State.WAITING || t.getState() == Thread.State.TIMED_WAITING)
								&& threadMXBean.isThreadContentionMonitoringEnabled()) {
							long ms = (t.getState()==Thread.State.BLOCKED?info.getBlockedTime():info.getWaitedTime());
							// The bean reports -1 when a time is not available, so negative values
							// are left out.
							if(ms >= 0) {
								pw.print(" for " + ms + "ms");
							}
						}
					}
					pw.println();
				}
				StackTraceElement[] elements = entry.getValue();
				if(elements != null) {
					int index=0;
					// For the exporting thread itself, frames before the first com.galtanor frame
					// are dropped. If none match, index stays 0 and every frame is printed.
					if(t == Thread.currentThread()) {
						for(int j=0; j<elements.length; j++) {
							if(elements[j].getClassName() != null && elements[j].getClassName().startsWith("com.galtanor")) {
								index = j;
								break;
							}
						}
					}
					
					for(int i=index; i<elements.length; i++) {
						StackTraceElement element = elements[i];
						pw.println("\tat " + element);
					}
				}
			}		
			pw.flush();
		} catch(SecurityException e) {
			// The message is encoded with the platform default charset.
			zip.write(("JVM禁止了ThreadDump：" + e).getBytes());
		} catch(RuntimeException e) {
			zip.write(("生成ThreadDump出错：" + e).getBytes());
		} finally {
			zip.closeEntry();
		}
	}

	/**
	 * Splits a nanosecond count into units and leaves out zero days, hours, minutes and seconds.
	 * The milliseconds appear only after the seconds. For example, 3,723,004,000,007 gives 1h, 2m,
	 * 3723 % 60 = 3 s with 4 ms, and a remainder of 7, so the result is "1h 2m 3.4s 7ns". The ns
	 * part is the remainder below one millisecond, from 0 to 999999.
	 */
	private String formatTime(long cpuTime) {
		StringBuilder buff = new StringBuilder();
		long days = cpuTime / 86400000000000L;
		long hours = (cpuTime / 3600000000000L) % 24;
		long mins = (cpuTime / 60000000000L) % 60;
		long secs = (cpuTime / 1000000000L) % 60;
		long ms = (cpuTime / 1000000L) % 1000;
		long ns = (cpuTime % 1000000);
		if (days > 0) {
			buff.append(days).append("d ");
		}
		if (hours > 0) {
			buff.append(hours).append("h ");
		}
		if (mins > 0) {
			buff.append(mins).append("m ");
		}
		if (secs > 0) {
			buff.append(secs);
			if (ms > 0) {
				buff.append('.').append(ms);
			}
			buff.append("s ");
		}
		buff.append(ns).append("ns");
		return buff.toString();
	}

	// 通过查询系统配置中以bof.开头的配置项获取版本信息
	// 注意：系统配置可能为空，也可能是其他的状态。那么在遇到此状况下，程序不能退出。
	private String getDBVersion(Connection conn) {
		PreparedStatement prep = null;
		ResultSet rs = null;
		StringBuilder buff = new StringBuilder();
		try {
			// Reads every configuration row and keeps only keys starting with "bof.". Each kept
			// row becomes key, tab, value, newline.
			prep = conn.prepareStatement("select c_key, c_value from t_systemconfig");
			rs = prep.executeQuery();
			while (rs.next()) {
				String key = rs.getString(1);
				String value = rs.getString(2);
				if (key.startsWith("bof.")) {
					buff.append(key).append('\t').append(value).append('\n');
				}
			}
			return buff.toString();
		} catch (SQLException e) {
			// On a query error null is returned. The caller then appends the text null after the
			// DBVersion heading.
			return null;
		} finally {
			// Closes the result set before the statement and ignores close errors. The connection
			// stays open for the caller to close.
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {}
			try {
				if (prep != null) {
					prep.close();
				}
			} catch (SQLException e) {}
		}
	}
    
    /**
     * 导出系统配置，主要是bof-config.xml文件，即License文件
     */
    private void exportSystemConfig(ZipOutputStream zip) throws IOException {
    	//	导出系统配置的内容
    	ZipEntry entry = new ZipEntry("bof-config.xml");
    	// The entry is opened before the file is checked. If the file is missing or unreadable,
    	// the entry stays empty and the next putNextEntry closes it.
    	zip.putNextEntry(entry);
    	// 从bioffice.properties中取得配置文件存放的绝对地址
    	PropertiesUtil prop = new PropertiesUtil("bioffice.properties");
    	ServletContext context = CatalogTreeModule.getInstance().getFramework().getServletContext();
    	String key = CommonUtil.getInstance().getConfigKeyName(context, "configFileDir");
    	// The directory comes from bioffice.properties, under a key name resolved through the
    	// servlet context.
    	String licenseFile = prop.getValue(key) + "/"  + "bof-config.xml";
    	File file = new File(licenseFile);
    	if (file.exists() && file.canRead()) {
    		try (InputStream is = new FileInputStream(file)) {
    			byte[] buff = new byte[4096];
    			int count = is.read(buff);
    			// read returns -1 at end of file, which ends the copy.
    			while (count > 0) {
    				zip.write(buff, 0, count);
    				count = is.read(buff);
    			}
    		}
    		zip.closeEntry();
    	}
	}

	/**
     * 获得系统的基本属性信息，导出日志文件中
     */
    private void exportSystemProperties(ZipOutputStream zip) throws IOException {
    	ZipEntry entry = new ZipEntry("BOF.SystemProperties.log");
    	
    	zip.putNextEntry(entry);
    	// Properties.store writes its header lines and escaped key=value pairs into the entry
    	// without closing the zip.
    	System.getProperties().store(zip, "");
    	Runtime runtime = Runtime.getRuntime();
    	StringBuilder report = new StringBuilder();
    	// Groups thousands, so 1073741824 bytes prints as 1,073,741,824.
    	DecimalFormat format = new DecimalFormat("#,##0");
    	report.append("--------------------------\r\n");
    	report.append("Processors: ").append(runtime.availableProcessors())
    		.append("\r\n");
    	report.append("MaxMemory:  ").append(format.format(runtime.maxMemory()))
			.append("\r\n");
    	report.append("FreeMemory: ").append(format.format(runtime.freeMemory()))
			.append("\r\n");
    	report.append("TotalMemory:").append(format.format(runtime.totalMemory()))
			.append("\r\n");
    	report.append("--------------------------\r\n");
    	try {
        	// Any exception in this block only drops the DBVersion section, and the rest of the
        	// report is still written.
        	Connection conn = ConnectionPool.getInstance().getConnection(null);
        	String version = getDBVersion(conn);
        	conn.close();
        	report.append("DBVersion:\r\n")
        		.append(version)
        		.append("\r\n");
    	} catch (Exception e) {
    		// 忽略读取版本信息的错误
    	}
    	
        // 读取版本信息
    	InputStream stream = CatalogTreeModule.getInstance().getFramework()
    	    .getFrameworkConfiguraion().getConfigFile("../vision/version.txt");
    	if (stream != null) {
    		// A single read of at most 100 bytes, so a longer version text is cut off. On an empty
    		// stream len is -1, and Math.max turns that into an empty string.
    		byte[] data = new byte[100];
    		int len = stream.read(data);
    		stream.close();
    		report.append("War version: ")
    			.append(new String(data, 0, Math.max(len, 0)))
    			.append("\r\n");
    	} else {
    		report.append("War version: unknown\r\n");
    	}
    	// The second version is read from the classpath under the same 100-byte rule. These lines
    	// end with \n, unlike the \r\n lines above.
    	stream = this.getClass().getClassLoader().getResourceAsStream("designerversion.txt");
    	if (stream != null) {
    		byte[] data = new byte[100];
    		int len = stream.read(data);
    		stream.close();
    		report.append("Designer version: ")
    			.append(new String(data, 0, Math.max(len, 0)))
    			.append('\n');
    	} else {
    		report.append("Designer version: unknown\n");
    	}

    	// The report is encoded with the platform default charset.
    	zip.write(report.toString().getBytes());
    	zip.closeEntry();
    }

	/**
	 * 将指定的文件对象写出到zip流中
	 * @param zip
	 * @param file
	 * @throws IOException
	 */
	private void writeFully(ZipOutputStream zip, File file)
			throws IOException {
		// A missing file adds no entry at all.
		if (!file.exists()) {
			return;
		}
		// The entry name is the bare file name, and it keeps the file's modification time.
		ZipEntry entry = new ZipEntry(file.getName());
		entry.setTime(file.lastModified());
		zip.putNextEntry(entry);
		try (FileInputStream is = new FileInputStream(file)) {
			byte[] buff = new byte[4096];
			int count = is.read(buff);
			while (count > 0) {
				zip.write(buff, 0, count);
				count = is.read(buff);
			}
		}
		zip.closeEntry();
	}

}
