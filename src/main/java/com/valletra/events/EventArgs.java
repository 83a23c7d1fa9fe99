/*
 * Event payload wrapper carrying one untyped value, which stays null when the no-argument
 * constructor is used.
 */
package com.valletra.events;

/**
 * 事件参数，可携带一个值（如批量索引写入时的状态 IndexWriteStatus）
 */
public class EventArgs {

	// 事件携带的值
	private Object value;

	public EventArgs() {
	}

	public EventArgs(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
