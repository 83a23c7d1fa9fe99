/*
 * Works out which part of the ranked hits to show, either from a page number and page size or from
 * an offset and a row count. Callers set the mode and its inputs, then ask dataAcquirement how
 * many top hits to collect. They pass the real total to calculate and then read the inclusive
 * start and end indexes. The end index depends on docCount, so it is only meaningful after
 * calculate.
 */
package com.valletra.result;

/**
 * 检索结果的分页信息。
 * 
 * 两种模式：按页模式（pageSize、currentPage）和数据模式（dataPosition、dataRows）。
 * 检索前由{@link #dataAcquirement()}得到需要收集的命中数，检索后用{@link #calculate(int)}填入命中总数，
 * 再由{@link #dataStartIndex()}、{@link #dataEndIndex()}（均包含）得到要显示的命中范围。
 */
public class Pagination {

	public static final int DEFAULT_PAGE_SIZE = 10;

	private boolean pageMode = true; // true:按页模式 false:数据模式

	private int pageSize = DEFAULT_PAGE_SIZE; // 每页条数
	private int currentPage = 1; // 当前页，从1开始

	private int dataPosition = 0; // 数据起始位置，从0开始
	private int dataRows = DEFAULT_PAGE_SIZE; // 数据条数

	private int docCount = 0; // 命中总数

	/**
	 * 需要收集的命中数（即从第一条到本次显示的最后一条）
	 */
	public int dataAcquirement() {
		if (pageMode) {
			// Collects through the end of the current page, e.g. page 3 of size 10 needs the top
			// 30 hits.
			return currentPage * pageSize;
		}
		return dataPosition + dataRows;
	}

	/**
	 * 填入命中总数，修正当前页（不超过总页数）
	 */
	public void calculate(int totalHits) {
		this.docCount = totalHits < 0 ? 0 : totalHits;
		if (pageMode) {
			int pageCount = getPageCount();
			// With zero hits pageCount is 0, so the page is not clamped down here and only the
			// lower bound below applies.
			if (currentPage > pageCount && pageCount > 0) {
				currentPage = pageCount;
			}
			if (currentPage < 1) {
				currentPage = 1;
			}
		}
	}

	/**
	 * 要显示的第一条命中的位置（从0开始）
	 */
	public int dataStartIndex() {
		if (pageMode) {
			return (currentPage - 1) * pageSize;
		}
		return dataPosition;
	}

	/**
	 * 要显示的最后一条命中的位置（包含）；没有要显示的命中时为dataStartIndex() - 1
	 */
	public int dataEndIndex() {
		int start = dataStartIndex();
		// Example: page 3 of size 10 with 25 hits gives start 20 and end min(30, 25) - 1 = 24;
		// with 15 hits the end would be 14, below 20, so start - 1 = 19 marks an empty range.
		int end = Math.min(dataAcquirement(), docCount) - 1;
		return end < start ? start - 1 : end;
	}

	/**
	 * 总页数
	 */
	public int getPageCount() {
		int size = pageMode ? pageSize : dataRows;
		if (size <= 0) {
			return 0;
		}
		// Ceiling division, e.g. 25 hits at size 10 gives (25 + 9) / 10 = 3 pages.
		return (docCount + size - 1) / size;
	}

	public boolean isPageMode() {
		return pageMode;
	}

	public void setPageMode(boolean pageMode) {
		this.pageMode = pageMode;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getDataPosition() {
		return dataPosition;
	}

	public void setDataPosition(int dataPosition) {
		this.dataPosition = dataPosition;
	}

	public int getDataRows() {
		return dataRows;
	}

	public void setDataRows(int dataRows) {
		this.dataRows = dataRows;
	}

	public int getDocCount() {
		return docCount;
	}

	public void setDocCount(int docCount) {
		this.docCount = docCount;
	}

	@Override
	public String toString() {
		if (pageMode) {
			return "Pagination[page " + currentPage + "/" + getPageCount() + ", pageSize " + pageSize + ", docCount " + docCount + "]";
		}
		return "Pagination[dataPosition " + dataPosition + ", dataRows " + dataRows + ", docCount " + docCount + "]";
	}
}
