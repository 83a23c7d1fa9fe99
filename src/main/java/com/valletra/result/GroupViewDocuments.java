/*
 * Holds one group of a grouped result: its key, display name and total hit count, fixed at
 * construction, plus the document ids shown for this page.
 */
package com.valletra.result;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组显示的检索结果中的一组：组标识、组名、组内命中总数及本页的文档ID。
 */
public class GroupViewDocuments {

	private String label; // 组标识（分组域的值）
	private String labelName; // 组名
	private int totalHits; // 组内命中总数
	private List<String> groupDocuments = new ArrayList<String>(); // 组内显示的文档ID

	public GroupViewDocuments(String label, String labelName, int totalHits) {
		this.label = label;
		this.labelName = labelName;
		this.totalHits = totalHits;
	}

	public String getLabel() {
		return label;
	}

	public String getLabelName() {
		return labelName;
	}

	public int getTotalHits() {
		return totalHits;
	}

	/**
	 * Returns the list itself, so callers fill the group by adding to it; there is no setter.
	 */
	public List<String> getGroupDocuments() {
		return groupDocuments;
	}
}
