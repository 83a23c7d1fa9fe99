/*
 * Search parameters for a raw LQL query string plus facet filter conditions, each of which must
 * match.
 */
package com.valletra.query;

import java.util.List;

/**
 * LQL检索的参数：一条LQL（Lucene查询语法）及分面过滤条件。
 */
public class LqlSearchParameters extends BaseSearchParameters {

	private String lql; // LQL查询语句
	private List<SearchParameter> facetParameters; // 分面过滤条件，均为必须满足(AND)

	public LqlSearchParameters() {
	}

	/**
	 * The facet parameters stay null until set.
	 */
	public LqlSearchParameters(String lql) {
		this.lql = lql;
	}

	public String getLql() {
		return lql;
	}

	public void setLql(String lql) {
		this.lql = lql;
	}

	public List<SearchParameter> getFacetParameters() {
		return facetParameters;
	}

	/**
	 * The list is stored by reference and is not copied.
	 */
	public void setFacetParameters(List<SearchParameter> facetParameters) {
		this.facetParameters = facetParameters;
	}
}
