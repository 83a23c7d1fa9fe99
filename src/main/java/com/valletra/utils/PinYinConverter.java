package com.valletra.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音工具类
 *
 */
public class PinYinConverter
{
	private HanyuPinyinOutputFormat outputFormat = new HanyuPinyinOutputFormat();
	
	/**
	 * 拼音实体类
	 */
	public class PinYinResult
	{
		private String full;
		private String head;
		public PinYinResult(){}
		public PinYinResult(String phonetic, String abbr)
		{
			this.full = phonetic;
			this.head = abbr;
		}
		public String getFull() {
			return full;
		}
		public void setFull(String full) {
			this.full = full;
		}
		public String getHead() {
			return head;
		}
		public void setHead(String head) {
			this.head = head;
		}
	}

	/**
	 * 构造器
	 */
	public PinYinConverter()
	{
		this.outputFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE); //输出小写
		this.outputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);//无声调
		this.outputFormat.setVCharType(HanyuPinyinVCharType.WITH_V);//如:女绿
	}
	
	/**
	 * 获取拼音实例
	 * @param hanzi 汉字（英文还是英文）
	 * @return PinYinResult
	 */
	public PinYinResult getPinYin(String hanzi)
	{
		PinYinResult result = new PinYinResult();
		// Null or empty input returns a result whose full and head are null, not empty strings.
		if(hanzi == null || hanzi.length() == 0) return result;
		
		char[] charArray = hanzi.toCharArray();
		StringBuilder fullPinYin = new StringBuilder();
		StringBuilder headPinYin = new StringBuilder();
		
		try
		{
			// Works per UTF-16 char. Only U+4E00 to U+9FA5 are converted, and anything else,
			// including each half of a surrogate pair, is copied unchanged to both outputs.
			for (int i = 0; i < charArray.length; i++) 
			{
				//判断是否为汉字
				if (Character.toString(charArray[i]).matches("[\\u4E00-\\u9FA5]+"))
				{
					//转换单个汉字
					String tempPinYinStr[] = PinyinHelper.toHanyuPinyinStringArray(charArray[i], this.outputFormat);
					//拼音库中没有读音的汉字原样保留
					if (tempPinYinStr == null || tempPinYinStr.length == 0) tempPinYinStr = new String[] { Character.toString(charArray[i]) };
					//全首字母：示例--完整：zhong 简写：z
					fullPinYin.append(tempPinYinStr[0]); 
					// Only the first reading is used. Head keeps its first letter, so 中 gives
					// "zhong" and "z", and WITH_V writes ü as v.
					headPinYin.append(tempPinYinStr[0].charAt(0));
					continue;
				}
				fullPinYin.append(charArray[i]);//如果不是汉字直接返回
				headPinYin.append(charArray[i]);//如果不是汉字直接返回
			}
		}
		catch (BadHanyuPinyinOutputFormatCombination e)
		{
			// The exception ends the loop, but the text built so far is still returned.
			e.printStackTrace();
		}
		result.setFull(fullPinYin.toString());
		result.setHead(headPinYin.toString());
		return result;
	}

}
