/*
 * Splits the setText input with a regex and emits each piece as a token, tracking character
 * offsets. initBlock fills buffer and index walks it. incrementToken only delegates to nextToken
 * so subclasses can change how a token is picked. reset rewinds index and pos, while setText alone
 * does not.
 */
package com.valletra.lucene.analysis;

import com.valletra.utils.StringUtil;

import java.io.IOException;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

public class SplitTokenizer extends Tokenizer implements IPathTokenizer {

	/**
	 * This is a regex character class, so either a comma or a slash splits the text.
	 */
	public static final String DEFAULT_SPLIT = "[,/]";

	protected String splitChar;
	protected String[] buffer = null;
	/**
	 * index is the next piece in buffer; pos is that piece's character offset in the input.
	 */
	protected int pos = 0, index = 0, tokenStart = 0, tokenEnd = 0;

	protected final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
	protected final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
	protected final TypeAttribute typeAtt = addAttribute(TypeAttribute.class);

	protected void initBlock(String input) {
		if (!StringUtil.isNullOrEmpty(input))
			buffer = input.split(splitChar);
		else
			buffer = null;
	}

	public SplitTokenizer() {
		this(null);
	}

	public SplitTokenizer(String splitChar) {
		if (!StringUtil.isNullOrEmpty(splitChar))
			this.splitChar = splitChar;
		else
			this.splitChar = DEFAULT_SPLIT;
	}

	@Override
	public void setText(String input) {
		initBlock(input);
	}

	@Override
	public final boolean incrementToken() throws IOException {
		return nextToken();
	}

	/** 取下一个词，子类可改写（Lucene要求incrementToken为final） */
	protected boolean nextToken() throws IOException {
		clearAttributes();
		// A null buffer, from null or empty input, gives no tokens.
		if (buffer == null || index >= buffer.length) {
			return false;
		}

		String splitWord = buffer[index];
		tokenStart = pos;
		tokenEnd = pos + splitWord.length();
		// Offsets assume each separator is one character: for ab/c, ab spans 0 to 2 and c spans 3
		// to 4.
		pos += buffer[index].length() + 1;
		index++;

		termAtt.setEmpty().append(splitWord);
		offsetAtt.setOffset(correctOffset(tokenStart), correctOffset(tokenEnd));
		typeAtt.setType("split word");
		return true;
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		tokenEnd = 0;
		tokenStart = 0;
		index = 0;
		pos = 0;
	}
}
