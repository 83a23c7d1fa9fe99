/*
 * Keeps one shared, synchronized cache of CachingWrapperFilter objects keyed by query text plus
 * the forbidden flag, so repeated searches reuse a filter; removeIfChange drops both entries for a
 * query.
 */
package com.valletra.lucene.search;

import com.valletra.additions.sortdefinition.SortDefinitionItem;

import java.util.HashMap;

import org.apache.lucene.search.CachingWrapperFilter;

/**
 * 自定义排序过滤器缓存
 */
public class SortDefinitionFilterCache {
	private static final HashMap<String,CachingWrapperFilter> cache = new HashMap<String,CachingWrapperFilter>();
	
	/**
	 * 根据传入的排序对象和参数获取一个缓存过滤器
	 * 对于相同的搜索语句和禁用标志,使用同一个缓存过滤器
	 * @param query
	 * @param sdItem
	 * @param isForbidden
	 * @return
	 */
	public static synchronized CachingWrapperFilter get(String query,SortDefinitionItem sdItem,boolean isForbidden){
		if(query== null) throw new NullPointerException("query");
		if(sdItem==null)throw new NullPointerException("sdItem");
		
		// Example: query "abc" with isForbidden true is stored under "abc_TRUE", keeping the two
		// modes apart.
		if(isForbidden)
			query=query+"_TRUE";//True用作禁用使用
		else
			query=query+"_FALSE";
		
		// A hit returns the existing filter even when sdItem differs, until removeIfChange clears
		// the key.
		if(cache.containsKey(query)){
			return cache.get(query);
		}else{
			CachingWrapperFilter filter=new CachingWrapperFilter(new SortDefinitionFilter(sdItem,isForbidden));
			cache.put(query, filter);
			return filter;
		}
	}	
	
	/**
	 * 如果排序类型被改变,则删除之前的过滤器缓存
	 * @param query
	 */
	public static synchronized void removeIfChange(String query){
		// Takes the bare query and removes both suffixed keys.
		cache.remove(query+"_TRUE");
		cache.remove(query+"_FALSE");
	}
}
