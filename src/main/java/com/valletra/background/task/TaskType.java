/*
 * Maps each kind of index-write task to the integer code stored in the database, and back.
 */
package com.valletra.background.task;

/**
 * 任务类型
 *
 */
public enum TaskType {
	//新建表单
	Create(1),

	//同步表单
	Synchronize(2),

	//增加doc
	AddDoc(3),

	//删除doc
	DeleteDoc(4),

	//根据lql删除doc
	DeleteByLql(5);

	//存放在数据库中的整型值
	private int value;

	TaskType(int value) {
		this.value = value;
	}

	/**
	 * Overloads the generated valueOf(String) with a lookup by stored code; any code outside 1 to
	 * 5, e.g. 0 or 6, returns null instead of throwing.
	 */
	public static TaskType valueOf(int value) {
		switch (value) {
			case 1:
				return Create;
			case 2:
				return Synchronize;
			case 3:
				return AddDoc;
			case 4:
				return DeleteDoc;
			case 5:
				return DeleteByLql;
			default:
				return null;
		}
	}

	public int value() {
		return this.value;
	}
}
