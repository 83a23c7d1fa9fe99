/*
 * Keeps one process-wide map from index id to Index, built on first use from the index
 * configuration. Only entries whose data source is enabled are added. Callers fetch indexes by id
 * or all at once, and the bulk methods close, reload or reopen every stored Index in turn.
 * clearAll also empties the map, and nothing in this class refills it.
 */
package com.valletra.lucene.index;

import com.valletra.configuration.ConfigDataSource;
import com.valletra.configuration.ConfigIndex;
import com.valletra.configuration.IndexConfig;

import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Lucene索引维护的索引集合基础实现类
 */
public class IndexCollection{
    
    private static Logger logger = Logger.getLogger(IndexCollection.class);
    
    //索引集合
    private HashMap<String, Index> indexMap = null;

    //索引集合的单例对象
    private static IndexCollection indexCollection = null;

    
    /**
     * 取得IndexCollection的实例
     * 
     * @return 索引集合类的单例对象
     */
    public static synchronized IndexCollection getInstance(){
        // The method is synchronized, so concurrent first callers still create only one instance
        // and build the map once.
        if(indexCollection == null){
            indexCollection = new IndexCollection();
        }
        return indexCollection;
    }
    
    /**
     * 构造函数，根据配置构建已启用的索引集合
     */
    private IndexCollection(){
        indexMap = new HashMap<String, Index>();
        // Indexes whose data source is disabled never enter the map, so get returns null for their
        // ids.
        Collection<ConfigIndex> configIndexes = IndexConfig.getInstance().getConfigIndexes().values();
        
        if(configIndexes != null){
            for(ConfigIndex ci : configIndexes){
                ConfigDataSource dataSource = ci.getDataSource();
                if(dataSource.getEnabled()){
                    // If two config entries share an id, the one iterated later replaces the
                    // earlier one.
                    indexMap.put(ci.getId(), new Index(ci));
                }
            }           
        }
    }  
    
    /**
     * 获得所有的Index对象
     * 
     * @return 索引集合
     */
    public Collection<Index> getAll(){
        // This is the map's live values view, so after clearAll it is empty.
        return indexMap.values();
    }
    
    /**
     * 得到指定的索引对象
     * 
     * @param name 要获取的索引名称
     * @return 返回指定的索引，如果不存在返回null
     */
    public Index get(String name){
        if(indexMap.containsKey(name))
            return indexMap.get(name);
        // Unknown ids, including those of disabled or cleared indexes, give null rather than an
        // exception.
        return null;
    }
    
    /**
     * 关闭并删除所有的索引对象
     */
    public void clearAll(){
        // Each Index is closed before the map is cleared, so none is dropped while still open.
        for(Index index : indexMap.values()){
            index.close();
        }
        indexMap.clear();
    }
    
    /**
     * 重新加载所有的索引对象
     */
    public void reloadAll() {
        for (Index index : indexMap.values()) {
            index.reload();
        }
    }
    
    /**
     * 重新打开所有的索引对象
     */
    public void reopenAll() {
        for (Index index : indexMap.values()) {
            index.reopen();
        }
    }
    
    /**
     * 返回索引的数量
     * 
     * @return 索引的数量
     */
    public int getCount(){
        return indexMap.size();
    }
}
