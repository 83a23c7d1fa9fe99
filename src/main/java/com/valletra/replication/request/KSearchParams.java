/*
 * Base for request parameter access: subclasses supply get and getParams, and the typed getters
 * with defaults are built on top of get.
 */
package com.valletra.replication.request;

/**
 * 请求参数的抽象类，子类提供参数值的读取
 */
public abstract class KSearchParams {

	/** 返回参数的第一个值，不存在时返回null */
	public abstract String get(String param);

	/** 返回参数的全部值，不存在时返回null */
	public abstract String[] getParams(String param);

	/** 返回参数的第一个值，不存在时返回默认值 */
	public String get(String param, String def) {
		String val = get(param);
		return val == null ? def : val;
	}

	/** 返回参数的布尔值，不存在时返回null */
	public Boolean getBool(String param) {
		String val = get(param);
		// Boolean.valueOf is true only for "true" in any case, so "yes" or "1" read as false.
		return val == null ? null : Boolean.valueOf(val.trim());
	}

	/** 返回参数的布尔值，不存在时返回默认值 */
	public boolean getBool(String param, boolean def) {
		Boolean val = getBool(param);
		return val == null ? def : val.booleanValue();
	}

	/** 返回参数的整数值，不存在时返回默认值 */
	public int getInt(String param, int def) {
		String val = get(param);
		// A non-numeric value throws NumberFormatException rather than falling back to the
		// default.
		return val == null ? def : Integer.parseInt(val.trim());
	}

	/** 返回参数的长整数值，不存在时返回默认值 */
	public long getLong(String param, long def) {
		String val = get(param);
		return val == null ? def : Long.parseLong(val.trim());
	}
}
