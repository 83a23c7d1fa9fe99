/*
 * Hands out MMSeg tokenizers that use complex segmentation, keeping one per thread so that each
 * thread reuses its own instance by resetting it onto the new reader.
 */
package com.valletra.lucene.analysis.mmseg;

import com.chenlb.mmseg4j.ComplexSeg;
import com.chenlb.mmseg4j.Dictionary;
import com.chenlb.mmseg4j.analysis.MMSegTokenizer;

import java.io.IOException;
import java.io.Reader;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Tokenizer;

/*
 多线程环境下的分析器创建器
 */
public class TokenizerFactory {

	private static Logger logger = Logger.getLogger(TokenizerFactory.class);

	private ThreadLocal<MMSegTokenizer> tokenizerLocal;

	private static TokenizerFactory tokenizerFactory;

	public static TokenizerFactory getInstance() {
		if (tokenizerFactory == null) {
			tokenizerFactory = new TokenizerFactory();
		}
		return tokenizerFactory;
	}

	private TokenizerFactory() {
		tokenizerLocal = new ThreadLocal<MMSegTokenizer>();
	}

	public Tokenizer create(Reader reader) {
		MMSegTokenizer tokenizer = tokenizerLocal.get();
		// The first call on a thread builds a tokenizer and stores it for that thread.
		if (tokenizer == null) {
			tokenizer = newTokenizer(reader);
		} else {
			try {
				tokenizer.reset(reader);
			} catch (IOException e) {
				// If reset fails, a fresh tokenizer replaces the thread's stored one, so later
				// calls do not reuse the failed instance.
				tokenizer = newTokenizer(reader);
				logger.info("MMSegTokenizer.reset i/o error by:" + e.getMessage());
			}
		}
		return tokenizer;
	}

	private MMSegTokenizer newTokenizer(Reader reader) {
		Dictionary dic = Dictionary.getInstance();
		MMSegTokenizer tokenizer = new MMSegTokenizer(new ComplexSeg(dic), reader);
		tokenizerLocal.set(tokenizer);
		return tokenizer;
	}
}
