/*
 * Supplies a Searcher bound to an Index in which all five overridden hooks contribute nothing: no
 * data master, no parameter normalization, no advanced query, no group info and no search filter
 * are supplied.
 */
package com.valletra.lucene.search;

import com.valletra.lucene.index.Index;
import com.valletra.lucene.queryParser.ParseException;
import com.valletra.lucene.search.grouping.GroupInfo;
import com.valletra.master.IDataMaster;
import com.valletra.query.BaseSearchParameters;
import com.valletra.query.SearchParameters;

import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;

/**
 * 简单搜索器类
 */
public class SimpleSearcher extends Searcher {

	/**
	 * The index is handed straight to Searcher; this class keeps no state of its own.
	 */
	public SimpleSearcher(Index index) {
		super(index);
	}

	@Override
	protected IDataMaster getDataMaster() {
		return null;
	}

	@Override
	protected void normalizeSearchParams(SearchParameters searchParameters) {
	}

	@Override
	protected BooleanQuery generateAdvancedQuery(SearchParameters sp)
			throws ParseException {
		return null;
	}

	@Override
	protected GroupInfo getGroupInfo(BaseSearchParameters sp) {
		return null;
	}

	@Override
	protected Filter getSearchFilter(BaseSearchParameters sp) {
		return null;
	}

}
