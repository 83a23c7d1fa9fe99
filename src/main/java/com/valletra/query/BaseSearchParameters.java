/*
 * Parameter bag shared by the search parameter types. It covers index name, search mode, paging,
 * ordering, facets, summary and debug options. Apart from pageNo, which starts at 1, paging values
 * start null so that the searcher picks its defaults. The four Boolean switches start non-null,
 * and their setters turn null back into the default, so their getters never return null.
 */
package com.valletra.query;

import java.util.List;

/**
 * 检索参数的基类：索引、检索模式、分页、排序、分面、摘要、调试等共用参数。
 * 
 * 分页有两种方式：按页（pageNo、pageSize）或按数据位置（dataPosition、dataRows），
 * dataPosition、dataRows都有效时使用数据位置方式。
 * pageNo、pageSize为null时由检索器决定（第1页，列表每页10条，分组每组3条）。
 * 各开关参数不会为null。
 */
public class BaseSearchParameters {

	private String collection; // 索引名称
	private String searchMode; // 检索模式，"test"时未激活的自定义排序、同义词也生效

	/**
	 * pageNo starts at 1, but setPageNo accepts null, which leaves the choice to the searcher.
	 */
	private Integer pageNo = 1; // 页码，从1开始
	private Integer pageSize; // 每页条数
	private Integer dataPosition; // 数据起始位置，从0开始
	private Integer dataRows; // 数据条数

	/**
	 * The order is kept as one raw string and is not parsed here.
	 */
	private String order; // 排序，如 "date DESC, SCORE"

	private Boolean hasFacet = false; // 是否返回分面
	private List<String> facetFields; // 返回的分面域，null时返回全部配置的分面

	private Boolean hasSummary = true; // 是否返回文档摘要
	private Integer bodyLengthLimit; // 摘要中body的长度限制
	private Boolean highlightMetadata = false; // 是否高亮其它元数据

	private Boolean debugEnabled = false; // 是否返回调试信息（执行的LQL、explain）

	public String getCollection() {
		return collection;
	}

	public void setCollection(String collection) {
		this.collection = collection;
	}

	public String getSearchMode() {
		return searchMode;
	}

	public void setSearchMode(String searchMode) {
		this.searchMode = searchMode;
	}

	public Integer getPageNo() {
		return pageNo;
	}

	/**
	 * Unlike the switch setters, the paging setters store null as given.
	 */
	public void setPageNo(Integer pageNo) {
		this.pageNo = pageNo;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public Integer getDataPosition() {
		return dataPosition;
	}

	public void setDataPosition(Integer dataPosition) {
		this.dataPosition = dataPosition;
	}

	public Integer getDataRows() {
		return dataRows;
	}

	public void setDataRows(Integer dataRows) {
		this.dataRows = dataRows;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public Boolean getHasFacet() {
		return hasFacet;
	}

	public void setHasFacet(Boolean hasFacet) {
		// A null argument means false, the same value as the initial default.
		this.hasFacet = hasFacet != null ? hasFacet : false;
	}

	public List<String> getFacetFields() {
		return facetFields;
	}

	/**
	 * A null list asks for all configured facets, while an empty list is stored as given.
	 */
	public void setFacetFields(List<String> facetFields) {
		this.facetFields = facetFields;
	}

	public Boolean getHasSummary() {
		return hasSummary;
	}

	public void setHasSummary(Boolean hasSummary) {
		// A null argument means true, matching the default that summaries are returned.
		this.hasSummary = hasSummary != null ? hasSummary : true;
	}

	public Integer getBodyLengthLimit() {
		return bodyLengthLimit;
	}

	public void setBodyLengthLimit(Integer bodyLengthLimit) {
		this.bodyLengthLimit = bodyLengthLimit;
	}

	public Boolean getHighlightMetadata() {
		return highlightMetadata;
	}

	public void setHighlightMetadata(Boolean highlightMetadata) {
		// A null argument means false.
		this.highlightMetadata = highlightMetadata != null ? highlightMetadata : false;
	}

	public Boolean getDebugEnabled() {
		return debugEnabled;
	}

	public void setDebugEnabled(Boolean debugEnabled) {
		// A null argument means false, so no debug output is produced.
		this.debugEnabled = debugEnabled != null ? debugEnabled : false;
	}
}
