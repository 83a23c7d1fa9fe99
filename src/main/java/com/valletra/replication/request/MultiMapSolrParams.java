/*
 * Request parameters backed by a map from name to value array, such as a servlet parameter map.
 */
package com.valletra.replication.request;

import java.util.Map;

/**
 * 以Map&lt;String,String[]&gt;保存的请求参数（如Servlet请求的参数表）
 */
public class MultiMapSolrParams extends KSearchParams {

	protected final Map<String, String[]> map;

	public MultiMapSolrParams(Map<String, String[]> map) {
		this.map = map;
	}

	public String get(String param) {
		String[] arr = map.get(param);
		// A missing name and an empty array both read as null.
		return arr == null || arr.length == 0 ? null : arr[0];
	}

	public String[] getParams(String param) {
		return map.get(param);
	}

	public Map<String, String[]> getMap() {
		return map;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String[]> entry : map.entrySet()) {
			String[] values = entry.getValue();
			if (values == null)
				continue;
			for (String value : values) {
				if (sb.length() > 0)
					sb.append('&');
				// For example, a=[1,2] and b=[3] give "a=1&a=2&b=3" in map iteration order, with
				// no URL encoding.
				sb.append(entry.getKey()).append('=').append(value);
			}
		}
		return sb.toString();
	}
}
