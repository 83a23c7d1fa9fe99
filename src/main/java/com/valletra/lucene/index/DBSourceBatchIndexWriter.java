/*
 * Builds a Lucene index from database rows that are read through a data repository class chosen at
 * runtime. toIndex either runs an incremental pass or a full build. The incremental pass deletes,
 * updates and then adds documents by ID lists and mirrors each change in a synchronize table. The
 * full build writes into the live index, a supplied index or a fresh timestamped directory that is
 * exchanged in after the final repository has been written. totalCount and processedCount are
 * reset per phase and reported to listeners, and indexLuceneOPDM is reused as the parameter object
 * for every synchronize-table statement. addDoc indexes one pending document outside a batch and
 * shares the isRunning flag with toIndex.
 */
package com.valletra.lucene.index;

import com.valletra.configuration.ConfigIndex;
import com.valletra.configuration.ConfigRepository;
import com.valletra.events.EventArgs;
import com.valletra.model.DataModel;
import com.valletra.model.PageModel;
import com.valletra.repository.DBProcessingType;
import com.valletra.repository.DBUtils;
import com.valletra.repository.DataContext;
import com.valletra.repository.DataRepository;
import com.valletra.repository.IndexTableRepository;
import com.valletra.utils.Consts;
import com.valletra.utils.MessageUtil;
import com.valletra.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.springframework.beans.BeanUtils;

/**
 * toIndex reads the configuration fields below directly as it runs, so the setters should be
 * called before a run starts.
 */
public class DBSourceBatchIndexWriter extends AbstractBatchIndexWriter {
    private static Logger logger = Logger.getLogger(DBSourceBatchIndexWriter.class);
    //分页读取，每页记录数
    protected static final int RECORDS_COUNT_IN_PAGE = 1000;
    //索引写线程数
    protected static final int INDEX_WRITER_THREAD_COUNT = 4;

    //数据仓储(或数据库访问)类
    protected Class dataRepositoryClass = DataRepository.class;
    /**
     * Any value other than ByPage makes full builds load every row at once through
     * toIndexReadOnce.
     */
    protected ConfigRepository.ReadMode readMode = ConfigRepository.ReadMode.ByPage;
    //数据库操作类型
    protected DBProcessingType DB_TYPE_DEFAULT = DBProcessingType.Indexing;
    /**
     * Selects the session type for the data repository statements, while synchronize-table
     * statements always use DBProcessingType.Indexing. addDoc opens a second session only when
     * this differs from DB_TYPE_DEFAULT.
     */
    protected DBProcessingType dbType = DB_TYPE_DEFAULT;
    /**
     * When false, a full build always writes to a separate index and leaves it in newIndex instead
     * of exchanging it, so a later writer given that index through setNewIndex can keep appending.
     */
    protected Boolean isFinal = true;
    //demand加载时
    protected Index newIndex = null;

    public DBSourceBatchIndexWriter(Index index) {
        super(index);
    }

    /**
     * Derives docType from the class simple name by removing every "DataRepository" and
     * lowercasing the first letter, e.g. ArticleDataRepository becomes "article". The name must
     * keep at least one character after removal, or substring throws.
     */
    public void setDataRepositoryClass(Class drClass) {
        this.dataRepositoryClass = drClass;
        String docType = dataRepositoryClass.getSimpleName();
        docType = docType.replace("DataRepository", "");
        docType = docType.substring(0, 1).toLowerCase() + docType.substring(1);
        this.indexLuceneOPDM.setDocType(docType);
    }

    public void setReadMode(ConfigRepository.ReadMode readMode) {
        this.readMode = readMode;
    }

    public void setDbType(DBProcessingType dbType) {
        this.dbType = dbType;
    }

    public void setFinal(Boolean aFinal) {
        isFinal = aFinal;
    }

    public Index getNewIndex() {
        return newIndex;
    }

    //for demand加载
    public void setNewIndex(Index newIndex) {
        // A supplied index becomes the target of the next full build, which is exchanged into the
        // live index only if isFinal is true.
        this.newIndex = newIndex;
    }

    /**
     * Returns without any status change when no repository class is set. Otherwise it ends in
     * exactly one of Error or Success, and the finally block always runs first.
     */
    @Override
    protected void toIndex() {
        if (dataRepositoryClass == null) {
            return;
        }
        changeStatus(IndexWriteStatus.Preparing, true);
        Date startTime = new Date();
        // Document 工厂初始化
        documentFactory.init();
        try {
            // Stamps the index directory with the start time of the run, not its end time, before
            // any document is written.
            LastIndexTime lastIndexTime = new LastIndexTime(index.getConfig().getIndexDir());
            lastIndexTime.update(startTime);

            boolean enableSynchronize = index.getConfig().getDataImport().getSynchronize();
            //启用同步时创建同步表
            if (enableSynchronize) {
                // Runs on every write while synchronization is enabled, so the statement is issued
                // again even if the table already exists.
                DBUtils.update(DBProcessingType.Indexing, IndexTableRepository.class, "createSynchronizeTable", indexLuceneOPDM);
            }
            //增量索引
            if (type == IndexWriteType.Increase) {
                //逐个删除删除索引库中的删除数据
                changeStatus(IndexWriteStatus.IndexDeleting, true);
                //获取待删除文档的id
                List<String> deletingIDs = DBUtils.selectList(dbType, dataRepositoryClass, "getDeletingIDs", null);
                logger.info(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE, "index.writer.info.deleteDocNum", index.getIndexID(), deletingIDs.size()));
                // The counters are reset for each phase, so listeners see separate progress for
                // deletions, updates and additions, e.g. 40 of 40, then 0 of 12.
                totalCount = deletingIDs.size();
                processedCount = 0;
                for (String id : deletingIDs) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE, "index.writer.info.deleteDoc", index.getIndexID(), id));
                    }
                    // The Lucene document is removed first and its synchronize-table row second.
                    index.deleteDocumentByDocID(id);
                    //同时同步表中要删除
                    indexLuceneOPDM.setId(id);
                    DBUtils.delete(DBProcessingType.Indexing, IndexTableRepository.class, "deleteDoc", indexLuceneOPDM);
                    processedCount++;
                    if (indexCreateEventHandler.hasListener()) {
                        indexCreateEventHandler.invoke(this, new EventArgs());
                    }
                }
                //逐个更新索引库中的更新数据
                changeStatus(IndexWriteStatus.IndexUpdating, true);
                //获取待更新文档的id
                List<String> updatingIDs = DBUtils.selectList(dbType, dataRepositoryClass, "getUpdatingIDs", null);
                logger.info(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE, "index.writer.info.updateDocNum", index.getIndexID(), updatingIDs.size()));
                totalCount = updatingIDs.size();
                processedCount = 0;
                for (String id : updatingIDs) {
                    DataModel model = DBUtils.selectOne(dbType, dataRepositoryClass, "getDocument", id);
                    // A null model or empty id is logged and skipped but still counted, so
                    // processedCount still reaches totalCount.
                    if (model != null && !StringUtil.isNullOrEmpty(model.getId())) {
                        Document doc = documentFactory.create(model);
                        if (logger.isDebugEnabled()) {
                            logger.debug(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE, "index.writer.info.updateDoc", index.getIndexID(), id, doc.getBoost()));
                        }
                        // An update is a delete of the old document followed by an add of a
                        // freshly built one.
                        index.deleteDocumentByDocID(id);
                        index.addDocument(doc, indexAnalyzer);

                        indexLuceneOPDM.setId(id);
                        indexLuceneOPDM.setLastUpdatedDate(model.getLastUpdatedDate());
                        DBUtils.update(DBProcessingType.Indexing, IndexTableRepository.class, "updateDoc", indexLuceneOPDM);
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE, "index.writer.info.readError", index.getIndexID(), id));
                        }
                    }
                    processedCount++;
                    if (indexCreateEventHandler.hasListener()) {
                        indexCreateEventHandler.invoke(this, new EventArgs());
                    }
                }
                //逐个添加索引库中的添加数据
                changeStatus(IndexWriteStatus.IndexCreating, true);
                //获取待添加文档的id
                List<String> addingIDs = DBUtils.selectList(dbType, dataRepositoryClass, "getAddingIDs", null);
                logger.info(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE, "index.writer.info.createDocNum", index.getIndexID(), addingIDs.size()));
                totalCount = addingIDs.size();
                processedCount = 0;
                for (String id : addingIDs) {
                    DataModel model = DBUtils.selectOne(dbType, dataRepositoryClass, "getDocument", id);
                    if (model != null && !StringUtil.isNullOrEmpty(model.getId())) {
                        Document doc = documentFactory.create(model);
                        if (logger.isDebugEnabled()) {
                            logger.debug(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE, "index.writer.info.createDoc", index.getIndexID(), id, doc.getBoost()));
                        }
                        index.addDocument(doc, indexAnalyzer);

                        indexLuceneOPDM.setId(id);
                        indexLuceneOPDM.setLastUpdatedDate(model.getLastUpdatedDate());
                        // Records the new document in the synchronize table with the row's
                        // last-updated date, in contrast to the updateDoc statement used in the
                        // update phase.
                        DBUtils.insert(DBProcessingType.Indexing, IndexTableRepository.class, "insertDoc", indexLuceneOPDM);
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE, "index.writer.info.readError", index.getIndexID(), id));
                        }
                    }
                    processedCount++;
                    if (indexCreateEventHandler.hasListener()) {
                        indexCreateEventHandler.invoke(this, new EventArgs());
                    }
                }
                // Only one commit covers all three phases, and an exception in any phase jumps to
                // the catch block without reaching it.
                index.commitAll();
            }
            //创建索引与创建所有
            else {
                // The target is newIndex if one was supplied. Otherwise a new directory is used
                // when the live index exists or more repositories follow, and the live index
                // itself is used only when neither holds.
                Index realIndex = null;
                if (newIndex != null) {
                    realIndex = this.newIndex;
                } else {
                    if (index.exists() || !isFinal) {
                        //索引已存在，或后面还有数据仓库要写入时，在新目录中创建索引
                        ConfigIndex newConfigIndex = new ConfigIndex();
                        BeanUtils.copyProperties(index.getConfig(), newConfigIndex);
                        // The folder name gets "." plus a 14-digit yyyyMMddHHmmss stamp. Locale.US
                        // keeps the digits ASCII, and two builds within the same second would
                        // produce the same name.
                        String newIndexFolder = newConfigIndex.getIndexFolderName() + "." + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
                        newConfigIndex.setIndexFolderName(newIndexFolder);

                        this.newIndex = new Index(newConfigIndex, false);
                        LastIndexTime lastNewIndexTime = new LastIndexTime(this.newIndex.getConfig().getIndexDir());
                        lastNewIndexTime.update(startTime);
                        realIndex = this.newIndex;
                    } else {
                        realIndex = this.index;
                    }
                }
                // Only CreateAll clears the synchronize table, and CreateIndexOnly leaves its rows
                // in place.
                if (enableSynchronize && type == IndexWriteType.CreateAll) {
                    //清空同步表
                    DBUtils.delete(DBProcessingType.Indexing, IndexTableRepository.class, "deleteAll", indexLuceneOPDM);
                }
                //分页读取
                if (readMode == ConfigRepository.ReadMode.ByPage) {
                    toIndexReadByPage(realIndex);
                } else {
                    toIndexReadOnce(realIndex);
                }
                // The table is refilled from the data repository after all documents are written
                // but before the commit.
                if (type == IndexWriteType.CreateAll && enableSynchronize) {
                    changeStatus(IndexWriteStatus.SynchronizeTableCreating, true);
                    DBUtils.insert(this.dbType, this.dataRepositoryClass, "synchronizeTable", null);
                }
                realIndex.commitAll();
                // A non-final writer keeps newIndex uncommitted to the live index so a later
                // writer can continue it.
                if (this.isFinal && this.newIndex != null) {
                    index.exchangeIndex(this.newIndex);
                    this.newIndex = null;
                }
            }
        } catch (Exception ex) {
            // Any index still held in newIndex is closed and dropped, including one supplied
            // through setNewIndex, so the next run does not reuse it.
            changeStatus(IndexWriteStatus.Error, true);
            logger.error(ex.getMessage(), ex);
            if (newIndex != null) {
                newIndex.close(true);
                this.newIndex = null;
            }
            // This return still runs the finally block but skips the Success status.
            return;
        } finally {
            documentFactory.release();
            Date endTime = new Date();
            // The elapsed time is kept in milliseconds and logged in seconds, e.g. 2500 is logged
            // as "2.5s".
            pastTime = endTime.getTime() - startTime.getTime();
            // Clearing the flag here lets addDoc run again.
            isRunning = false;
            logger.info(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE, "index.writer.info.pasttime", index.getIndexID(), (float) pastTime / 1000 + "s"));
        }
        changeStatus(IndexWriteStatus.Success, true);
    }


    protected void toIndexReadByPage(Index index) throws Exception {
        changeStatus(IndexWriteStatus.IndexCreating, true);
        //读取数据
        if (type == IndexWriteType.CreateIndexOnly) {
            // The count statement depends on the write type. For any other type totalCount keeps
            // its previous value, and a null count would fail on unboxing.
            totalCount = (Integer) DBUtils.selectOne(dbType, dataRepositoryClass, "getAllDocumentsCount", null);
        } else if (type == IndexWriteType.CreateAll) {
            totalCount = (Integer) DBUtils.selectOne(dbType, dataRepositoryClass, "getAddingDocumentsCount", null);
        }
        processedCount = 0;
        logger.info(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE, "index.writer.info.createDocNum", index.getIndexID(), totalCount));
        // Pages are numbered from 1, e.g. 2500 rows give ceil(2.5) = 3 pages. A count of zero
        // gives no pages and no getDocuments query.
        int pagesCount = (int) Math.ceil((double) totalCount / RECORDS_COUNT_IN_PAGE);
        PageModel pageModel = new PageModel();
        pageModel.setPageSize(RECORDS_COUNT_IN_PAGE);
        for (int pageNo = 1; pageNo <= pagesCount; pageNo++) {
            pageModel.setPageNo(pageNo);
            logger.info(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE, "index.writer.info.readByPage", index.getIndexID(), pageModel.toString()));
            List<DataModel> models = DBUtils.selectList(dbType, dataRepositoryClass, "getDocuments", pageModel);
            // A null page is skipped. Unlike the incremental path, models are not checked for a
            // null or empty id before documents are built.
            if (models != null) {
                logger.info(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE, "index.writer.info.writeByPage", index.getIndexID()));
                for (DataModel model : models) {
                    Document doc = documentFactory.create(model);
                    if (logger.isDebugEnabled()) {
                        logger.debug(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE, "index.writer.info.createDoc", index.getIndexID(), model.getId(), doc.getBoost()));
                    }
                    index.addDocument(doc, indexAnalyzer);
                    processedCount++;
                    if (indexCreateEventHandler.hasListener()) {
                        indexCreateEventHandler.invoke(this, new EventArgs());
                    }
                }
            }
        }
    }

    /**
     * Holds the whole result set in memory. The list must be non-null, because its size is read
     * before the loop.
     */
    protected void toIndexReadOnce(Index index) throws Exception {
        changeStatus(IndexWriteStatus.DataLoading, true);
        //读取数据
        List<DataModel> models = DBUtils.selectList(dbType, dataRepositoryClass, "getAllDocuments", null);
        totalCount = models.size();
        processedCount = 0;
        logger.info(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE, "index.writer.info.createDocNum", index.getIndexID(), models.size()));
        // Status moves from DataLoading to IndexCreating only after the query returns, so
        // listeners can tell the read apart from the writes.
        changeStatus(IndexWriteStatus.IndexCreating, true);
        for (DataModel model : models) {
            Document doc = documentFactory.create(model);
            if (logger.isDebugEnabled()) {
                logger.debug(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE, "index.writer.info.createDoc", index.getIndexID(), model.getId(), doc.getBoost()));
            }
            index.addDocument(doc, indexAnalyzer);
            processedCount++;
            if (indexCreateEventHandler.hasListener()) {
                indexCreateEventHandler.invoke(this, new EventArgs());
            }
        }
    }

    //将单个待添加文档写入索引，并在同步表中记录
    public ReturnStatus addDoc(String docID) {
        // Refuses with IllegalParameter unless synchronization is on. Otherwise it returns
        // InRunning while another write holds isRunning, Failed when docID is not pending
        // addition, ExceptionOccurred on any error and Success after the commit.
        if (!index.getConfig().getDataImport().getSynchronize()) {
            logger.info("Configuration[synchronize=false],addDoc command forbidden.");
            return ReturnStatus.IllegalParameter;
        }
        ReturnStatus rs = ReturnStatus.InRunning;
        if (!isRunning) {
            isRunning = true;
            rs = ReturnStatus.Failed;

            documentFactory.init();

            // Sessions are opened directly so that all mapper calls for a database share one
            // session. A second session for the synchronize table is opened only when dbType is
            // not Indexing.
            SqlSession dataSession = DataContext.getInstance().getSqlSession(this.dbType);
            SqlSession indexSession = null;
            if (!this.dbType.equals(this.DB_TYPE_DEFAULT)) {
                indexSession = DataContext.getInstance().getSqlSession(this.DB_TYPE_DEFAULT);
            }
            try {
                DataRepository dbr = (DataRepository) dataSession.getMapper(this.dataRepositoryClass);
                IndexTableRepository itr;
                if (indexSession == null) {
                    // When both repositories live in the same database, the synchronize-table
                    // mapper comes from the data session.
                    itr = dataSession.getMapper(IndexTableRepository.class);
                } else {
                    itr = indexSession.getMapper(IndexTableRepository.class);
                }

                // Membership in the full list of pending IDs confirms that docID is still waiting
                // to be added, and the list is searched linearly.
                List<String> addingIDs = dbr.getAddingIDs();
                if (addingIDs.contains(docID)) {
                    DataModel model = dbr.getDocument(docID);
                    Document doc = documentFactory.create(model);
                    if (logger.isDebugEnabled()) {
                        logger.debug(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE, "index.writer.info.createDoc", index.getIndexID(), docID, doc.getBoost()));
                    }
                    index.addDocument(doc, indexAnalyzer);

                    indexLuceneOPDM.setId(docID);
                    indexLuceneOPDM.setLastUpdatedDate(model.getLastUpdatedDate());
                    // The synchronize row is inserted before the index commit, and each single
                    // added document gets its own commit.
                    itr.insertDoc(indexLuceneOPDM);
                    index.commitAll();
                    rs = ReturnStatus.Success;
                } else {
                    logger.info(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE, "index.writer.info.readError", index.getIndexID(), docID));
                }
            } catch (Exception ex) {
                rs = ReturnStatus.ExceptionOccurred;
                logger.error(ex.getMessage(), ex);
            } finally {
                // Both sessions are closed, the factory is released and isRunning is cleared on
                // every path, including errors.
                dataSession.close();
                if (indexSession != null) {
                    indexSession.close();
                }
                documentFactory.release();
                isRunning = false;
            }
        }
        return rs;
    }

}
