/*
 * Keyword search parameters. terms are matched positionally against termFields; otherwise title
 * and body are searched. rangeOfDocIds limits the result ids. Subclasses need a no-argument
 * constructor.
 */
package com.valletra.query;

import java.util.List;

/**
 * 关键词检索的参数。
 * 
 * terms不为空时按terms检索（termFields中对应位置为检索域，如"title"，为空时检索title和body）；
 * 否则按title、body检索。rangeOfDocIds限定结果的文档ID范围。
 * 各索引可继承本类扩展自己的检索条件（通过无参构造器反射创建）。
 */
public class SearchParameters extends BaseSearchParameters {

	private List<String> terms; // 检索词
	private List<String> termFields; // 检索词对应的检索域
	private String title; // 标题检索词
	private String body; // 正文检索词
	private List<String> rangeOfDocIds; // 限定的文档ID
	private Boolean synonymEnabled = false; // 是否使用同义词

	/**
	 * This must stay public and without arguments, because subclasses are created by reflection.
	 */
	public SearchParameters() {
	}

	public List<String> getTerms() {
		return terms;
	}

	public void setTerms(List<String> terms) {
		this.terms = terms;
	}

	public List<String> getTermFields() {
		return termFields;
	}

	/**
	 * termFields.get(i) names the field for terms.get(i); an empty slot means title and body.
	 */
	public void setTermFields(List<String> termFields) {
		this.termFields = termFields;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public List<String> getRangeOfDocIds() {
		return rangeOfDocIds;
	}

	public void setRangeOfDocIds(List<String> rangeOfDocIds) {
		this.rangeOfDocIds = rangeOfDocIds;
	}

	public Boolean getSynonymEnabled() {
		return synonymEnabled;
	}

	public void setSynonymEnabled(Boolean synonymEnabled) {
		// A null argument means false, so synonyms stay off by default.
		this.synonymEnabled = synonymEnabled != null ? synonymEnabled : false;
	}
}
