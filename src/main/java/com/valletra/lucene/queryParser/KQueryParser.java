/*
 * Query parser on top of Lucene's QueryParser that keeps its own default field, which setField can
 * change between calls. It rethrows every parse failure as this package's ParseException. parse
 * resets the token stream for each input, so one instance can parse many strings in turn, though
 * not at the same time.
 */
package com.valletra.lucene.queryParser;

import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryParser.FastCharStream;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.queryParser.TokenMgrError;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Version;

/**
 * 查询语句解析器
 * 
 * 在lucene的QueryParser之上，可以用setField修改默认检索的字段，解析失败时抛出本包的ParseException
 */
public class KQueryParser extends QueryParser {

	// 默认检索的字段（未指定字段的词使用此字段）
	protected String field;

	/**
	 * The field is stored here as well as in the superclass, because parse reads only this copy.
	 */
	public KQueryParser(Version matchVersion, String field, Analyzer analyzer) {
		super(matchVersion, field, analyzer);
		this.field = field;
	}

	/**
	 * 修改默认检索的字段
	 * 
	 * @param field 字段名
	 */
	public void setField(String field) {
		// This changes the field used by later parse calls; the superclass's field is left
		// unchanged.
		this.field = field;
	}

	@Override
	public String getField() {
		return field;
	}

	/**
	 * 解析查询语句，未指定字段的词检索当前默认字段
	 * 
	 * @param query 查询语句
	 * @return Query
	 * @throws ParseException 语句解析失败
	 */
	@Override
	public Query parse(String query) throws ParseException {
		// ReInit points the generated parser at the new input and clears its state from the
		// previous call.
		ReInit(new FastCharStream(new StringReader(query)));
		try {
			Query res = TopLevelQuery(field);
			// A null top-level result becomes an empty BooleanQuery, so callers never get null.
			return res != null ? res : newBooleanQuery(false);
		} catch (org.apache.lucene.queryParser.ParseException e) {
			// All three failure kinds carry the original input in the message and keep the Lucene
			// error as the cause.
			throw new ParseException("Cannot parse '" + query + "': " + e.getMessage(), e);
		} catch (TokenMgrError e) {
			throw new ParseException("Cannot parse '" + query + "': " + e.getMessage(), e);
		} catch (BooleanQuery.TooManyClauses e) {
			throw new ParseException("Cannot parse '" + query + "': too many boolean clauses", e);
		}
	}
}
