/*
 * Analyzer that takes each tokenizer from the TokenizerFactory singleton. When stop words are
 * enabled, it wraps the tokenizer in a Lucene 3.5 StopFilter built from the StopWordsDic word
 * list. The field name does not affect the result.
 */
package com.valletra.lucene.analysis.mmseg;

import java.io.Reader;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.util.Version;

public final class IntegrateAnalyzer extends Analyzer {
	boolean stopWords = false;

	public IntegrateAnalyzer() {
		this(false);
	}

	public IntegrateAnalyzer(boolean stopWords) {
		this.stopWords = stopWords;
		init();
	}

	/**
	 * The constructor calls this so both singletons are created before the first tokenStream call.
	 */
	private void init() {
		// 提前加载停止词典
		StopWordsDic.getInstance();
		// 提前加载分析器
		TokenizerFactory.getInstance();
	}

	@Override
	public TokenStream tokenStream(String fieldName, Reader reader) {
		Tokenizer tk = TokenizerFactory.getInstance().create(reader);
		if (this.stopWords) {
			List<String> stopWords = StopWordsDic.getInstance().getWords();
			// A null or empty stop list returns the bare tokenizer even when filtering is on.
			if (stopWords != null && stopWords.size() > 0)
				return new StopFilter(Version.LUCENE_35, tk, StopFilter.makeStopSet(Version.LUCENE_35, stopWords));
		}
		return tk;
	}
}
