/*
 * Splits text like SplitTokenizer but emits each word only the first time it appears in a text.
 * Repeats are skipped while offsets keep advancing. The seen-word list is cleared by setText, not
 * by reset.
 */
package com.valletra.lucene.analysis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DistinctSplitTokenizer extends SplitTokenizer {

	private List<String> dictionary = new ArrayList<String>();

	public DistinctSplitTokenizer() {
		super();
	}

	public DistinctSplitTokenizer(String splitChar) {
		super(splitChar);
	}

	@Override
	public void setText(String input) {
		super.initBlock(input);
		dictionary.clear();
	}

	@Override
	protected boolean nextToken() throws IOException {
		clearAttributes();
		if (buffer == null || index >= buffer.length) {
			return false;
		}

		String splitWord = buffer[index];
		// Each skipped repeat still moves pos past the word plus one separator, so later offsets
		// stay right: for a,b,a,c the tokens are a, b and c, with c starting at 6.
		while (dictionary.contains(splitWord)) {
			pos += splitWord.length() + 1;
			index++;
			if (index >= buffer.length) {
				return false;
			} else {
				splitWord = buffer[index];
			}
		}

		dictionary.add(splitWord);
		tokenStart = pos;
		tokenEnd = pos + splitWord.length();
		pos += buffer[index].length() + 1;
		index++;

		termAtt.setEmpty().append(splitWord);
		offsetAtt.setOffset(correctOffset(tokenStart), correctOffset(tokenEnd));
		typeAtt.setType("split word");
		return true;
	}
}
