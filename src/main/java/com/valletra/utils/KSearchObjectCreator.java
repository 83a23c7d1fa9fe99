/*
 * Builds per-index indexing helpers. createDocumentFactory finds a DocumentFactory by reflection
 * from the index's configured class path and ID, passing along another index when the config names
 * one as its repository, then sets its collection and field storage. createBatchIndexWriter picks
 * a multi-source writer when the import config lists repositories; otherwise it builds a
 * single-source writer and gives it a reflected data repository class.
 */
package com.valletra.utils;

import com.valletra.configuration.ConfigRepository;
import com.valletra.lucene.document.DocumentFactory;
import com.valletra.lucene.index.DBSourceBatchIndexWriter;
import com.valletra.lucene.index.IBatchIndexWriter;
import com.valletra.lucene.index.Index;
import com.valletra.lucene.index.IndexCollection;
import com.valletra.lucene.index.MultiDBSourceBatchIndexWriter;

import java.util.List;

import org.apache.lucene.document.Field;

public class KSearchObjectCreator {

	/**
	 * 通过类名约定，反射创建DocumentFactory对象
	 * @param index
	 * @return DocumentFactory，找不到时为null
	 */
	public static DocumentFactory createDocumentFactory(Index index)
	{
		Index repositoryIndex = null;
		// If the repository ID is set but IndexCollection has no such index, repositoryIndex stays
		// null and the plain lookup below is used.
		if(index.getConfig().getRepositoryIndexId() != null)
		{
			repositoryIndex = IndexCollection.getInstance().get(index.getConfig().getRepositoryIndexId());
		}
		
		DocumentFactory df = null;
		if(repositoryIndex == null)
		{
			df = ExtensionableObjectUtil.getDocumentFactory(
					index.getConfig().getClassPath(), index.getIndexID());
		}
		else
		{
			df = ExtensionableObjectUtil.getDocumentFactory(
					index.getConfig().getClassPath(), index.getIndexID(), repositoryIndex);
		}
		
		// When no factory is found, null is returned unchanged, so callers must check for it.
		if(df != null){
			df.setCollection( index.getIndexID() );
			// When summaries are read back from the database, field values are not stored in the
			// index (Store.NO); otherwise they are stored.
			df.setFieldStore(
					index.getConfig().getDataSource().getSummaryFromDB() ?
					Field.Store.NO :
					Field.Store.YES );
		}
		
		return df;
	}
	
	/**
	 * 创建批量IndexWriter
	 * @param index 索引配置对象
	 * @return IBatchIndexWriter
	 */
	public static IBatchIndexWriter createBatchIndexWriter(Index index)
	{
		IBatchIndexWriter indexWriter = null;
		List<ConfigRepository> selfSettingRepositories = index.getConfig().getDataImport().getRepositories();
		// A null list and an empty list both lead to the single-source branch.
		if(selfSettingRepositories != null && selfSettingRepositories.size()!=0)
		{
			MultiDBSourceBatchIndexWriter multiDbSourceIndexWriter = new MultiDBSourceBatchIndexWriter( index );
			multiDbSourceIndexWriter.setDataRepositoryClass(selfSettingRepositories);
			indexWriter = multiDbSourceIndexWriter;
		}
		else
		{
			DBSourceBatchIndexWriter dbSourceIndexWriter = new DBSourceBatchIndexWriter( index );
			//反射数据仓库类
			Class dataRepository = ExtensionableObjectUtil.getDataRepositoryClass(
					index.getConfig().getClassPath(), index.getIndexID());
			// If no repository class is found, the writer is returned without one being set.
			if(dataRepository != null)
			{
				dbSourceIndexWriter.setDataRepositoryClass(dataRepository);
			}
			indexWriter = dbSourceIndexWriter;
		}
		return indexWriter;
	}
}
