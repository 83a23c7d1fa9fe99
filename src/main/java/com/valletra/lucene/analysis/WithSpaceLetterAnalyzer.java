/*
 * Lucene analyzer whose token stream is a single WithSpaceLetterTokenizer over the field's reader,
 * with no filters after it, built with the given Lucene match version.
 */
package com.valletra.lucene.analysis;

import java.io.Reader;

import org.apache.lucene.analysis.ReusableAnalyzerBase;
import org.apache.lucene.util.Version;

public class WithSpaceLetterAnalyzer extends ReusableAnalyzerBase {

	private final Version matchVersion;

	public WithSpaceLetterAnalyzer(Version matchVersion) {
		this.matchVersion = matchVersion;
	}

	@Override
	protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
		return new TokenStreamComponents(new WithSpaceLetterTokenizer(matchVersion, reader));
	}
}
