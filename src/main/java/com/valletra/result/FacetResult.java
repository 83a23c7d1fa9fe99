/*
 * Facet results for one field: the field name and its list of counted items, both fixed at
 * construction.
 */
package com.valletra.result;

import java.util.List;

/**
 * 一个分面域的统计结果。
 */
public class FacetResult {

	private String field; // 分面域名
	private List<FacetResultItem> items; // 分面项

	public FacetResult(String field, List<FacetResultItem> items) {
		this.field = field;
		this.items = items;
	}

	public String getField() {
		return field;
	}

	public List<FacetResultItem> getItems() {
		return items;
	}

	@Override
	public String toString() {
		// For example, "tag:[a(3), b(1)]".
		return field + ":" + items;
	}
}
