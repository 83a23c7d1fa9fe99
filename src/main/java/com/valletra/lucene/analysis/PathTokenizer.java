/*
 * Tokenizes a path into its growing prefixes, one per separator, so a/b/c yields a, a/b and a/b/c.
 * Text comes from setText. reset rewinds the scan so the same or a new text can be read from the
 * start.
 */
package com.valletra.lucene.analysis;

import com.valletra.utils.StringUtil;

import java.io.IOException;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

/*
 根据路径分词器
 */
public class PathTokenizer extends Tokenizer implements IPathTokenizer {

	public static final String DEFAULT_SPLIT = "/";

	protected String splitChar;
	protected String buffer = null;
	/**
	 * pos is where the next separator search begins; tokenStart stays 0 because every token is a
	 * prefix.
	 */
	protected int pos = 0, tokenStart = 0, tokenEnd = 0;

	protected final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
	protected final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
	protected final TypeAttribute typeAtt = addAttribute(TypeAttribute.class);

	public PathTokenizer() {
		this(null);
	}

	/**
	 * A null or empty separator falls back to /, which indexOf matches literally rather than as a
	 * regex.
	 */
	public PathTokenizer(String splitChar) {
		if (!StringUtil.isNullOrEmpty(splitChar))
			this.splitChar = splitChar;
		else
			this.splitChar = DEFAULT_SPLIT;
	}

	@Override
	public void setText(String input) {
		// This does not rewind pos, so reset must run before a new text is read.
		buffer = input;
	}

	@Override
	public final boolean incrementToken() throws IOException {
		clearAttributes();
		if (buffer != null && pos < buffer.length()) {
			tokenStart = 0;
			// A leading separator gives an empty first token: /a yields an empty token and then
			// /a.
			int next = buffer.indexOf(splitChar, pos);
			if (next < 0)
				next = buffer.length();

			tokenEnd = next;
			// This skips one character past the separator, so a trailing / ends the stream without
			// an empty token.
			pos = next + 1;

			termAtt.setEmpty().append(buffer.substring(tokenStart, tokenEnd));
			offsetAtt.setOffset(correctOffset(tokenStart), correctOffset(tokenEnd));
			typeAtt.setType("path word");
			return true;
		}
		return false;
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		tokenEnd = 0;
		tokenStart = 0;
		pos = 0;
	}
}
