/*
 * Converts between Chinese numerals and integers. Parsing reads the text once, keeping a pending
 * digit run, a value below ten thousand, and a total for the 万 and 亿 parts. Formatting splits the
 * number into four-digit sections from high to low. It formats each section with sectionToChinese
 * and inserts 零 where zeros are skipped.
 */
package com.valletra.utils;

/**
 * 中文数字与阿拉伯数字之间的转换
 * 
 * 如：十二 &lt;-&gt; 12，一百零五 &lt;-&gt; 105，两千 -&gt; 2000
 */
public class ChineaseNumberUtil {

	// 中文数字 0-9
	private static final char[] DIGITS = { '零', '一', '二', '三', '四', '五', '六', '七', '八', '九' };

	// 节内的单位：个、十、百、千
	private static final String[] UNITS = { "", "十", "百", "千" };

	// 节的单位：每4位一节
	private static final String[] SECTION_UNITS = { "", "万", "亿", "万亿" };

	/**
	 * 将中文数字转换为整数
	 * 
	 * @param text 中文数字，如 十二、一百零五、两千
	 * @return 对应的整数；text不是中文数字（含有其他字符，如阿拉伯数字）或超出Integer范围时返回null
	 */
	public static Integer convertToNumber(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}

		long total = 0; // 万、亿以上已经确定的部分
		long section = 0; // 当前节（万以下）的值
		long number = 0; // 当前的数字
		boolean prevDigit = false; // 前一个字符是否为数字

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int d = digitOf(c);
			if (d >= 0) {
				// 连续的数字（如 二〇一二、一百零五 中的 零五）
				number = prevDigit ? number * 10 + d : d;
				prevDigit = true;
				continue;
			}
			prevDigit = false;
			if (c == '十' || c == '百' || c == '千') {
				int unit = c == '十' ? 10 : (c == '百' ? 100 : 1000);
				if (number == 0) {
					// Example: 十二 gives section 10 from 十, then number 2, for a total of 12.
					number = 1; // 十二 = 一十二
				}
				section += number * unit;
				number = 0;
			} else if (c == '万') {
				if (total == 0 && section == 0 && number == 0) {
					return null;
				}
				total += (section + number) * 10000L;
				section = 0;
				number = 0;
			} else if (c == '亿') {
				if (total == 0 && section == 0 && number == 0) {
					return null;
				}
				// Unlike 万, 亿 also scales the earlier total, so 一万亿 becomes 10^12 and is rejected
				// below.
				total = (total + section + number) * 100000000L;
				section = 0;
				number = 0;
			} else {
				return null;
			}
			// Checked after each unit character; a pending digit run is checked only at the end.
			if (total > Integer.MAX_VALUE) {
				return null;
			}
		}

		long result = total + section + number;
		if (result > Integer.MAX_VALUE) {
			return null;
		}
		return Integer.valueOf((int) result);
	}

	/**
	 * 将阿拉伯数字转换为中文数字（读法形式），如 12 -&gt; 十二，105 -&gt; 一百零五
	 * 
	 * @param digits 阿拉伯数字字符串
	 * @param maxLength 允许转换的最大位数（不计前导0），超过时不转换
	 * @return 中文数字；digits不是数字或位数超过maxLength时返回null
	 */
	public static String convertToChinese(String digits, int maxLength) {
		if (digits == null || digits.length() == 0) {
			return null;
		}
		for (int i = 0; i < digits.length(); i++) {
			char c = digits.charAt(i);
			if (c < '0' || c > '9') {
				return null;
			}
		}

		// 去掉前导0
		int start = 0;
		// Keeps the last character, so an all-zero string reduces to 0.
		while (start < digits.length() - 1 && digits.charAt(start) == '0') {
			start++;
		}
		String significant = digits.substring(start);
		// Sixteen digits is the most that the four section units cover.
		if (significant.length() > maxLength || significant.length() > SECTION_UNITS.length * 4) {
			return null;
		}

		long value = Long.parseLong(significant);
		if (value == 0) {
			return String.valueOf(DIGITS[0]);
		}

		// 按4位一节，从高到低转换
		StringBuilder sb = new StringBuilder();
		boolean zero = false; // 是否需要补“零”
		for (int s = SECTION_UNITS.length - 1; s >= 0; s--) {
			long base = pow10(s * 4);
			int sectionValue = (int) (value / base % 10000);
			if (sectionValue == 0) {
				if (sb.length() > 0) {
					zero = true;
				}
				continue;
			}
			// Inserts 零 after a skipped zero section or before a section under 1000, e.g. 10005
			// gives 一万零五.
			if (sb.length() > 0 && (zero || sectionValue < 1000)) {
				sb.append(DIGITS[0]);
			}
			sb.append(sectionToChinese(sectionValue)).append(SECTION_UNITS[s]);
			zero = false;
		}

		// 一十二 读作 十二
		if (sb.length() > 1 && sb.charAt(0) == '一' && sb.charAt(1) == '十') {
			// Example: 12 first gives 一十二 and becomes 十二; 100000 gives 一十万 and becomes 十万.
			sb.deleteCharAt(0);
		}
		return sb.toString();
	}

	// 转换一节（0-9999）
	private static String sectionToChinese(int value) {
		StringBuilder sb = new StringBuilder();
		boolean started = false;
		boolean zero = false;
		// Zeros after the first nonzero digit set a flag that writes one 零 before the next nonzero
		// digit, so 1005 gives 一千零五 and 1000 gives 一千.
		for (int pos = 3; pos >= 0; pos--) {
			int d = (int) (value / pow10(pos) % 10);
			if (d == 0) {
				if (started) {
					zero = true;
				}
			} else {
				if (zero) {
					sb.append(DIGITS[0]);
					zero = false;
				}
				sb.append(DIGITS[d]).append(UNITS[pos]);
				started = true;
			}
		}
		return sb.toString();
	}

	// 中文数字字符对应的值，不是数字时返回-1
	private static int digitOf(char c) {
		switch (c) {
			case '零':
			case '〇':
				return 0;
			case '一':
				return 1;
			case '二':
			case '两':
				return 2;
			case '三':
				return 3;
			case '四':
				return 4;
			case '五':
				return 5;
			case '六':
				return 6;
			case '七':
				return 7;
			case '八':
				return 8;
			case '九':
				return 9;
			default:
				return -1;
		}
	}

	private static long pow10(int n) {
		long r = 1;
		for (int i = 0; i < n; i++) {
			r *= 10;
		}
		return r;
	}
}
