/*
 * Adds a primitive long body length to DataModel, so it reads as 0 until set.
 */
package com.valletra.example.model;

import com.valletra.model.DataModel;

/**
 * 另带正文字数的数据模型：字数的 setter 取基本类型 long
 */
public class LengthDataModel extends DataModel {
	private long bodyLength;

	public long getBodyLength() {
		return bodyLength;
	}

	public void setBodyLength(long bodyLength) {
		this.bodyLength = bodyLength;
	}
}
