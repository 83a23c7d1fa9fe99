/*
 * Carries what a search returns: pagination, document ids as a flat list or as groups, facet
 * results, highlight terms, the executed query text and the elapsed time. Per-document summaries
 * are kept in one map keyed by document id. The two add methods create that map lazily, so it
 * stays null until the first summary arrives. The other fields are plain properties set by whoever
 * builds the result.
 */
package com.valletra.result;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 检索结果：分页信息、文档ID列表（列表显示或分组显示）、各文档的摘要、分面结果及调试信息。
 */
public class SearchResult {

	private Pagination pagination; // 分页信息
	private Map<String, DocumentSummary> resultSummary; // 文档ID -> 摘要
	private List<String> listViewDocuments; // 列表显示的文档ID
	private List<GroupViewDocuments> groupViewDocuments; // 分组显示的文档
	private List<FacetResult> facetResults; // 分面结果
	private String executedLql; // 实际执行的查询（调试时）
	private String queryTitle; // 标题中高亮的检索词
	private String queryBody; // 正文中高亮的检索词
	private long pastTime; // 检索耗时(ms)

	/**
	 * 加入文档的摘要；该文档已有摘要时合并字段
	 */
	public void addDocumentSummary(String id, DocumentSummary summary) {
		// The map is made on first use, so getResultSummary returns null when nothing was ever
		// added.
		if (resultSummary == null) {
			resultSummary = new HashMap<String, DocumentSummary>();
		}
		DocumentSummary old = resultSummary.get(id);
		// The first summary for an id is stored as given; later ones for the same id are merged
		// into it, so the stored object is changed rather than replaced.
		if (old == null) {
			resultSummary.put(id, summary);
		} else {
			old.addSummaryFields(summary);
		}
	}

	/**
	 * 在文档的摘要中加入一个字段；该文档还没有摘要时新建
	 */
	public void addDocumentSummaryField(String id, DocumentSummaryField field) {
		if (resultSummary == null) {
			resultSummary = new HashMap<String, DocumentSummary>();
		}
		DocumentSummary summary = resultSummary.get(id);
		// Creates an empty summary on the first field for an id, so fields can arrive one at a
		// time.
		if (summary == null) {
			summary = new DocumentSummary();
			resultSummary.put(id, summary);
		}
		summary.addSummaryField(field);
	}

	/**
	 * 取文档的摘要，没有时返回null
	 */
	public DocumentSummary getDocumentSummary(String id) {
		return resultSummary == null ? null : resultSummary.get(id);
	}

	public Pagination getPagination() {
		return pagination;
	}

	public void setPagination(Pagination pagination) {
		this.pagination = pagination;
	}

	public Map<String, DocumentSummary> getResultSummary() {
		return resultSummary;
	}

	public void setResultSummary(Map<String, DocumentSummary> resultSummary) {
		this.resultSummary = resultSummary;
	}

	public List<String> getListViewDocuments() {
		return listViewDocuments;
	}

	public void setListViewDocuments(List<String> listViewDocuments) {
		this.listViewDocuments = listViewDocuments;
	}

	public List<GroupViewDocuments> getGroupViewDocuments() {
		return groupViewDocuments;
	}

	public void setGroupViewDocuments(List<GroupViewDocuments> groupViewDocuments) {
		this.groupViewDocuments = groupViewDocuments;
	}

	public List<FacetResult> getFacetResults() {
		return facetResults;
	}

	public void setFacetResults(List<FacetResult> facetResults) {
		this.facetResults = facetResults;
	}

	public String getExecutedLql() {
		return executedLql;
	}

	public void setExecutedLql(String executedLql) {
		this.executedLql = executedLql;
	}

	public String getQueryTitle() {
		return queryTitle;
	}

	public void setQueryTitle(String queryTitle) {
		this.queryTitle = queryTitle;
	}

	public String getQueryBody() {
		return queryBody;
	}

	public void setQueryBody(String queryBody) {
		this.queryBody = queryBody;
	}

	public long getPastTime() {
		return pastTime;
	}

	public void setPastTime(long pastTime) {
		this.pastTime = pastTime;
	}
}
