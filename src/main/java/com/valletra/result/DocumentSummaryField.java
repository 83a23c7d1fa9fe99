/*
 * One name/value pair of a document summary; both parts may be null.
 */
package com.valletra.result;

/**
 * 文档摘要中的一个字段（名称、值）。
 */
public class DocumentSummaryField {

	private String name;
	private String value;

	public DocumentSummaryField() {
	}

	public DocumentSummaryField(String name, String value) {
		this.name = name;
		this.value = value;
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

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// For example, title and Alpha give "title=Alpha".
		return name + "=" + value;
	}
}
