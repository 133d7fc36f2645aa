/*
 * Writes warnings through java.util.logging and discards info: info switches the shared logger OFF
 * before logging, warring switches it to ALL, and both are synchronized so each level change stays
 * paired with its log call.
 */
package xtqm.code.server.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志工具类：info时关闭输出，warring时打开输出
 */
public class Log {
    static private final Logger log = Logger.getLogger("XTQMJarService");

    public static synchronized void info(String info){
        log.setLevel(Level.OFF);
        log.info(info);
    }
    public static synchronized void warring(String info){
        log.setLevel(Level.ALL);
        log.log(Level.WARNING, info);
    }

}
