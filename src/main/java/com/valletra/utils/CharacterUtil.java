package com.valletra.utils;

/**
 * 字符工具类
 */
public class CharacterUtil {

	/**
	 * 是否为英文字母（a-z、A-Z）
	 * 
	 * @param c 字符
	 * @return 是英文字母时为true
	 */
	public static boolean isEnglish(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}
}
