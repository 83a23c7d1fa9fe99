/*
 * Wraps one Lucene index directory either as a read-only SearcherManager or as an IndexWriter
 * driven through an NRTManager, chosen by the data source's read-only flag. Writes go through the
 * NRTManager, and searchers handed out after a reopen can see them before any commit. init builds
 * the components and closeAll tears them down, and the constructor's recovery path, reload and
 * exchangeIndex pair these two calls. searchLock is shared by getIndexSearcher,
 * releaseIndexSearcher, reload and exchangeIndex, so no searcher is acquired or released while
 * components are being replaced. Every searcher taken from getIndexSearcher must go back through
 * releaseIndexSearcher.
 */
package com.valletra.lucene.index;

import com.valletra.configuration.ConfigIndex;
import com.valletra.configuration.IndexConfig;
import com.valletra.events.EventArgs;
import com.valletra.events.EventImpl;
import com.valletra.lucene.analysis.mmseg.IntegrateAnalyzer;
import com.valletra.lucene.queryParser.KQueryParser;
import com.valletra.lucene.queryParser.KQueryParserForMultiField;
import com.valletra.lucene.search.SimpleSimilarity;
import com.valletra.replication.handler.ReplicationHandler;
import com.valletra.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.BalancedSegmentMergePolicy;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NRTManager;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.SearcherWarmer;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.wltea.analyzer.lucene.IKAnalyzer;

/**
 * Lucene索引维护核心类
 */
public class Index {
    private static Logger logger = Logger.getLogger(Index.class);
    
    //lucene index writer的最大文档数，默认为5000
    public static final int MAX_DOCS_IN_RAM_DEFAULT = 5000;
    
    //lucene index writer的使用的最大内存大小(以MB为单位)，默认为128M
    public static final double MAX_RAM_SIZE_DEFAULT = 128;
    
    //索引文档的索引写入器
    private IndexWriter indexWriter = null;
    
    //索引更新管理器，可实现更新后立即生效可搜索
    private NRTManager nrtManager = null;
    
    //索引文档的检索器
    private SearcherManager searcherManager = null;
    
    //索引映射信息的配置类
    private ConfigIndex config;
    
    //检索分析时的相似度计算对象
    private Similarity similarity = null;
    
    //索引的只读模式标识，用来启动只读的检索服务
    private Boolean isReadOnly;
    
    /////////////////////////////////////////////
    //public事件，直接作为属性使用。
    /////////////////////////////////////////////
    //索引文件提交时触发该事件
    public EventImpl<EventArgs> commitEventHandler = new EventImpl<EventArgs>();
    
    //索引文件优化时触发该事件
    public EventImpl<EventArgs> optimizeEventHandler = new EventImpl<EventArgs>();
    
    //索引对象销毁时触发该事件
    public EventImpl<EventArgs> closingEventHandler = new EventImpl<EventArgs>();
    
    //索引文件复制配置，用来管理主从复制
    private boolean enableReplication;
    
    //索引文件复制管理器，负责索引文件在主从间的复制工作。
    private ReplicationHandler replicationHandler;
    
    /**
     * 索引删除策略类
     */
    private IndexDeletionPolicyWrapper deletionPolicy = null;
    
    /**
     * 构造函数，创建索引对象。
     * 在启动replication复制的情况下，创建索引复制管理器
     * 
     * @param config 索引配置信息
     * @param enableReplication 是否支持索引复制和索引文件更新
     */
    public Index(ConfigIndex config, boolean enableReplication) {
        this.config = config;
        this.enableReplication = enableReplication;
        
        // The read-only flag is read once and never changed, and it decides which components init
        // builds and closeAll closes.
        this.isReadOnly = config.getDataSource().getReadOnly();
        
        // A Similarity exists only when a default rank is configured, and the same instance is set
        // on the writer config in init and on each searcher handed out.
        if(config.getDefaultRank() != null)
            similarity = new SimpleSimilarity();
        
        //初始化索引文件
        try {
            // On an IOException the partly opened components are closed, the whole index directory
            // is deleted and init runs once more on an empty directory; a second failure is only
            // logged, so the object can remain without working components.
            init();
        } catch (IOException e) {
            //如果索引文件读取有问题的话，删除现有的索引文档，然后重新初始化，当作新的索引文件。
            closeAll();
            FileUtil.delTree(new File(config.getIndexDir()));
            logger.warn("index files read error, deleted.[" + getIndexID() + "]", e);
            
            try {
                init();
            } catch (IOException e1) {
                logger.error("index create failed.[" + getIndexID() + "]", e1);
            }
        }

        //启动了索引复制时，创建索引复制管理器
        if(enableReplication && IndexConfig.getInstance().getConfigReplication() != null){
            // The handler is created after init so it is informed of an initialized index, under
            // the same two conditions init uses to install the replication deletion policy.
            this.replicationHandler = new ReplicationHandler();
            this.replicationHandler.inform(this);
        }
    }
    
    /**
     * 构造函数，创建索引对象。
     * 在启动replication复制的情况下，创建索引复制管理器
     * 
     * @param config 索引配置信息
     */
    public Index(ConfigIndex config) {
        // Replication defaults to enabled, but it still takes effect only when a replication
        // configuration exists.
        this(config, true);
    }
    
    /**
     * 取得与索引对应的lucene分词器
     * 
     * @return Analyzer
     */
    public Analyzer getDefaultAnalyzer(){
        // The Writer type matters for IK, which is then built with false.
        return getDefaultAnalyzer(IndexConfig.AnalyzerType.Writer);
    }
    
    /**
     * 取得与索引对应的lucene分词器
     * 
     * @param at 分词器的应用类型，不同类型或许创建时的参数不同，达到不同效果。
     * @return Analyzer
     */
    public Analyzer getDefaultAnalyzer(IndexConfig.AnalyzerType at){
        return getAnalyzer(config.getAnalyzerName(), at);
    }
    
    /**
     * 取得与索引对应的lucene分词器
     * 
     * @param an 分词器的名称
     * @param at 分词器的应用类型，不同类型或许创建时的参数不同，达到不同效果。
     * @return Analyzer
     */
    public Analyzer getAnalyzer(IndexConfig.AnalyzerName an, IndexConfig.AnalyzerType at){
        //IK分词器
        if(an == IndexConfig.AnalyzerName.IK){
            // Only the Searcher type gets IKAnalyzer(true); every other type gets false, and the
            // MMSEG and Lucene analyzers ignore the type.
            if(at == IndexConfig.AnalyzerType.Searcher)
                return new IKAnalyzer(true);
            else
                return new IKAnalyzer(false);
        }
        
        //MMSEG分词器
        else if(an == IndexConfig.AnalyzerName.MMSEG4J){
            return new IntegrateAnalyzer(true);
        }

        //lucene的SimpleAnalyzer
        else if(an == IndexConfig.AnalyzerName.SIMPLE){
            return new SimpleAnalyzer(Version.LUCENE_35);
        }
        
        //lucene内置的分词器
        else{
            // Any other analyzer name, including null, falls back to StandardAnalyzer.
            return new StandardAnalyzer(Version.LUCENE_35);
        }
    }

    /**
     * 得到KQueryParser，默认的操作符为AND，即只能搜索所有关键词都匹配的文档
     * 
     * @param analyzer 要使用的分词器
     * @param field 默认检索的索引字段
     * @return KQueryParser
     */
    public KQueryParser getKQueryParser(Analyzer analyzer, String field){
        KQueryParser queryParser = new KQueryParser(Version.LUCENE_35, field, analyzer);
        queryParser.setDefaultOperator(KQueryParser.Operator.AND);
        queryParser.setAllowLeadingWildcard(true); //允许 ? or * as the first character
        return queryParser;
    }

    /**
     * 得到KQueryParserForMultiField，默认的操作符为AND，即只能搜索所有关键词都匹配的文档
     * 
     * @param analyzer 要使用的分词器
     * @param fields 默认检索的索引字段数组
     * @return KQueryParserForMultiField
     */
    public KQueryParserForMultiField getMultiFieldKQueryParser(Analyzer analyzer, String[] fields){
        KQueryParserForMultiField queryParser = new KQueryParserForMultiField(Version.LUCENE_35, fields, analyzer);
        queryParser.setDefaultOperator(KQueryParser.Operator.AND);
        queryParser.setAllowLeadingWildcard(true); //允许 ? or * as the first character
        return queryParser;
    }
    
    /**
     * 得到索引搜索器，用来检索文档
     * 
     * @return IndexSearcher
     */
    public IndexSearcher getIndexSearcher(){
        
        //索引交换期间等待锁释放，取得检索器之前不能开始交换
        searchLock.lock();
        try {
            // Taking the lock makes a caller wait while reload or exchangeIndex is closing and
            // replacing searcherManager.
            return acquireIndexSearcher();
        } finally {
            searchLock.unlock();
        }
    }
    
    private IndexSearcher acquireIndexSearcher(){
        IndexSearcher searcher = null;
        
        //只读模式下，返回索引的检索器
        if(isReadOnly){
            // In read-only mode this call never reopens, so it returns the manager's current
            // searcher as it stands.
            searcher = searcherManager.acquire();
        }
        //非只读模式下，返回实时的索引检索器
        else{
            try {
                // In writable mode the manager is refreshed first, so documents added through
                // nrtManager become visible; if the refresh fails it is only logged and the
                // current searcher is still returned.
                searcherManager.maybeReopen();
            } catch (IOException e) {
                logger.error("Get IndexSearcher failed.[" + getIndexID() + "]", e);
            }
            searcher = searcherManager.acquire();
        }
        
        //如果存在排名字段，为检索器指定相似度对象。
        if (this.similarity != null) {
          // The similarity is set again on every acquired searcher, because a reopened manager can
          // return a new searcher instance.
          searcher.setSimilarity(this.similarity);
        }
        
        return searcher;        
    }
    
    /**
     * 释放IndexSearcher
     * 
     * @param searcher 要释放的IndexSearcher
     */
    public void releaseIndexSearcher(IndexSearcher searcher){
        // Release uses the same lock as acquisition, so a searcher is not returned to a manager
        // that is being closed by reload or exchangeIndex.
        searchLock.lock();
        try {
            searcherManager.release(searcher);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        } finally {
            searchLock.unlock();
        }
    }

    /**
     * 得到索引目录下索引文件的版本号
     * 
     * @return 索引文件的版本号
     */
    public long getIndexVersion() {
        // The version belongs to the commit the acquired reader is open on, and 0 is returned if
        // that lookup throws.
        IndexSearcher searcher = getIndexSearcher();
        long version = 0;

        try {
            version = searcher.getIndexReader().getIndexCommit().getVersion();
        } catch (IOException e) {
            logger.error("Unable to get index version : ", e);
        } finally {
            releaseIndexSearcher(searcher);
        }

        return version;
    }
    
    /**
     * 优化索引文件
     */
    public void optimize(){
        try {
            // Listeners are notified only after a successful optimize; a failure is logged and
            // swallowed, unlike in commitAll.
            indexWriter.optimize();
            if(optimizeEventHandler.hasListener())
                optimizeEventHandler.invoke(this, new EventArgs());
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }
    
    /**
     * 提交索引片段文件到索引的根目录下，新索引的文档在提交后可以使用。
     * 
     * @throws RuntimeException 提交失败（如磁盘已满）
     */
    public void commitAll(){
        try {
            // A failed commit is logged and rethrown unchecked, and listeners are notified only on
            // success; dropIndex relies on this throw to report false.
            indexWriter.commit();
            if(commitEventHandler.hasListener())
                commitEventHandler.invoke(this, new EventArgs());
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * 在索引中增加一个文档，索引的分析使用指定的分析器，如果指定的分析器为null，则使用索引的默认分析器
     * 在只读模式下，产生异常。
     * 
     * @param doc 要新增的文档对象
     * @param analyzer 索引文档的lucene分词器
     * @throws Exception 索引新增异常
     */
    public void addDocument(Document doc, Analyzer analyzer) throws Exception{
        // The read-only check comes first because nrtManager is never created in read-only mode; a
        // null document is silently ignored.
        if(isReadOnly)
            throw new Exception("Under ReadOnly mode, not allowed to write index.");
        
        if(doc != null){
            // With a null analyzer, the writer's configured analyzer is used, which init sets to
            // the default Writer-type analyzer.
            if(analyzer != null)
                nrtManager.addDocument(doc, analyzer);
            else
                nrtManager.addDocument(doc);
        } 
    }
    
    /**
     * 删除索引中单个文档
     * 在只读模式下，产生异常。
     * 
     * @param id 要删除的文档id
     * @throws Exception 索引删除异常
     */
    public void deleteDocumentByDocID(String id) throws Exception{
        if(isReadOnly)
            throw new Exception("Under ReadOnly mode, not allowed to write index.");

        // Deletes every document whose "id" term matches exactly, and no match is not an error;
        // the change becomes searchable after a reopen and durable after commitAll.
        nrtManager.deleteDocuments(new Term("id", id));
    }
    
    /**
     * 删除索引中匹配的文档
     * 在只读模式下，产生异常。
     * 
     * @param lql 筛选文档的查询语句LQL
     * @throws Exception 索引删除异常
     */
    public void deleteDocumentByLql(String lql) throws Exception{
    	if(isReadOnly)
            throw new Exception("Under ReadOnly mode, not allowed to write index.");
    	
    	// The LQL is parsed with the default analyzer and the AND operator, and a parse error
    	// propagates to the caller.
    	KQueryParser queryParser = getKQueryParser(getDefaultAnalyzer(), null);
    	Query query = queryParser.parse(lql);
    	nrtManager.deleteDocuments(query);
    }
    
    /**
     * 更新索引中的部分文档
     * 在只读模式下，产生异常。
     * 
     * @param id 要更新的文档内部id
     * @param doc 文档对象
     * @throws Exception 索引文档更新异常
     */
    public void updateDocument(String id, Document doc) throws Exception{
        if(isReadOnly)
            throw new Exception("Under ReadOnly mode, not allowed to write index.");
        // Lucene deletes every document with this "id" term and then adds doc, so an unknown id
        // simply adds the document.
        nrtManager.updateDocument(new Term("id", id), doc); 
    }
    
    /**
     * 删除索引中的全部文档
     * 
     * @return 如果索引删除成功，返回true
     */
    public boolean dropIndex(){
        try {
            // deleteAll is committed so the empty state is durable, then a reopen applying deletes
            // makes searches see it; any exception gives false without undoing the steps already
            // done.
            nrtManager.deleteAll();
            commitAll();
            nrtManager.maybeReopen(true);
            return true;
        } catch (Exception e) {return false;}
    }
    
    /**
     * 关闭所有的关于索引的文件和对象，便于索引目录的迁移或者删除
     */
    private void closeAll(){
        
        // A read-only index owns only a searcher manager.
        if (isReadOnly) {
            if (searcherManager != null) {
                try {
                    searcherManager.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                searcherManager = null;
            }            
        } else {
            // In writable mode the writer, NRTManager and searcher manager are closed in this
            // order, and each reference is set to null even when its close fails, so a later init
            // starts from nothing.
            if (indexWriter != null) {
                try {
                    indexWriter.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
                indexWriter = null;
            }
            
            if (nrtManager != null) {
                try {
                    nrtManager.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                nrtManager = null;
            }
            
            if (searcherManager != null) {
                try {
                    searcherManager.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                searcherManager = null;
            }
        }        
    }
    
    /**
     * 销毁索引对象，释放ram和文件句柄。
     * 
     * @param ignoreClosingEvent closing事件标志   
     */
    public void close(boolean ignoreClosingEvent) {
        // exchangeIndex passes true, so closing an index for a directory swap does not notify
        // closing listeners.
        if (!ignoreClosingEvent && closingEventHandler.hasListener()) {
            closingEventHandler.invoke(this, new EventArgs());
        }

        closeAll();
    }
    
    /**
     * 销毁索引对象，释放ram和文件句柄。
     */
    public void close(){
        close(false);
    }
    
    //索引交换期间阻塞检索的互斥锁
    private final transient ReentrantLock searchLock = new ReentrantLock();

    /**
     * 关闭并重新初始化索引对象，期间阻塞检索
     */
    public void reload() {
        // The lock is held across closeAll and init, so no searcher is acquired between the two; a
        // failed init is only logged.
        searchLock.lock();
        try {
            closeAll();
            init();
        } catch (IOException e) {
            logger.error("index reload failed.[" + getIndexID() + "]", e);
        } finally {
            searchLock.unlock();
        }
    }
    
    /**
     * 重新打开索引检索器，使最新的改动可被检索
     */
    public void reopen(){
        if (nrtManager != null) {
            try {
                // true applies pending deletes in the reopened searcher; failures are logged, and
                // a read-only index has no nrtManager, so this does nothing.
                nrtManager.maybeReopen(true);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }
    
    /**
     * 得到索引中的文档数量，不包括已删除的文档。
     * 
     * @return 文档数量
     */
    public int getDocumentsCount() {
        // numDocs counts live documents only, so deleted documents that have not been merged away
        // are excluded.
        IndexSearcher searcher = getIndexSearcher();
        int count = searcher.getIndexReader().numDocs();
        releaseIndexSearcher(searcher);
        return count;
    }
    
    /**
     * 初始化索引读写以及分析器
     * 
     * @throws IOException 索引文件读取错误
     */
    public void init() throws IOException{
        // CREATE_OR_APPEND opens an existing index in the directory or creates a new one if there
        // is none.
        init(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
    }
    
    /**
     * 初始化索引读写以及分析器
     * 
     * @param openMode 索引文件的打开模式
     * @throws IOException 索引文件读取错误
     */
    public void init(IndexWriterConfig.OpenMode openMode) throws IOException{
        Analyzer analyzer = getDefaultAnalyzer();
        FSDirectory fsDir = FSDirectory.open(new File(config.getIndexDir()));
        // The executor and the warmer stay null and are passed as-is to the managers, so no
        // warming is configured.
        ExecutorService executorService = null;
        SearcherWarmer searcherWarmer = null;
        
        if(isReadOnly){
            
            //索引目录为空时，先创建一个空索引，以便打开检索器
            if (!fsDir.fileExists("segments.gen")) {
                IndexWriterConfig tempWriterConfig = new IndexWriterConfig(Version.LUCENE_35, analyzer);
                IndexWriter tempIndexWriter = new IndexWriter(fsDir, tempWriterConfig);
                tempIndexWriter.close();
            }
            
            searcherManager = new SearcherManager(fsDir, searcherWarmer, executorService); 
        }else{
            
            // Only the writable branch applies the caller's openMode.
            IndexWriterConfig writerConfig = new IndexWriterConfig(Version.LUCENE_35, analyzer);

            //设置索引的打开模式
            writerConfig.setOpenMode(openMode);
            
            //内存缓冲的文档数和大小
            writerConfig.setMaxBufferedDocs(MAX_DOCS_IN_RAM_DEFAULT);
            // The writer flushes when either 5000 documents or 128 MB are buffered, whichever is
            // reached first.
            writerConfig.setRAMBufferSizeMB(MAX_RAM_SIZE_DEFAULT);
            
            BalancedSegmentMergePolicy mergePolicy = new BalancedSegmentMergePolicy();
            writerConfig.setMergePolicy(mergePolicy);
            
            if(similarity != null){
                // Index-time norms are computed with the same Similarity that acquireIndexSearcher
                // sets for scoring.
                writerConfig.setSimilarity(this.similarity);
            }
            
            //在启动索引复制的模式下，创建自定义的索引删除策略类。
            if(enableReplication && IndexConfig.getInstance().getConfigReplication() != null){
                // The wrapper is kept in a field so getDeletionPolicy can expose it; init runs
                // before the constructor creates the ReplicationHandler.
                this.deletionPolicy = new IndexDeletionPolicyWrapper(new KSearchDeletionPolicy());
                writerConfig.setIndexDeletionPolicy(this.deletionPolicy);
            }
           
            indexWriter = new IndexWriter(fsDir, writerConfig);
            // The searcher manager comes from the NRTManager, so acquireIndexSearcher's
            // maybeReopen can see uncommitted changes from this writer.
            nrtManager = new NRTManager(indexWriter, executorService, searcherWarmer);
            searcherManager = nrtManager.getSearcherManager(false);
        }
    }
    
    /**
     * 返回索引ID
     * 
     * @return 索引ID
     */
    public String getIndexID(){
        return config.getId();
    }
    
    /**
     * 返回索引的配置类
     * 
     * @return 索引的配置类
     */
    public ConfigIndex getConfig() {
        return config;
    }
    
    /**
     * 判断索引中是否存在文档
     * 
     * @return 索引中有文档时返回true
     */
    public Boolean exists(){
        IndexSearcher indexSearcher = null;
        
        try {
            indexSearcher = getIndexSearcher();
            // Only live documents count, and the searcher is released in finally even if numDocs
            // throws.
            return indexSearcher.getIndexReader().numDocs() > 0;
        } finally{
            if (indexSearcher != null) {
                releaseIndexSearcher(indexSearcher);
            }
        }
    }
    
    /**
     * 将新索引中的文件与老索引中的文件交换，为全量索引更新的方式。
     * 
     * @param newIndex 新索引对象
     * @throws IOException 交换失败，索引已重新打开
     */
    public void exchangeIndex(Index newIndex) throws IOException{
        // The lock is held for the whole swap, and reload can lock it again on failure because
        // ReentrantLock is reentrant for the same thread.
        searchLock.lock();
        try {
            File fileIndexDir = new File(config.getIndexDir());
            File fileNewIndexDir = new File(newIndex.getConfig().getIndexDir());
            // If either directory is missing, nothing happens and no error is raised.
            if(fileIndexDir.exists() && fileNewIndexDir.exists()){
                // Both indexes are closed without closing events before the files are touched;
                // this index's directory is then deleted, the new directory is moved into its
                // place, and init reopens it.
                close(true);
                newIndex.close(true);
                FileUtils.deleteDirectory(fileIndexDir);
                FileUtils.moveDirectory(fileNewIndexDir, fileIndexDir);
                init();
            }
        } catch (IOException e) {
            logger.error("index exchangeIndexFiles failed.[" + getIndexID() + "]", e);
            // After a failure, reload reopens whatever is now in this directory, and the original
            // exception is still thrown to the caller.
            reload();
            throw e;
        } finally{
            searchLock.unlock();
        }
    }

    /**
     * 返回自定义索引删除策略包装类
     * @return 索引删除策略包装类，未启用索引复制时为null
     */
    public IndexDeletionPolicyWrapper getDeletionPolicy() {
        // Null unless init ran with replication enabled and configured.
        return deletionPolicy;
    }
    
    public ReplicationHandler getReplicationHandler() {
        return replicationHandler;
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Finalization calls close(false), so closing listeners are notified during garbage
        // collection; closeAll has already nulled closed components, so they are not closed twice.
        close(false);
    }
}
