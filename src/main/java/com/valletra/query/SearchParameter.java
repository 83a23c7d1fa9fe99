/*
 * One search condition: a field name with either a single value or a list of values, all of which
 * must match.
 */
package com.valletra.query;

import java.util.List;

/**
 * 一个检索条件：域名及其值。value为空时使用values（多个值均须满足）。
 */
public class SearchParameter {

	private String name; // 域名
	private String value; // 值
	private List<String> values; // 多个值

	public SearchParameter() {
	}

	/**
	 * This leaves values null.
	 */
	public SearchParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * This leaves value null, so values is used.
	 */
	public SearchParameter(String name, List<String> values) {
		this.name = name;
		this.values = values;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Setting both value and values is allowed; value then takes precedence.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}
}
