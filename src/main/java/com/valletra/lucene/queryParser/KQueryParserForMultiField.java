/*
 * Parser for several fields at once. While no default field is set, each call builds a Lucene
 * MultiFieldQueryParser over all fields. Once setField is called, it falls back to the
 * single-field parse of KQueryParser.
 */
package com.valletra.lucene.queryParser;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Version;

/**
 * 多字段查询语句解析器
 * 
 * 未指定字段的词在每一个字段中检索（由lucene的MultiFieldQueryParser解析，各字段的查询以SHOULD组合）；
 * 用setField指定默认字段后，只检索该字段。
 */
public class KQueryParserForMultiField extends KQueryParser {

	private final Version matchVersion;

	// 未指定字段时要检索的所有字段
	protected String[] fields;

	public KQueryParserForMultiField(Version matchVersion, String[] fields, Analyzer analyzer) {
		// A null default field makes getField return null, which selects the multi-field path.
		super(matchVersion, null, analyzer);
		this.matchVersion = matchVersion;
		this.fields = fields;
	}

	@Override
	public Query parse(String query) throws ParseException {
		// After setField, only that field is searched, and the fields array is ignored.
		if (getField() != null) {
			return super.parse(query);
		}
		// A fresh parser is built on each call; only the default operator and the leading-wildcard
		// flag are copied over from this one.
		MultiFieldQueryParser parser = new MultiFieldQueryParser(matchVersion, fields, getAnalyzer());
		parser.setDefaultOperator(getDefaultOperator());
		parser.setAllowLeadingWildcard(getAllowLeadingWildcard());
		try {
			return parser.parse(query);
		} catch (org.apache.lucene.queryParser.ParseException e) {
			// Unlike the single-field path, the message is not prefixed with the query text.
			throw new ParseException(e.getMessage(), e);
		}
	}
}
