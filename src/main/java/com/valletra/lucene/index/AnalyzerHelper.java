/*
 * Splits text into terms with a given Lucene analyzer, and has a small demo that prints the terms
 * of a sample string using an IKAnalyzer.
 */
package com.valletra.lucene.index;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.wltea.analyzer.lucene.IKAnalyzer;

public class AnalyzerHelper {
	private final Analyzer analyzer;
	
	public AnalyzerHelper(Analyzer analyzer){
		this.analyzer=analyzer;
	}
	/**
	 * Returns null, not an empty list, for null or empty text. Each term is read from the stream's
	 * CharTermAttribute after incrementToken. On an IOException, the terms collected so far are
	 * returned.
	 */
	public List<String> splitToWords(String text){
		if (text==null||text.length() == 0)
			return null;
		List<String> words=new ArrayList<String>();
			TokenStream tokenStream = analyzer.tokenStream("", new StringReader(text));
			try {
				while (tokenStream.incrementToken()) {
		        	words.add(tokenStream.getAttribute(CharTermAttribute.class).toString());
		        }
				tokenStream.end();
				tokenStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		return words;
	}
	public static void main(String[] args){
		Analyzer analyzer=new IKAnalyzer(false);
		AnalyzerHelper ah=new AnalyzerHelper(analyzer);
		List<String> words=ah.splitToWords("中华人民共和国个人所得税法");
		StringBuffer stringBuffer=new StringBuffer();
		// Each term is followed by " | ", including the last.
		for(String w:words){
			stringBuffer.append(w);
			stringBuffer.append(" | ");
		}
		System.out.println(stringBuffer.toString());
	}
}
