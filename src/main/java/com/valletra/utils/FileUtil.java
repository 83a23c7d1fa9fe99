package com.valletra.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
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
	 * @return 删除成功时为true
	 */
	public static boolean delTree(File file) {
		return FileUtils.deleteQuietly(file);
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
		try {
			return FileUtils.readFileToString(file, ENCODING);
		} catch (IOException e) {
			logger.error("read file error: " + path, e);
			return null;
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
		try {
			FileUtils.writeStringToFile(new File(path), text, ENCODING);
			return true;
		} catch (IOException e) {
			logger.error("write file error: " + path, e);
			return false;
		}
	}
}
