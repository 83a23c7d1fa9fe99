/*
 * Carries the book columns as public fields on top of DataModel; the full constructor sets the
 * inherited id, title and body directly.
 */
package com.valletra.example.model;

import com.valletra.model.DataModel;

/**
 * book 集合的数据模型：分类、以|分隔的标签、路径、以;分隔的多个路径、年份、价格
 */
public class BookDataModel extends DataModel {
	public String category, tags, path, areas, year;
	/**
	 * Boxed, so it can be null here, but BookDocumentFactory unboxes it and needs a value.
	 */
	public Integer price;

	public BookDataModel() {
	}

	public BookDataModel(String id, String title, String body, String category, String tags, String path, String areas, String year, Integer price) {
		this.id = id;
		this.title = title;
		this.body = body;
		this.category = category;
		this.tags = tags;
		this.path = path;
		this.areas = areas;
		this.year = year;
		this.price = price;
	}
}
