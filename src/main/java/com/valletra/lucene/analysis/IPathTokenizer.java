/*
 * Declares tokenizers that receive their whole input as one string through setText.
 */
package com.valletra.lucene.analysis;

public interface IPathTokenizer {
	void setText(String input);
}
