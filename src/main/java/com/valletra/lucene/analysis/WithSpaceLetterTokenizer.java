/*
 * Lucene tokenizer whose tokens are runs of letters and Unicode space characters. Any other
 * character, such as a digit or punctuation, ends a token.
 */
package com.valletra.lucene.analysis;

import java.io.Reader;

import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.util.Version;

/**
 * 字母与空格分词器
 * 
 * 与LetterTokenizer相似，但空格也作为词的一部分，连续的字母和空格组成一个词（如"New York"），其他字符为分隔
 */
public class WithSpaceLetterTokenizer extends CharTokenizer {

	public WithSpaceLetterTokenizer(Version matchVersion, Reader in) {
		super(matchVersion, in);
	}

	@Override
	protected boolean isTokenChar(int c) {
		// Space characters count as token characters, so "New York, NY" yields "New York" and "
		// NY", where the second token keeps its leading space.
		return Character.isLetter(c) || Character.isSpaceChar(c);
	}
}
