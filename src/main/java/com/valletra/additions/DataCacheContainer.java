/*
 * Keeps in-memory copies of synonym and sort-definition data read from the background database,
 * plus a flag for a deferred reload of an IDataMaster. The single instance built by getInstance
 * fills every cache through reload, which opens a Background SqlSession per data name, rebuilds
 * that map in loadSynonym or loadSort and closes the session. Readers use contains and get on the
 * live maps, while refreshItem and removeItem patch single entries after edits. Full loads and
 * single refreshes share putSynonymSourceModelToMap and putSortDefinitionModelToMap, so both paths
 * build entries the same way.
 */
package com.valletra.additions;

import com.valletra.additions.sortdefinition.SortDefinitionItem;
import com.valletra.additions.synonym.SynonymItem;
import com.valletra.background.model.SortDefinitionModel;
import com.valletra.background.model.SortOrderModel;
import com.valletra.background.model.SynonymSourceModel;
import com.valletra.background.model.SynonymTargetModel;
import com.valletra.background.repository.SortDefinitionModelMapper;
import com.valletra.background.repository.SynonymSourceModelMapper;
import com.valletra.lucene.search.SortDefinitionFilterCache;
import com.valletra.master.IDataMaster;
import com.valletra.repository.DBProcessingType;
import com.valletra.repository.DataContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

/*
* 综合所有需要在运行中增减的的内存数据
* 包括：同义词、排序设置、领域定义（master对象）
*/
public class DataCacheContainer {
	private static Logger logger = Logger.getLogger(DataCacheContainer.class);
	// 存放所有缓存数据的map，键值为缓存的数据项，值为缓存的数据对象
	private Map<CachingDataName,Map> cache = new HashMap<CachingDataName,Map>();

	// master对象是否需要重新加载
	private boolean masterReloadNeed = false;
	/**
	 * Reloads the master only after masterNeedReload has set the flag; the flag is cleared only
	 * once master.reload() returns, so if that call throws the flag stays set and the next call
	 * tries again.
	 */
	public void reloadMasterIfNeed(IDataMaster master){
		if(masterReloadNeed){
			master.reload();
			masterReloadNeed = false;
		}
	}
	public void masterNeedReload(){
		this.masterReloadNeed = true;
	}

	/*
	* 查询用的缓存数据项目名称
	*/
	public enum CachingDataName{
		Synonym,// 同义词
		Sort // 排序设置
	}
	// 单例模式
	private static DataCacheContainer container = null;
	/**
	 * Synchronized so concurrent first calls create one instance; the constructor loads every
	 * cache before the instance is handed out.
	 */
	public static synchronized DataCacheContainer getInstance(){
		if(container == null){
			container = new DataCacheContainer();
		}
		return container;
	}
	// 实例化DataCacheContainer时把所有数据从数据源加载到内存中
	private DataCacheContainer(){
		reload();
	}
	// 重新加载所有数据
	public void reload(){
		// Each name takes the lock on its own, so another synchronized update can run between the
		// synonym and sort reloads.
		for(CachingDataName dataName : CachingDataName.values()){
			reload(dataName);
		}
	}
	// 根据参数重新加载对应的数据
	public synchronized void reload(CachingDataName name){
		// A new session per call, closed in finally even on failure. Errors are only logged, and
		// the load methods replace a cache entry only after their query returns, so a failed query
		// leaves the previous map in place.
		SqlSession session = DataContext.getInstance().getSqlSession(DBProcessingType.Background);
		try{
			switch (name) {
				case Synonym:
					loadSynonym(session);
					break;
				case Sort:
					loadSort(session);
					break;
			}
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
		} finally {
			session.close();
		}
	}
	// 判断缓存是否存在键值为key的数据项
	public boolean contains(CachingDataName name, String key){
		// False both for an unknown key and when the name has no map, which is the case after a
		// load that found no rows.
		if(cache.containsKey(name)){
			return cache.get(name).containsKey(key);
		}else{
			return false;
		}
	}
	// 获取缓存的数据对象
	public Map get(CachingDataName name){
		// Returns the live map, or null when nothing is loaded for that name; in-place changes
		// made later by refreshItem and removeItem show up in it.
		return cache.get(name);
	}
	public Object get(CachingDataName name, String key){
		if(cache.containsKey(name)){
			return cache.get(name).get(key);
		}else{
			return null;
		}
	}
	// 更新(插入/修改)缓存中的数据项对象
	public synchronized void refreshItem(CachingDataName name, Object item){
		// An item whose type does not match the name is ignored without error.
		if(item == null){ return; }
		if(name == CachingDataName.Synonym && item instanceof SynonymSourceModel){
			Map<String,SynonymItem> map;
			if(cache.containsKey(CachingDataName.Synonym)){
				map = (Map<String,SynonymItem>)cache.get(CachingDataName.Synonym);
			}else{
				map = new ConcurrentHashMap<String,SynonymItem>();
				cache.put(CachingDataName.Synonym, map);
			}
			// 已缓存的源词先去掉原有的目标词；以目标词为键的同义词中也有该源词的，可能是别的双向同义词的反向同义词，保留
			String source = ((SynonymSourceModel)item).getSource();
			// Example: cached source A with targets {B, C}, where B's own entry lists A (from a
			// two-way pair) and C has no entry. C is removed and B is kept, then the new targets
			// of A are added on top.
			if(map.containsKey(source)){
				Iterator<String> it = map.get(source).getTargets().iterator();
				while(it.hasNext()){
					SynonymItem targetItem = map.get(it.next());
					if(targetItem == null || !targetItem.getTargets().contains(source)){
						it.remove();
					}
				}
			}
			this.putSynonymSourceModelToMap(map,(SynonymSourceModel)item);
		}else if(name == CachingDataName.Sort && item instanceof SortDefinitionModel){
			Map<String,Map> map;
			if(cache.containsKey(CachingDataName.Sort)){
				map = (Map<String,Map>)cache.get(CachingDataName.Sort);
			}else{
				map = new HashMap<String,Map>();
				cache.put(CachingDataName.Sort, map);
			}
			this.putSortDefinitionModelToMap(map,(SortDefinitionModel)item);
		}
	}
	// 从缓存中删除数据项对象
	public synchronized void removeItem(CachingDataName name, Object item){
		if(item == null){ return; }
		if(name == CachingDataName.Synonym && item instanceof SynonymSourceModel){
			if(cache.containsKey(CachingDataName.Synonym)){
				Map<String,SynonymItem> map = (Map<String,SynonymItem>)cache.get(CachingDataName.Synonym);
				SynonymSourceModel source = (SynonymSourceModel)item;
				// The source key is dropped whole; reverse links are only undone for an active
				// two-way definition, matching the case in which putSynonymSourceModelToMap
				// created them.
				map.remove(source.getSource());
				// 启用的双向同义词：以目标词为键的反向同义词中也去掉该源词
				if(SynonymSourceModel.SEARCH_MODE_BOTH_WAY.equals(source.getSearchMode()) && "1".equals(source.getActived()) && source.getSynonymTargetModels() != null){
					for(SynonymTargetModel target : source.getSynonymTargetModels()){
						if(map.containsKey(target.getTarget())){
							map.get(target.getTarget()).getTargets().remove(source.getSource());
						}
					}
				}
			}
		}else if(name == CachingDataName.Sort && item instanceof SortDefinitionModel){
			if(cache.containsKey(CachingDataName.Sort)){
				Map<String,Map> map = (Map<String,Map>)cache.get(CachingDataName.Sort);
				SortDefinitionModel sdModel = (SortDefinitionModel)item;
				String key;
				// Same key rule as putSortDefinitionModelToMap, e.g. library "L" and docType "D"
				// give "L.D", a null library gives "D".
				if(sdModel.getLibrary() != null){
					key = sdModel.getLibrary() + "." + sdModel.getDocType();
				}else{
					key = sdModel.getDocType();
				}
				if(map.containsKey(key)){
					// Only the condition entry is removed; the outer key stays, possibly with an
					// empty inner map.
					map.get(key).remove(sdModel.getConditionString());
				}
			}
		}
	}
	// 从数据源加载所有同义词数据项
	private void loadSynonym(SqlSession session){
		SynonymSourceModelMapper mapper = session.getMapper(SynonymSourceModelMapper.class);
		List<SynonymSourceModel> synonyms = mapper.getAllSynonym();
		// An empty result removes the whole entry, so get returns null for Synonym afterwards.
		if(synonyms.size() > 0){
			// 检索线程会遍历同义词map，用可并发修改的map
			Map<String,SynonymItem> map = new ConcurrentHashMap<String,SynonymItem>();
			for(SynonymSourceModel source : synonyms){
				putSynonymSourceModelToMap(map, source);
			}
			cache.put(CachingDataName.Synonym, map);
		}else{
			// 查询成功后才去掉原有的数据：查询失败时保留原有的缓存
			cache.remove(CachingDataName.Synonym);
		}
	}
	private void putSynonymSourceModelToMap(Map<String,SynonymItem> map, SynonymSourceModel source){
		// A definition without targets adds nothing, not even an empty entry for its source.
		if(source.getSynonymTargetModels() != null && source.getSynonymTargetModels().size() > 0){
			SynonymItem synonymSourceItem;
			if(!map.containsKey(source.getSource())){
				// 新建数据项
				synonymSourceItem = new SynonymItem();
				map.put(source.getSource(), synonymSourceItem);
			}else{
				// 从缓存中取出
				synonymSourceItem = map.get(source.getSource());
			}
			// Overwrite mode marks the source so the query builder drops the source word and keeps
			// only its targets.
			synonymSourceItem.setIgnoreSource(SynonymSourceModel.SEARCH_MODE_OVERWRITE.equals(source.getSearchMode()));
			synonymSourceItem.setActived("1".equals(source.getActived()));
			for(SynonymTargetModel target : source.getSynonymTargetModels()){
				synonymSourceItem.getTargets().add(target.getTarget());
				// 根据搜索模式不同，把同义词关系反方向添加到同义词map中
				if(SynonymSourceModel.SEARCH_MODE_BOTH_WAY.equals(source.getSearchMode()) && synonymSourceItem.getActived()){
					SynonymItem synonymTargetItem;
					if(!map.containsKey(target.getTarget())){
						synonymTargetItem = new SynonymItem();
						map.put(target.getTarget(), synonymTargetItem);
					}else{
						synonymTargetItem = map.get(target.getTarget());
					}
					// Reverse entries are forced to keep-source and active, overriding flags from
					// that word's own definition; whichever definition touches the word last
					// decides its flags.
					synonymTargetItem.setIgnoreSource(false);
					synonymTargetItem.getTargets().add(source.getSource());
					synonymTargetItem.setActived(true);
				}
			}
		}
	}
	// 加载所有排序定义数据
	private void loadSort(SqlSession session){
		SortDefinitionModelMapper mapper = session.getMapper(SortDefinitionModelMapper.class);
		List<SortDefinitionModel> sortDefinitionModels = mapper.getAllSortDefinition();
		if(sortDefinitionModels.size() > 0){
			// 第一层map中的键值为：领域.文件类型（没有领域时只用文件类型），
			// 第二层map中，键值为具体的查询条件的字符串，值是对应的排序数据项对象
			Map<String,Map> map = new HashMap<String,Map>();
			for(SortDefinitionModel sd : sortDefinitionModels){
				// Skipping here also skips the SortDefinitionFilterCache eviction that
				// putSortDefinitionModelToMap would do for these definitions.
				if(sd.getSortOrderModels() == null || sd.getSortOrderModels().size() <= 0){
					continue;
				}
				putSortDefinitionModelToMap(map, sd);
			}
			cache.put(CachingDataName.Sort, map);
		}else{
			cache.remove(CachingDataName.Sort);
		}
	}
	private void putSortDefinitionModelToMap(Map<String,Map> map, SortDefinitionModel sd){
		if(sd != null){
			// The filter cache entry for this condition is handled before the order check, so it
			// runs even for a definition that is then skipped.
			SortDefinitionFilterCache.removeIfChange(sd.getConditionString());
		}
		// Without orders nothing is stored, and any item already cached under this condition is
		// left as it is.
		if(sd.getSortOrderModels() == null || sd.getSortOrderModels().size() <= 0){
			return;
		}
		SortDefinitionItem sortDefinitionItem = new SortDefinitionItem();
		for(SortOrderModel so : sd.getSortOrderModels()){
			// Orders and doc ids are both keyed by the index doc id; forbidden entries keep their
			// order as well.
			sortDefinitionItem.getOrders().put(so.getIndexDocID(), so.getOrderNum());
			sortDefinitionItem.getDocIDs().put(so.getIndexDocID(), so.getDocID());
			if("1".equals(so.getForbidden())){
				sortDefinitionItem.getForbiddenDocIds().add(so.getIndexDocID());
			}
		}
		sortDefinitionItem.setActived("1".equals(sd.getActived()));
		String key;
		if(sd.getLibrary() != null){
			key = sd.getLibrary() + "." + sd.getDocType();
		}else{
			key = sd.getDocType();
		}
		if(!map.containsKey(key)){
			map.put(key, new HashMap<String,SortDefinitionItem>());
		}
		// A second definition with the same key and condition string replaces the first.
		map.get(key).put(sd.getConditionString(), sortDefinitionItem);
	}
}
