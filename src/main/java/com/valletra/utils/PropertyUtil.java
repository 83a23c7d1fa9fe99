/*
 * Loads one properties file from the classpath once, when the shared instance is created, and
 * serves trimmed string and long values from it. A missing or unreadable file is only logged,
 * which leaves the settings empty, so every lookup returns null or 0.
 */
package com.valletra.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 系统设置读取类（单例），设置保存在类路径下的 ksearch.properties 中
 */
public class PropertyUtil {

	private static Logger logger = Logger.getLogger(PropertyUtil.class);

	// 设置文件名
	public static final String PROPERTIES_FILE = "ksearch.properties";

	// 单例
	public static final PropertyUtil Instance = new PropertyUtil();

	private Properties properties = new Properties();

	private PropertyUtil() {
		InputStream in = PropertyUtil.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE);
		if (in == null) {
			logger.warn(PROPERTIES_FILE + " not found in classpath.");
			return;
		}
		try {
			// Reads through a UTF-8 reader, so non-ASCII values need no escapes in the file.
			properties.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			logger.error("read " + PROPERTIES_FILE + " error.", e);
		} finally {
			try {
				in.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * 取得设置值
	 * 
	 * @param key 设置名
	 * @return 设置值（去掉前后空白），没有该设置时返回null
	 */
	public String getString(String key) {
		String value = properties.getProperty(key);
		return value == null ? null : value.trim();
	}

	/**
	 * 取得整数设置值
	 * 
	 * @param key 设置名
	 * @return 设置值，没有该设置或不是整数时返回0
	 */
	public long getLong(String key) {
		String value = getString(key);
		// Missing, blank and non-numeric values all give 0, so callers cannot tell them from a
		// real 0.
		if (StringUtil.isNullOrEmpty(value)) {
			return 0;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			logger.warn("property " + key + " is not a number: " + value);
			return 0;
		}
	}
}
