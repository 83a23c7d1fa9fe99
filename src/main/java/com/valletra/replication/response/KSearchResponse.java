/*
 * Ordered response holder: values are appended as named entries for a response writer, with an
 * optional set of fields to return.
 */
package com.valletra.replication.response;

import java.util.Set;

import org.apache.solr.common.util.NamedList;

/**
 * 请求处理的应答，按名称顺序保存应答的值，由应答输出器写出
 */
public class KSearchResponse {

	//应答的值
	private NamedList<Object> values = new NamedList<Object>();

	//应答中要返回的字段，null表示全部
	private Set<String> returnFields;

	/** 增加一个应答值 */
	public void add(String name, Object value) {
		// NamedList keeps insertion order and allows the same name more than once.
		values.add(name, value);
	}

	public NamedList<Object> getValues() {
		return values;
	}

	public void setValues(NamedList<Object> values) {
		this.values = values;
	}

	public Set<String> getReturnFields() {
		return returnFields;
	}

	public void setReturnFields(Set<String> returnFields) {
		// null means all fields are returned.
		this.returnFields = returnFields;
	}
}
