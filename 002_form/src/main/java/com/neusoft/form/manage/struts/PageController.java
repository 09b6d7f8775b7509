/*
 * Turns a page number and a total row count into that page's first and last row, ten rows per
 * page. setCurrentPage must come before setTotalRowsAmount, because only the latter computes the
 * rows.
 */
package com.neusoft.form.manage.struts;

/**
 * 分页控制器：按固定的每页行数计算当前页的起止行（从1开始）。
 */
public class PageController {

	/** 每页行数 */
	private static final int PAGE_SIZE = 10;

	/** 当前页第一行 */
	public int pageStartRow = 1;

	/** 当前页最后一行，可能超出总行数 */
	public int pageEndRow = PAGE_SIZE;

	/** 当前页 */
	private int currentPage = 1;

	/** 总页数 */
	private int totalPages = 0;

	/** 总行数 */
	private int totalRows = 0;

	/**
	 * 设置当前页，起止行在设置总行数时计算
	 * @param page 页码
	 */
	public void setCurrentPage(int page) {
		currentPage = page;
	}

	/**
	 * 设置总行数，计算总页数和当前页的起止行；当前页超出范围时取最近的一页
	 * @param rows 总行数
	 */
	public void setTotalRowsAmount(int rows) {
		totalRows = rows;
		// Ceiling division: 25 rows give (25+9)/10 = 3 pages, and 0 rows give 0 pages.
		totalPages = (rows + PAGE_SIZE - 1) / PAGE_SIZE;
		if (currentPage > totalPages)
			currentPage = totalPages;
		// With 0 rows the page first drops to 0 and is then raised to 1, giving rows 1 to 10. Page
		// 3 of 25 rows gives rows 21 to 30.
		if (currentPage < 1)
			currentPage = 1;
		pageStartRow = (currentPage - 1) * PAGE_SIZE + 1;
		pageEndRow = currentPage * PAGE_SIZE;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public int getTotalRows() {
		return totalRows;
	}
}
