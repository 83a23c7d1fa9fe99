/*
 * A mutable pair of strings naming one argument of a service call and its value; the no-argument
 * constructor leaves both null for filling through the setters.
 */
package com.valletra.webservices;

/**
 * 接口调用参数（名称与值）
 */
public class WSArg {

	// 参数名
	private String name;

	// 参数值
	private String value;

	public WSArg() {
	}

	public WSArg(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
