package com.valletra.lucene.queryParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.MultiPhraseQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Version;

/**
 * 多字段查询语句解析器
 * 
 * 未指定字段的词在每一个字段中检索（各字段的查询以SHOULD组合），与lucene的MultiFieldQueryParser相同；
 * 用setField指定默认字段后，只检索该字段。
 */
public class KQueryParserForMultiField extends KQueryParser {

	// 未指定字段时要检索的所有字段
	protected String[] fields;

	public KQueryParserForMultiField(Version matchVersion, String[] fields, Analyzer analyzer) {
		super(matchVersion, null, analyzer);
		this.fields = fields;
	}

	@Override
	protected Query getFieldQuery(String field, String queryText, boolean quoted) throws org.apache.lucene.queryParser.ParseException {
		if (field == null) {
			List<BooleanClause> clauses = new ArrayList<BooleanClause>();
			for (String f : fields) {
				addClause(clauses, super.getFieldQuery(f, queryText, quoted));
			}
			return getMultiFieldQuery(clauses);
		}
		return super.getFieldQuery(field, queryText, quoted);
	}

	@Override
	protected Query getFieldQuery(String field, String queryText, int slop) throws org.apache.lucene.queryParser.ParseException {
		if (field == null) {
			List<BooleanClause> clauses = new ArrayList<BooleanClause>();
			for (String f : fields) {
				Query q = super.getFieldQuery(f, queryText, true);
				applySlop(q, slop);
				addClause(clauses, q);
			}
			return getMultiFieldQuery(clauses);
		}
		return super.getFieldQuery(field, queryText, slop);
	}

	@Override
	protected Query getFuzzyQuery(String field, String termStr, float minSimilarity) throws org.apache.lucene.queryParser.ParseException {
		if (field == null) {
			List<BooleanClause> clauses = new ArrayList<BooleanClause>();
			for (String f : fields) {
				addClause(clauses, super.getFuzzyQuery(f, termStr, minSimilarity));
			}
			return getMultiFieldQuery(clauses);
		}
		return super.getFuzzyQuery(field, termStr, minSimilarity);
	}

	@Override
	protected Query getPrefixQuery(String field, String termStr) throws org.apache.lucene.queryParser.ParseException {
		if (field == null) {
			List<BooleanClause> clauses = new ArrayList<BooleanClause>();
			for (String f : fields) {
				addClause(clauses, super.getPrefixQuery(f, termStr));
			}
			return getMultiFieldQuery(clauses);
		}
		return super.getPrefixQuery(field, termStr);
	}

	@Override
	protected Query getWildcardQuery(String field, String termStr) throws org.apache.lucene.queryParser.ParseException {
		if (field == null) {
			List<BooleanClause> clauses = new ArrayList<BooleanClause>();
			for (String f : fields) {
				addClause(clauses, super.getWildcardQuery(f, termStr));
			}
			return getMultiFieldQuery(clauses);
		}
		return super.getWildcardQuery(field, termStr);
	}

	@Override
	protected Query getRangeQuery(String field, String part1, String part2, boolean inclusive) throws org.apache.lucene.queryParser.ParseException {
		if (field == null) {
			List<BooleanClause> clauses = new ArrayList<BooleanClause>();
			for (String f : fields) {
				addClause(clauses, super.getRangeQuery(f, part1, part2, inclusive));
			}
			return getMultiFieldQuery(clauses);
		}
		return super.getRangeQuery(field, part1, part2, inclusive);
	}

	// 某字段的查询不为空时，以SHOULD加入
	private void addClause(List<BooleanClause> clauses, Query q) {
		if (q != null) {
			clauses.add(newBooleanClause(q, BooleanClause.Occur.SHOULD));
		}
	}

	// 组合各字段的查询，没有任何字段的查询时返回null（如全部是停止词）
	private Query getMultiFieldQuery(List<BooleanClause> clauses) throws org.apache.lucene.queryParser.ParseException {
		if (clauses.size() == 0) {
			return null;
		}
		return getBooleanQuery(clauses, true);
	}

	// 短语查询设置slop
	private void applySlop(Query q, int slop) {
		if (q instanceof PhraseQuery) {
			((PhraseQuery) q).setSlop(slop);
		} else if (q instanceof MultiPhraseQuery) {
			((MultiPhraseQuery) q).setSlop(slop);
		}
	}
}
