/*
 * Searcher for the book index whose code tables and range lists come from the fixed in-memory
 * MASTER. Parameter normalization does nothing, and the advanced query and filter are null.
 * Grouping uses whatever the caller stored in groupInfo before searching.
 */
package com.valletra.example.lucene.search;

import com.valletra.lucene.index.Index;
import com.valletra.lucene.search.Searcher;
import com.valletra.lucene.search.grouping.GroupInfo;
import com.valletra.master.IDataMaster;
import com.valletra.model.CodeItem;
import com.valletra.query.BaseSearchParameters;
import com.valletra.query.SearchParameters;

import java.util.HashMap;

import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;

/**
 * book 集合的检索器：分面的区间与代码表来自 MASTER，分组信息由调用方设定
 */
public class BookSearcher extends Searcher {
	/**
	 * Read by getGroupInfo on every search; it stays null until a caller sets it.
	 */
	public GroupInfo groupInfo;

	/**
	 * Shared by every BookSearcher. Its data is constant, so reInitDataRange and reload have
	 * nothing to do.
	 */
	public static final IDataMaster MASTER = new IDataMaster() {
		public void reInitDataRange() {
		}

		public HashMap<String, CodeItem> getMap(String code) {
			// A new map is built on every call, so a caller changing it cannot affect later calls.
			// An unknown code gets an empty map.
			HashMap<String, CodeItem> map = new HashMap<String, CodeItem>();
			if ("category".equals(code)) {
				map.put("novel", new CodeItem("novel", "小说", 2));
				map.put("tech", new CodeItem("tech", "技术", 1));
				map.put("history", new CodeItem("history", "历史", 3));
			} else if ("prices".equals(code)) {
				map.put("[0 TO 50)", new CodeItem("[0 TO 50)", "50元以下"));
			} else if ("tags".equals(code)) {
				map.put("古典", new CodeItem("古典", "古典文学"));
			}
			return map;
		}

		public CodeItem[] getArray(String code) {
			// Returns null for every code, not an empty array.
			return null;
		}

		public String[] getStringArray(String code) {
			// Only "years" gets the year ranges; any other code, "prices" included, falls through
			// to the price ranges.
			if ("years".equals(code))
				return new String[] { "[* TO 1999]", "[2000 TO 2009]", "[2010 TO *]" };
			return new String[] { "[0 TO 50)", "[50 TO 100)", "[100 TO *]" };
		}

		public void reload() {
		}
	};

	public BookSearcher(Index index) {
		super(index);
	}

	@Override
	protected IDataMaster getDataMaster() {
		return MASTER;
	}

	@Override
	protected void normalizeSearchParams(SearchParameters sp) {
	}

	@Override
	protected BooleanQuery generateAdvancedQuery(SearchParameters sp) {
		// No advanced query is added for books.
		return null;
	}

	@Override
	protected GroupInfo getGroupInfo(BaseSearchParameters sp) {
		return groupInfo;
	}

	@Override
	protected Filter getSearchFilter(BaseSearchParameters sp) {
		return null;
	}
}
