/*
 * One facet count entry with a value, hit count, display text and sort order. For tree facets it
 * links to its parent and lazily created children.
 */
package com.valletra.result;

import java.util.ArrayList;
import java.util.List;

/**
 * 分面统计的一项：值、命中数、显示文本、排序号；树形分面时有父项和子项。
 */
public class FacetResultItem {

	private String value; // 分面值
	private Integer count; // 命中数
	private String text; // 显示文本（代码表中的名称）
	private Integer order; // 排序号（代码表中的顺序）

	private FacetResultItem father;
	private List<FacetResultItem> children; // 没有子项时为null

	public FacetResultItem(String value, Integer count, String text) {
		this(value, count, text, null);
	}

	public FacetResultItem(String value, Integer count, String text, Integer order) {
		this.value = value;
		this.count = count;
		this.text = text;
		this.order = order;
	}

	/**
	 * 命中数加上n
	 */
	public void plus(int n) {
		// A null count counts as 0, so null plus 3 gives 3.
		this.count = (count == null ? 0 : count) + n;
	}

	/**
	 * 加入子项，并设置子项的父项为本项
	 */
	public void addChild(FacetResultItem child) {
		// The list is created on first use, so a leaf keeps children null.
		if (children == null) {
			children = new ArrayList<FacetResultItem>();
		}
		children.add(child);
		// Setting the back-link here keeps parent and child consistent; adding the same child to
		// another parent moves only its father link.
		child.father = this;
	}

	public String getValue() {
		return value;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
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

	public FacetResultItem getFather() {
		return father;
	}

	/**
	 * null means there are no children, not an empty list.
	 */
	public List<FacetResultItem> getChildren() {
		return children;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(value).append("(").append(count).append(")");
		if (children != null) {
			// Children print recursively, for example "x(5)[y(2), z(3)]".
			sb.append(children);
		}
		return sb.toString();
	}
}
