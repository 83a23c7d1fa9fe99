package com.valletra.utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil
{
	private static final Pattern INTERVAL_PATTERN = Pattern.compile("(\\d*?):(\\d*?):(\\d*)");
	
	public static Boolean isNullOrEmpty(String text)
	{
		return text == null || text.length() == 0;
	}
	
	public static String join(List<String> list, String split)
	{
		if(list == null) return null;
		return join(list.toArray(new String[0]), split);
	}
	
	public static String join(String[] array, String split)
	{
		if(array == null) return null;
		StringBuffer buffer = new StringBuffer();
		for(int i = 0; i < array.length; i++)
		{
			if(i == array.length - 1)
				buffer.append(array[i]);
			else
				buffer.append(array[i]).append(split);
		}
		return buffer.toString();
	}
	
	/*
	 * 如果含有control characters, 需要protect. 
	 * 因为MS java library不接受control的character, 插入到xml document会导致exception.
	 * control characters一般都是number小于32. 但 
	 * white spaces:
	 *  number 9 = TAB, 
	 *  number 10 = new line, 
	 *  number 13 = carriage return
	 */
	public static String protectSpecialCharacters(
		String originalUnprotectedString,
		boolean checkUnicodeButNotAsciiChar,
		boolean checkSpecialMeaningInXmlChar )
	{
		if (originalUnprotectedString == null)
		{
			return null;
		} // if
		boolean anyCharactersProtected = false;
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < originalUnprotectedString.length(); i++)
		{
			char ch = originalUnprotectedString.charAt(i);
			//在ascii码中, 前32是control字符, 其中9, 10, 13是white space字符
			boolean controlCharacter = ch < 32 && ch != 9 && ch != 10 && ch != 13;
			boolean unicodeButNotAscii = checkUnicodeButNotAsciiChar && (ch > 126);
			boolean characterWithSpecialMeaningInXML = checkSpecialMeaningInXmlChar && ((ch == '<') || (ch == '&') || (ch == '>'));
			if (characterWithSpecialMeaningInXML || unicodeButNotAscii)
			{
				stringBuffer.append("&#" + ((int) ch) + ";");
				anyCharactersProtected = true;
			}
			else
			{
				//control字符直接丢弃
				if (controlCharacter )
				{
					anyCharactersProtected = true;
				}
				else
				{
					stringBuffer.append(ch);
				}
			} // if .. else
		} // for
		if (!anyCharactersProtected)
		{
			return originalUnprotectedString;
		}
		else
		{
			return stringBuffer.toString();
		}
		// if .. else
	} // protectSpecialCharacters(String)

	
	/*
	 * 对lucene关键词转义
	 */
	public static String escapeLuceneKeywords(String s) 
	  { 
	    if("".equals(s) || "\"\"".equals(s)) return "";
	    if("*".equals(s) || "\"*\"".equals(s)) return "";
	    char[] array = s.toCharArray();
	    if (array[0] == '“' && array[array.length - 1] == '”')
	    {
	    	array[0] = '"';
	    	array[array.length - 1] = '"';
	    }
	    StringBuilder sb = new StringBuilder();
	    char pc = ' ';
	    for ( int i = 0; i < array.length; i++ ) 
	    {
	    	//当前字符
	        char c = array[i];
	        //上一个字符
	        if(i > 0)  pc = array[i-1];
	        if (    c == '\\' 
	        		|| c == '!' 
	        		|| c == '(' 
	        		|| c == ')' 
	        		|| c == ':' 
	        		|| c == '^' 
	        		|| c == '[' 
	        		|| c == ']' 
	        		|| c == '{' 
	        		|| c == '}' 
	        		|| c == '~' 
	        		|| c == '?' 
	        		|| c == '|' 
	        		|| c == '&'
	        		|| c == '>'
	        		|| (c == '-' && pc != ' ' && pc != '\"'))
	        { sb.append( '\\' );
	        } // if 
	        sb.append( c );
	        } // for 
	    return sb.toString(); 
	}
	/**
	 * 裁切字符串，保留指定长度，例如，裁切200个中文居后
	 * @param s
	 * @param reserveLen 指定保留的字符数量
	 * @return 变短后的字符串/原始字符串
	 */
	public static String cutString(String s, int reserveLen)
	{ 
	    String newS = "";
	    int cnt = 0;
	    s = s.trim();
	    for(int i=0; i<s.length(); i++)
 		{	String curChar = subStringEx(s, i, i+1);
	    	if("".equals(curChar)) // 超出范围
	    		break;
			boolean curIsHalf = isHalfChar(curChar);
			
			if(cnt < reserveLen)
			{
			    String nextChar = subStringEx(s, i+1, i+2);
			    boolean nextIsHalf = isHalfChar(nextChar);
				if(curIsHalf && nextIsHalf)
				{
					newS += subStringEx(s, i, i+2);
					i++;
				}
				else
					newS += subStringEx(s, i, i+1);
				cnt++;
				if(cnt==reserveLen && isMatch(nextChar,"[\\s.。,，!！]$"))
				{
					newS = newS.trim();
					break;
				}
			}
			else // 进一步消除尾部字符
			{
				if(isLetter(curChar))
					newS += curChar;
				else
					break;
			}
 		}
	    // 摘要做裁切处理
	    if(newS.length() < s.length())
	    {
			if(isMatch(newS,"[.。,，!！]$"))
				newS = newS.substring(0, newS.length()-1);
			newS = newS+"...";
	    }
		return newS;
	}
	public static boolean isHalfChar(String s)
	{
		return isMatch(s,"[\\u0000-\\u00FF]");
	}
	public static boolean isLetter(String s)
	{
		return isMatch(s,"(?i)[a-z]");
	}
	public static boolean isMatch(String s, String sPattern)
	{
		Pattern p = Pattern.compile(sPattern);
	    Matcher matcher = p.matcher(s);
	    if(matcher.find())
	    	return true;
	    return false;
	}
	/**
	 * 字符串位置截取，自动处理错误边界
	 * @param s
	 * @param beginIdx
	 * @param endIdx
	 * @return String
	 */
	public static String subStringEx(String s, int beginIdx , int endIdx)
	{
		if(endIdx>s.length() || beginIdx>=endIdx || beginIdx<0)
			return "";
		return s.substring(beginIdx, endIdx);
	}
}
