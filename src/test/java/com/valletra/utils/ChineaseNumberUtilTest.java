/*
 * Checks conversion between Arabic digit strings and Chinese numerals both ways: convertToChinese
 * takes a maximum digit count and returns null for too many digits or a non-digit, and
 * convertToNumber returns null for Arabic digits, a bare unit or a value beyond Integer.
 */
package com.valletra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * 同义词数字变换所依靠的中文数字与阿拉伯数字的转换规则
 */
public class ChineaseNumberUtilTest {

	@Test
	public void convertsBothWays() {
		// Covers zeros inside numbers and the 万 and 亿 units; 20300 gives 二万零三百, with one 零 for the
		// missing thousands.
		String[][] pairs = { { "0", "零" }, { "10", "十" }, { "12", "十二" }, { "105", "一百零五" }, { "110", "一百一十" },
				{ "1010", "一千零一十" }, { "20300", "二万零三百" }, { "100010", "十万零一十" }, { "110000000", "一亿一千万" } };
		for (String[] p : pairs) {
			assertEquals(p[1], ChineaseNumberUtil.convertToChinese(p[0], 9));
			assertEquals(Integer.valueOf(p[0]), ChineaseNumberUtil.convertToNumber(p[1]));
		}
		assertEquals("十二", ChineaseNumberUtil.convertToChinese("012", 3)); // 前导0不计位数
		assertNull(ChineaseNumberUtil.convertToChinese("1234", 3));
		assertNull(ChineaseNumberUtil.convertToChinese("1a", 3));
		assertEquals(Integer.valueOf(2012), ChineaseNumberUtil.convertToNumber("二〇一二"));
		assertEquals(Integer.valueOf(2000), ChineaseNumberUtil.convertToNumber("两千"));
		assertNull(ChineaseNumberUtil.convertToNumber("12")); // 阿拉伯数字不是中文数字
		assertNull(ChineaseNumberUtil.convertToNumber("万"));
		assertNull(ChineaseNumberUtil.convertToNumber("一万亿")); // 超出Integer
	}
}
