/*
 * Splits each counted term on a literal separator and sums the counts per piece, then returns the
 * pieces sorted by the configured order, optionally capped by maxSize. Counts stay negated during
 * summing and queueing and are restored on pop.
 */
package com.valletra.lucene.search.facet;

import com.valletra.lucene.search.facet.FacetResultItemQueue.QueueOrder;
import com.valletra.lucene.search.facet.TermFacetCounter.CounterItem;
import com.valletra.result.FacetResultItem;
import com.valletra.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 分割分面处理器
 * 
 */
public class SplitFacetHandler extends TermFacetHandler {

	public static final String DEFAULT_SPLIT = "/";
	private String splitChar;
	private Integer maxSize;

	public SplitFacetHandler(String field) {
		this(field, null, null);
	}

	public SplitFacetHandler(String field, QueueOrder order) {
		this(field, order, null);
	}

	public SplitFacetHandler(String field, String splitChar) {
		this(field, null, splitChar);
	}

	public SplitFacetHandler(String field, QueueOrder order, String splitChar) {
		super(field, order);
		// A null or empty separator falls back to DEFAULT_SPLIT.
		if (StringUtil.isNullOrEmpty(splitChar)) {
			this.splitChar = DEFAULT_SPLIT;
		} else {
			this.splitChar = splitChar;

		}
	}

	public void setMaxSize(Integer maxSize) {
		this.maxSize = maxSize;
	}

	public List<FacetResultItem> getResult() {
		HashMap<String, FacetResultItem> splitResult = new HashMap<String, FacetResultItem>();
		Collection<CounterItem> counterItems = facetCounter.getFacetCounters();
		FacetResultItem item;
		for (CounterItem ci : counterItems) {
			if (ci.getCount() > 0 && !StringUtil.isNullOrEmpty(ci.getItem())) {
				// Pattern.quote makes the separator literal even if it has regex characters.
				// Example: "x/y" with count 2 and "y/z" with count 5 give x 2, y 7, z 5. "a/a"
				// counts a twice, and a leading separator yields an empty piece.
				for (String splitTerm : ci.getItem().split(Pattern.quote(splitChar))) {
					if (!splitResult.containsKey(splitTerm)) {
						item = createOneResultItem(splitTerm, -ci.getCount());
						splitResult.put(splitTerm, item);
					} else {
						item = splitResult.get(splitTerm);
						// Adds the negated count, keeping the sum negative like the stored value.
						item.plus(-ci.getCount());
					}
				}
			}
		}

		// 排序
		FacetResultItemQueue<FacetResultItem> queueResult = FacetResultItemQueue.create(order, splitResult.size());
		for (FacetResultItem ri : splitResult.values()) {
			queueResult.add(ri);
		}

		List<FacetResultItem> result = new ArrayList<FacetResultItem>();
		int resultCnt = queueResult.size();
		for (int i = 0; i < resultCnt; i++) {
			FacetResultItem ri = queueResult.pop();
			ri.setCount(-ri.getCount());
			result.add(ri);
			// Capped only after adding, so maxSize 0 or below still returns one item.
			if (maxSize != null && i >= maxSize - 1)
				break;
		}

		return result;
	}
}
