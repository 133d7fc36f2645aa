/*
 * Writes timestamped log lines to a per-day-of-month file, filtered by a numeric level. The
 * default constructor finds the directory holding the SocketPool code source, reads the level from
 * isc.log there and opens isc<day>.log; the other constructor derives names from a given path and
 * leaves the level at 0. Both open a writer only when the base file already exists; error, warn,
 * info, debug and pool add a caller tag and go through printf(String, String).
 */
package isc.log;

import isc.pool.SocketPool;
import isc.property.IscProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日志记录类, 按日志级别把内容写入日志文件.
 */
public class IscLog {
	private String logFileName = "isc.log";

	private File logFile;
	private File tmpFile;

	/**
	 * Auto-flushing writer to the day file; null when the base file was missing or opening failed,
	 * and every file-writing branch checks for that.
	 */
	private PrintWriter logPW;
	
	/**
	 * 1 error, 2 warn, 3 info, 4 debug, each enabling itself and all lower ones; 9 sends
	 * printf(int, String) output to the console instead.
	 */
	private int logLevel = 0;

	// 默认实例
	public static IscLog iscLog = new IscLog();

	/*
	 * 构造函数, 读取jar包所在目录中的isc.log, 从中取得日志级别.
	 * 日志写入同目录下的isc<日>.log,
	 * 该文件上次修改的月份与当前月份不同时覆盖,
	 * 否则使用追加模式
	 */
	public IscLog() {
		String strDirStr = "";
		// IO failures are swallowed here, leaving logPW null and file logging silently off.
		try {
			try {
				strDirStr = URLDecoder.decode(SocketPool.class.getProtectionDomain().getCodeSource().getLocation().getFile(),
						"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			File strDir = new File(strDirStr);

			// A jar location is a file, so its parent directory is used; a class directory is used
			// as is.
			if (strDir.exists() && strDir.isFile()) {
				strDir = strDir.getParentFile();

				logFile = new File(strDir, logFileName);
			} else {
				logFile = new File(strDir, logFileName);
			}

			if (logFile.exists()) { // 文件存在就取得当前日期
				// 取得日志级别
				IscProperties prop = new IscProperties(logFile.getAbsolutePath());
				String strLogLevel = prop.iscGetProperty("logLevel", "pool");
				setlogLevel(strLogLevel);
				
				// 构建日志文件名
				Calendar clr = Calendar.getInstance();
				// One file per day of the month, e.g. isc7.log on the 7th, so names recur every
				// month.
				String todayFileName = new File(strDir,"isc" + clr.get(Calendar.DAY_OF_MONTH) + ".log").getAbsolutePath();

				tmpFile = new File(todayFileName);

				// 当前日期和文件上次修改日期的月份
				int todayMonth = clr.get(Calendar.MONTH);

				// A missing day file reports 0 here; either write mode below then creates it.
				clr.setTimeInMillis(tmpFile.lastModified());
				int tmpFileMonth = clr.get(Calendar.MONTH);

				clr.clear();

				// 打印流指定日志文件
				if (tmpFileMonth != todayMonth) { // 比较月
					// E.g. isc5.log last written on 5 February and reopened on 5 March is
					// truncated, so each file holds only the current month's day.
					logPW = new PrintWriter(new FileWriter(todayFileName, false), // 文件上次修改日期比较日志文件也是使用的月份日,所以覆盖之前的记录
							true);
				} else {
					logPW = new PrintWriter(new FileWriter(todayFileName, true), true);
				}
			}

		} catch (IOException e) {

		}
	}
	
	
	/**
	 * Uses the given path as the base file; the level is not read and stays 0 unless setlogLevel
	 * is called.
	 */
	public IscLog(String logFileName){
		// Splits at the first dot: "logs/app.log" gives base "logs/app" and extension ".log", so
		// the 12th writes "logs/app12.log"; a dot in a directory name splits there instead.
		int index = logFileName.indexOf(".");
		
		/* 先判断有没有后缀名, 有分割文件名文件后缀 */
		String fileExt = ".log";
		if (index != -1) {
			fileExt = logFileName.substring(index);
			logFileName = logFileName.substring(0, index);
		}

		try {
			logFile = new File(logFileName + fileExt);

			/* 判断日志文件是否存在 */
			if (logFile.exists()) { // 文件存在就取得当前日期
				/* 构建日志文件名 */
				Calendar clr = Calendar.getInstance();
				String todayFileName = logFileName + clr.get(Calendar.DAY_OF_MONTH) + fileExt;

				tmpFile = new File(todayFileName);

				/* 当前日期和文件上次修改日期的月份 */
				int todayMonth = clr.get(Calendar.MONTH);

				clr.setTimeInMillis(tmpFile.lastModified());
				int tmpFileMonth = clr.get(Calendar.MONTH);

				clr.clear();

				/* 打印流指定日志文件 */
				if (tmpFileMonth != todayMonth) { // 比较月
					logPW = new PrintWriter(new FileWriter(todayFileName, false), // 文件上次修改日期比较日志文件也是使用的月份日,所以覆盖之前的记录
							true);
				} else { // 使用追加模式
					logPW = new PrintWriter(new FileWriter(todayFileName, true), true);
				}
			}

		} catch (IOException e) {
			// Unlike the default constructor, open failures propagate as an unchecked exception.
			throw new RuntimeException(e.toString());
		}
	}
	
	/**
	 *  取得当前日期
	 */
	private String getDate(String pattern) {  //yyyyMMdd HH:mm:ss
		// A new formatter per call, so no SimpleDateFormat instance is shared between threads.
		SimpleDateFormat df;
	    df = new SimpleDateFormat(pattern);
	    return df.format(new Date());
	}
	
	/**
	 * 输出POOL日志
	 */
	public void pool(String msg){
			// Frame 1 of a new exception and frame 2 of the thread's trace both point at the
			// caller, whose class, method and line form the tag; written at any logLevel.
			printf("[ThreadId:"+Thread.currentThread().getId()+"->ThreadName:"+Thread.currentThread().getName()+"]  POOL  ["+
					new Exception().getStackTrace()[1].getClassName()+"."+new Exception().getStackTrace()[1].getMethodName()+   //调用此方法的类名和方法名
					   "(Line: "+Thread.currentThread().getStackTrace()[2].getLineNumber()+")"+"]  ",msg); //方法名的行数
	}

	/**
	 * 输出ERROR日志
	 */
	public void error(String msg){
		// Cases fall through, so levels 1 to 4 all print errors; 0 and 9 suppress them.
		switch (logLevel) {
		case 1:
		case 2:
		case 3:
		case 4:
			printf("[ThreadId:"+Thread.currentThread().getId()+"->ThreadName:"+Thread.currentThread().getName()+"]  ERROR  ["+
					new Exception().getStackTrace()[1].getClassName()+"."+new Exception().getStackTrace()[1].getMethodName()+   //调用此方法的类名和方法名
					   "(Line: "+Thread.currentThread().getStackTrace()[2].getLineNumber()+")"+"]  ",msg); //方法名的行数
			break;
		default:
			break;
		}
	}
	
	/**
	 * 输出WARN日志
	 */
	public void warn(String msg){
		switch (logLevel) {
		case 2:
		case 3:
		case 4:
			// The tag names only the calling method, without its class.
			printf("[ThreadId:"+Thread.currentThread().getId()+"->ThreadName:"+Thread.currentThread().getName()+"]  WARN  ["+
					new Exception().getStackTrace()[1].getMethodName()+   //调用此方法的方法名
					   "(Line: "+Thread.currentThread().getStackTrace()[2].getLineNumber()+")"+"]  ",msg); //方法名的行数
			break;
		default:
			break;
		}
		
		
	}
	
	/**
	 * 输出INFO日志
	 */
	public void info(String msg){
		switch (logLevel) {
		case 3:
		case 4:
			printf("[ThreadId:"+Thread.currentThread().getId()+"->ThreadName:"+Thread.currentThread().getName()+"]  INFO  ["+
					new Exception().getStackTrace()[1].getMethodName()+   //调用此方法的方法名
					   "(Line: "+Thread.currentThread().getStackTrace()[2].getLineNumber()+")"+"]  ",msg); //方法名的行数
			break;
		default:
			break;
		}
	}
	
	/**
	 * 输出DEBUG日志
	 */
	public void debug(String msg){
		if(logLevel == 4){
			printf("[ThreadId:"+Thread.currentThread().getId()+"->ThreadName:"+Thread.currentThread().getName()+"]  DEBUG  ["+
					new Exception().getStackTrace()[1].getMethodName()+   //调用此方法的方法名
					   "(Line: "+Thread.currentThread().getStackTrace()[2].getLineNumber()+")"+"]  ",msg); //方法名的行数
		}
	}
	
	
	public void printf(int debugLevel, String msg) {
		// Level 9 prints to stdout whatever debugLevel is; otherwise the file gets the line only
		// when debugLevel is at most logLevel, e.g. 2 at level 3.
		if(logLevel == 9){ //开启控制台高优先级日志, 优先于写入文件的日志
			System.out.println(getDate("yyyyMMdd HH:mm:ss") + ": " + msg);
		}else if (logPW != null && debugLevel <= logLevel) {
			logPW.println(getDate("yyyyMMdd HH:mm:ss") + ": " + msg);
		}
	}
	
	/**
	 * Unfiltered by level, and the only overload with a dashed date format.
	 */
	public void printf(String msg) {
		if (logPW != null) {
			logPW.println(getDate("yyyy-MM-dd HH:mm:ss") + ": " + msg);
		}
	}

	public void printf(String strLevel, String msg) {
		if (logPW != null) {
			logPW.println(getDate("yyyyMMdd HH:mm:ss") + ": " + strLevel + " - " + msg);
		}
	}

	/**
	 * 设置输出日志级别
	 * @param level
	 */
	public void setlogLevel(int level) {
		this.logLevel = level;
	}
	
	/**
	 * 设置字符串表示的级别
	 * @param strLogLevel
	 */
	public void setlogLevel(String strLogLevel) {
		// Unrecognised strings, including other letter cases, leave the level unchanged; no string
		// maps to 9.
		if(strLogLevel.equals("error")){
			this.logLevel = 1;
		}else if(strLogLevel.equals("warn")){
			this.logLevel = 2;
		}
		
		if(strLogLevel.equals("info")){
			this.logLevel = 3;
		}else if(strLogLevel.equals("debug")){
			this.logLevel = 4;
		}
	}
	
	public void printf(int msg) {
		if (logPW != null) {
			logPW.println(getDate("yyyyMMdd HH:mm:ss") + ": " + msg);
		}
	}

	public void printf(Throwable e, String msg) {
		if (logPW != null) {
			logPW.println(getDate("yyyyMMdd HH:mm:ss") + ": " + msg);
			e.printStackTrace(logPW);
		}
	}

	/**
	 * Writes each level's message 100000 times through the default constructor's settings.
	 */
	public static void main(String[] arg) {
		IscLog log = new IscLog();
		for (int i = 0; i < 100000; i++) {
			log.error("error");
			log.warn("warn");
			log.info("info");
			log.debug("debug");
		}
	}
}
