/*
 * Page descriptor that turns a one-based page number and a page size into zero-based row bounds
 * for paged SQL. The defaults give page 1 with 10 rows.
 */
package com.valletra.model;

/**
 * 分页读取数据时的页信息，供DataRepository映射的分页SQL使用，
 * 如 MySQL: LIMIT #{startIndex}, #{pageSize}
 */
public class PageModel {

	private int pageNo = 1; // 页码，从1开始
	private int pageSize = 10; // 每页条数

	public PageModel() {
	}

	public PageModel(int pageNo, int pageSize) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * 本页第一条记录的位置（从0开始）
	 */
	public int getStartIndex() {
		// For example, pageNo 3 with pageSize 10 gives 20; the defaults give 0.
		return (pageNo - 1) * pageSize;
	}

	/**
	 * 本页最后一条记录之后的位置（不包含）
	 */
	public int getEndIndex() {
		// For the same page this gives 30, so the rows covered are 20 to 29.
		return pageNo * pageSize;
	}

	@Override
	public String toString() {
		return "pageNo:" + pageNo + ", pageSize:" + pageSize;
	}
}
