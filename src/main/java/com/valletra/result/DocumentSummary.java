/*
 * A document's summary as an ordered list of name/value fields with one field per name; a
 * duplicate name updates the existing field in place.
 */
package com.valletra.result;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个文档的摘要：按加入顺序保存的字段列表，每个字段名只出现一次。
 */
public class DocumentSummary {

	private List<DocumentSummaryField> summaryFields = new ArrayList<DocumentSummaryField>();

	/**
	 * 加入一个字段；已有同名字段时，新值不为null则替换原值
	 */
	public void addSummaryField(DocumentSummaryField field) {
		// A null field is ignored.
		if (field == null) return;
		DocumentSummaryField old = getSummaryField(field.getName());
		if (old == null) {
			summaryFields.add(field);
		} else if (field.getValue() != null) {
			// For example, adding (title,A), then (title,null), then (title,B) leaves one title
			// field with value B.
			old.setValue(field.getValue());
		}
	}

	/**
	 * 将另一个摘要的字段合并进来
	 */
	public void addSummaryFields(DocumentSummary summary) {
		if (summary == null) return;
		for (DocumentSummaryField f : summary.getSummaryFields()) {
			// Each field is copied, so this summary does not share field objects with the other
			// one.
			addSummaryField(new DocumentSummaryField(f.getName(), f.getValue()));
		}
	}

	public DocumentSummaryField getSummaryField(String name) {
		for (DocumentSummaryField f : summaryFields) {
			// The match is linear and null-safe, so a null name matches a field whose name is
			// null.
			if (name == null ? f.getName() == null : name.equals(f.getName())) {
				return f;
			}
		}
		return null;
	}

	/**
	 * 取字段值，没有该字段时返回null
	 */
	public String getValue(String name) {
		DocumentSummaryField f = getSummaryField(name);
		return f == null ? null : f.getValue();
	}

	public List<DocumentSummaryField> getSummaryFields() {
		// This returns the live list; adding to it directly bypasses the one-field-per-name rule.
		return summaryFields;
	}

	@Override
	public String toString() {
		return summaryFields.toString();
	}
}
