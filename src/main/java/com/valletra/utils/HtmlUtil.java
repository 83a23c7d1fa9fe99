package com.valletra.utils;

import org.jsoup.Jsoup;

/**
 * HTML工具类
 */
public class HtmlUtil {

	/**
	 * 使用jsoup将HTML转换为纯文本（去掉标签，解码实体）
	 * 
	 * @param html HTML内容
	 * @return 纯文本，html为null时返回null
	 */
	public static String toTextUseJsoup(String html) {
		if (html == null) {
			return null;
		}
		return Jsoup.parse(html).text();
	}
}
