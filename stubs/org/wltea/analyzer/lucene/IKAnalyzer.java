/*
 * 替身类（stand-in）：IK Analyzer没有面向Lucene 3.5的发布包，所依赖的
 * com.janeluo:ikanalyzer:2012_u6 中的 org.wltea.analyzer.lucene.IKAnalyzer 是为Lucene 4写的，无法在Lucene 3.5下加载。
 * 本类是Lucene 3.5的Analyzer，把分词交给该jar中与Lucene无关的 org.wltea.analyzer.core.IKSegmenter / Lexeme（含词典）。
 * stubs/ 是构建的源码目录，本类先于jar中的同名类被加载。
 */
package org.wltea.analyzer.lucene;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.ReusableAnalyzerBase;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.wltea.analyzer.core.IKSegmenter;
import org.wltea.analyzer.core.Lexeme;

/**
 * IK中文分词器（Lucene 3.5）
 */
public final class IKAnalyzer extends ReusableAnalyzerBase {

	// 是否使用智能分词（最大词长切分），否则为细粒度切分
	private final boolean useSmart;

	public IKAnalyzer() {
		this(false);
	}

	/**
	 * The mode is fixed at construction in this stub and has no accessor, unlike IK Analyzer's own
	 * class, which also lets useSmart be read and changed after the analyzer is built.
	 */
	public IKAnalyzer(boolean useSmart) {
		this.useSmart = useSmart;
	}

	@Override
	protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
		return new TokenStreamComponents(new IKTokenizer(reader, useSmart));
	}

	/**
	 * 以IKSegmenter切分的词为token，输出词文本、位置偏移和词类型
	 */
	static final class IKTokenizer extends Tokenizer {

		private final IKSegmenter segmenter;

		private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
		private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
		private final TypeAttribute typeAtt = addAttribute(TypeAttribute.class);

		// 最后一个词的结束位置
		private int endPosition;

		IKTokenizer(Reader in, boolean useSmart) {
			super(in);
			segmenter = new IKSegmenter(in, useSmart);
		}

		@Override
		public boolean incrementToken() throws IOException {
			clearAttributes();
			Lexeme lexeme = segmenter.next();
			if (lexeme == null) {
				return false;
			}
			termAtt.setEmpty().append(lexeme.getLexemeText());
			offsetAtt.setOffset(correctOffset(lexeme.getBeginPosition()), correctOffset(lexeme.getEndPosition()));
			typeAtt.setType(lexeme.getLexemeTypeString());
			endPosition = lexeme.getEndPosition();
			return true;
		}

		@Override
		public void reset(Reader input) throws IOException {
			super.reset(input);
			segmenter.reset(input);
			endPosition = 0;
		}

		@Override
		public void end() {
			int finalOffset = correctOffset(endPosition);
			offsetAtt.setOffset(finalOffset, finalOffset);
		}
	}
}
