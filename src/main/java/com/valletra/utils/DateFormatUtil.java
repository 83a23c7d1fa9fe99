package com.valletra.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化工具类
 */
public class DateFormatUtil {

	// 默认的日期格式
	public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 将日期格式化为 yyyy-MM-dd HH:mm:ss
	 * 
	 * @param date 日期
	 * @return 格式化后的字符串，date为null时返回null
	 */
	public static String dateFormat(Date date) {
		if (date == null) {
			return null;
		}
		// SimpleDateFormat 不是线程安全的，每次新建
		return new SimpleDateFormat(DEFAULT_PATTERN).format(date);
	}
}
