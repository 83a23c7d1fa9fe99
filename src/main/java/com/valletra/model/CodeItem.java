/*
 * Code-table entry pairing a code with display text and an optional sort order, which is null when
 * the two-argument constructor is used.
 */
package com.valletra.model;

/**
 * 代码项：代码、显示文本及排序号（分面、分组的代码表中使用）。
 */
public class CodeItem {

	private String code; // 代码
	private String text; // 显示文本
	private Integer order; // 排序号

	public CodeItem() {
	}

	public CodeItem(String code, String text) {
		// The order is left null.
		this(code, text, null);
	}

	public CodeItem(String code, String text, Integer order) {
		this.code = code;
		this.text = text;
		this.order = order;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	@Override
	public String toString() {
		// For example, code 01 with text Alpha gives "01:Alpha".
		return code + ":" + text;
	}
}
