/*
 * Returns the counted non-empty terms of one field as a flat list in the configured order,
 * optionally capped by maxSize.
 */
package com.valletra.lucene.search.facet;

import com.valletra.lucene.search.facet.FacetResultItemQueue.QueueOrder;
import com.valletra.lucene.search.facet.TermFacetCounter.CounterItem;
import com.valletra.result.FacetResultItem;
import com.valletra.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SimpleFacetHandler extends TermFacetHandler {
	private Integer maxSize;

	public SimpleFacetHandler(String field) {
		this(field, null);
	}

	public SimpleFacetHandler(String field, QueueOrder order) {
		super(field, order);
	}

	public void setMaxSize(Integer maxSize) {
		this.maxSize = maxSize;
	}

	public List<FacetResultItem> getResult() {
		Collection<CounterItem> counterItems = facetCounter.getFacetCounters();
		FacetResultItemQueue<FacetResultItem> queue = FacetResultItemQueue.create(order, counterItems.size());
		for (CounterItem ci : counterItems) {
			if (ci.getCount() > 0 && !StringUtil.isNullOrEmpty(ci.getItem()))
				queue.add(createOneResultItem(ci.getItem(), -ci.getCount()));
		}

		int queueSize = queue.size();
		List<FacetResultItem> result = new ArrayList<FacetResultItem>();
		for (int i = 0; i < queueSize; i++) {
			FacetResultItem item = queue.pop();
			item.setCount(-item.getCount());
			result.add(item);
			// The check follows the add, so maxSize 3 yields at most 3 items, and maxSize 0 or
			// below still yields one.
			if (maxSize != null && i >= maxSize - 1)
				break;
		}

		return result;
	}
}
