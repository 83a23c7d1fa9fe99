/*
 * Reads a UTF-8 word list, one entry per line, and returns how many lines were read.
 */
package com.valletra.lucene.analysis.mmseg;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 词典加载器.
 */
public class WordsLoader {
	private List<String> words;

	public int load(InputStream input) throws IOException {
		// Each load replaces the previous list; getWords returns null before the first load.
		words = new ArrayList<String>();
		BufferedReader br = new BufferedReader(new InputStreamReader(new BufferedInputStream(input), "UTF-8"));
		int cnt = 0;
		String word;
		// readLine strips line endings, and blank lines are kept as empty entries.
		while ((word = br.readLine()) != null) {
			cnt++;
			words.add(word);
		}
		return cnt;
	}

	public List<String> getWords() {
		return words;
	}
}
