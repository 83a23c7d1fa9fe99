/*
 * Turns the per-term counts of the inherited term counter into counts per string range. getResult
 * walks each term with a positive count and non-empty text and adds its count to every range that
 * contains it. It then returns the ranges that ended up with hits, in configured order.
 */
package com.valletra.lucene.search.facet;

import com.valletra.lucene.search.facet.FacetRange.FacetDataType;
import com.valletra.lucene.search.facet.TermFacetCounter.CounterItem;
import com.valletra.result.FacetResultItem;
import com.valletra.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TermRangeFacetHandler extends TermFacetHandler {
	private List<FacetRange<String>> ranges;

	public TermRangeFacetHandler(String field, String[] rangeStrings) {
		super(field, null);
		if (rangeStrings != null) {
			ranges = new ArrayList<FacetRange<String>>();
			for (String rangeString : rangeStrings) {
				FacetRange<String> range = FacetRangeUtil.createRange(rangeString, FacetDataType.String);
				if (range != null)
					ranges.add(range);
			}
		}
	}

	public List<FacetResultItem> getResult() {
		Collection<CounterItem> counterItems = facetCounter.getFacetCounters();

		if (ranges != null) {
			for (CounterItem ci : counterItems) {
				// A term that falls in several ranges adds its full count to each of them.
				if (ci.getCount() > 0 && !StringUtil.isNullOrEmpty(ci.getItem()))
					for (FacetRange<String> range : ranges) {
						range.plusIfInRange(ci.getItem(), ci.getCount());
					}
			}
		}

		// Ranges that matched no counted term are left out.
		List<FacetResultItem> result = new ArrayList<FacetResultItem>();
		if (ranges != null) {
			for (FacetRange<String> range : ranges) {
				if (range.getCount() > 0) {
					result.add(createOneResultItem(range.getRangeString(), range.getCount()));
				}
			}
		}

		return result;
	}
}
