package com.valletra.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * 文件工具类
 */
public class FileUtil {

	private static Logger logger = Logger.getLogger(FileUtil.class);

	private static final String ENCODING = "UTF-8";

	/**
	 * 删除文件或目录（包括目录下的所有文件和子目录）
	 * 
	 * @param file 文件或目录
	 * @return 全部删除成功时为true
	 */
	public static boolean delTree(File file) {
		if (file == null || !file.exists()) {
			return true;
		}
		boolean ok = true;
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					ok = delTree(child) && ok;
				}
			}
		}
		if (!file.delete()) {
			logger.warn("can not delete file: " + file.getAbsolutePath());
			ok = false;
		}
		return ok;
	}

	/**
	 * 读取文件的全部内容
	 * 
	 * @param path 文件路径
	 * @return 文件内容，文件不存在或读取失败时返回null
	 */
	public static String readAllLine(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		Reader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(file), ENCODING);
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[4096];
			int len;
			while ((len = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, len);
			}
			return sb.toString();
		} catch (IOException e) {
			logger.error("read file error: " + path, e);
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * 将文本写入文件（覆盖原有内容，目录不存在时创建）
	 * 
	 * @param path 文件路径
	 * @param text 文本内容
	 * @return 写入成功时为true
	 */
	public static boolean write(String path, String text) {
		File file = new File(path);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(file), ENCODING);
			if (text != null) {
				writer.write(text);
			}
			return true;
		} catch (IOException e) {
			logger.error("write file error: " + path, e);
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ignore) {
				}
			}
		}
	}
}
