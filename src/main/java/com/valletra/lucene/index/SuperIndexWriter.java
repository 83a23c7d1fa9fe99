/*
 * Builds a Lucene index from database records with one reader thread and several writer threads
 * sharing a queue. The feeder reads DataModel records through a MyBatis mapper, either page by
 * page or by streaming one query over JDBC, and adds them to a synchronized queue whose soft cap
 * comes from the page size and thread count. Each writer takes models from the queue, turns them
 * into Lucene Documents with its own DocumentFactory and adds them to the Index, exiting when the
 * queue is empty and the feeder has ended. start() polls every second and returns once the active
 * writer count drops to zero, after which hasException() reports document or feeder failures.
 * setReadingPageSize must be called before start() because start() passes the page size to the
 * feeder.
 */
package com.valletra.lucene.index;

import com.valletra.lucene.document.DocumentFactory;
import com.valletra.model.DataModel;
import com.valletra.model.PageModel;
import com.valletra.repository.DataRepository;
import com.valletra.utils.Consts;
import com.valletra.utils.KSearchObjectCreator;
import com.valletra.utils.MessageUtil;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;

public class SuperIndexWriter {
    private static Logger logger = Logger.getLogger(SuperIndexWriter.class);
    /**
     * Per-thread queue allowance used only in streaming mode, when pageSize is not positive.
     */
    private static final int DEFAULT_RECORDS_COUNT_IN_PAGE = 1000;
    /**
     * Writer count used when start() receives zero or a negative number.
     */
    private static final int DEFAULT_THREAD_SIZE = 5;

    /**
     * Incremented at the top of each writer's run() and decremented in its finally block; start()
     * waits for this to reach zero.
     */
    private AtomicInteger activeThreads = new AtomicInteger(0);
    /**
     * Number of writers currently sleeping on an empty queue; it is only reported in the progress
     * log.
     */
    private AtomicInteger spinWaiting = new AtomicInteger(0);
    /**
     * Counts documents that failed to build or write; any non-zero value makes hasException()
     * true.
     */
    private AtomicInteger errors = new AtomicInteger(0);
    private DataModelQueue dataModelQueue;
    private QueueFeeder feeder;
    private Index index;
    private SqlSession session;
    /**
     * Mapper type: cast to DataRepository in paging mode, and its name prefixes the statement id
     * in streaming mode.
     */
    private Class drClass;
    /**
     * Zero unless set, and zero selects readOnce().
     */
    private int pageSize;

    public SuperIndexWriter(Index index, SqlSession session, Class drClass) {
        this.index = index;
        this.session = session;
        this.drClass = drClass;
    }

    private static class DataModelQueue {
        private String indexID;
        /**
         * Running total of models ever added; removals and emptyQueue() do not lower it, so it
         * measures rows read so far.
         */
        private int dataLoaded = 0;

        public DataModelQueue(String indexID) {
            this.indexID = indexID;
        }

        List<DataModel> queue = Collections.synchronizedList(new LinkedList<DataModel>());

        public synchronized int emptyQueue() {
            int presize = queue.size();
            queue.clear();
            return presize;
        }

        public int getSize() {
            return queue.size();
        }

        public int getDataLoaded() {
            return dataLoaded;
        }

        /**
         * A null model is ignored, so neither the list nor dataLoaded changes.
         */
        public synchronized void addDataModel(DataModel model) {
            if (model == null)
                return;
            queue.add(model);
            dataLoaded++;
        }

        public synchronized void addDataModels(List<DataModel> models) {
            if (models == null)
                return;

            queue.addAll(models);
            dataLoaded += models.size();
        }

        /**
         * Returns null when empty, which writers treat as "nothing available yet" rather than end
         * of data.
         */
        public synchronized DataModel getDataModel() {
            DataModel model = null;
            if (queue.size() == 0)
                return null;

            try {
                // Head removal, so models leave in the order the feeder added them; a failure is
                // logged and null returned.
                model = queue.remove(0);
            } catch (Exception e) {
                logger.error(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE,
                        "index.error.remove.dataModelQueue", indexID), e);
            }

            return model;
        }
    }

    private static class QueueFeeder extends Thread {
        private SqlSession session;
        private Class drClass;
        private DataModelQueue queue;
        private int pageSize;
        /**
         * Soft cap: the feeder refills only while the size is below it, but adds a whole page at
         * once. For example, with cap 3000, size 2500 and pageSize 1000, it adds a page and the
         * size becomes 3500.
         */
        private int queueSize;
        /**
         * Set on any read failure; hasException() reads it from another thread.
         */
        private boolean exception = false;
        private String indexID;

        public QueueFeeder(SqlSession session, Class drClass, int pageSize,
                DataModelQueue queue, int queueSize) {
            this.session = session;
            this.drClass = drClass;
            this.pageSize = pageSize;
            this.queue = queue;
            this.queueSize = queueSize;
        }

        public void setIndexID(String indexID) {
            this.indexID = indexID;
        }

        public void readByPage() {
            DataRepository dbr = (DataRepository) session.getMapper(drClass);
            int totalCount = dbr.getAllDocumentsCount();

            logger.info(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE,
                    "index.writer.info.createDocNum", indexID, totalCount));

            // For example, 2500 rows with pageSize 1000 gives ceil(2.5) = 3 pages, while 0 rows
            // gives 0 pages and the loop is skipped.
            int pagesCount = (int) Math
                    .ceil((double) totalCount / (double) pageSize);

            // Pages are numbered from 1; how pageNo maps to rows is left to the mapper's
            // getDocuments.
            int pageNo = 1;
            PageModel pageModel = new PageModel();

            pageModel.setPageSize(pageSize);

            while (pageNo <= pagesCount) {
                int feed = queueSize - queue.getSize();
                if (feed <= 0) {
                    try {
                        // sleep while queue is full.
                        Thread.sleep(1000);
                    } catch (Exception e) {

                    }
                    // Rechecks the room without advancing pageNo, so no page is skipped while the
                    // queue is full.
                    continue;
                }

                while ((feed > 0) && (pageNo <= pagesCount)) {
                    try {
                        pageModel.setPageNo(pageNo);
                        List<DataModel> models = dbr.getDocuments(pageModel);

                        logger.info(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE,
                                "index.writer.info.readByPage", indexID,
                                pageModel.toString()));

                        if (models != null) {
                            this.queue.addDataModels(models);
                            // Room shrinks by the rows actually returned; an empty list leaves
                            // feed unchanged and the loop moves on to the next page.
                            feed -= models.size();
                        }
                        pageNo++;

                        // Clears the session's local cache after each page so earlier pages'
                        // results are not kept by the session.
                        this.session.clearCache();
                    } catch (Exception e) {
                        logger.error(
                                MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE,
                                        "index.error.read.byPage", indexID,
                                        pageNo), e);
                        // Stops reading at the failed page; writers drain what is queued and exit
                        // once this thread has ended.
                        exception = true;
                        return;
                    }
                }
            }
        }

        /**
         * Streams the mapper's getAllDocuments statement over the session's raw connection and
         * fills each model by reflection instead of through MyBatis result mapping.
         */
        private void readOnce() {
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {

                // Mapper statements are registered under the interface's fully qualified name plus
                // the method name.
                String statementKey = this.drClass.getName() + ".getAllDocuments";
                MappedStatement statement = this.session.getConfiguration()
                        .getMappedStatement(statementKey);
                // No parameter object is passed, so the statement must need no parameters.
                String sql = statement.getBoundSql(null).getSql();

                List<ResultMap> resultMaps = statement.getResultMaps();
                // The first result map's type must be a DataModel with a public no-argument
                // constructor, because newInstance() creates each row's model.
                Class resultModelClass = resultMaps.get(0).getType();

                ps = this.session.getConnection().prepareStatement(sql);
                ps.setFetchSize(Integer.MIN_VALUE);
                rs = ps.executeQuery();

                ResultSetMetaData rsmd = rs.getMetaData();
                int counts = rsmd.getColumnCount();
                String[] columnNames = new String[counts];
                for (int i = 0; i < counts; i++) {
                    // JDBC columns are 1-based; labels are stored 0-based and used below to read
                    // values by name.
                    columnNames[i] = rsmd.getColumnLabel(i + 1);
                }

                // getMethods() includes inherited public methods; each column searches this array
                // linearly.
                Method methods[] = resultModelClass.getMethods();

                boolean hasMore = true;
                while (hasMore) {
                    int feed = queueSize - queue.getSize();
                    if (feed <= 0) {
                        try {
                            // sleep while queue is full.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        continue;
                    }

                    while ((feed > 0) && hasMore) {
                        // Rows are pulled only while the queue has room, so the feeder never reads
                        // more than feed rows ahead.
                        hasMore = rs.next();
                        if (hasMore) {
                            DataModel resultModel = (DataModel) resultModelClass
                                    .newInstance();

                            for (int i = 0; i < counts; i++) {
                                // 列名中的下划线不计（如doc_type对应setDocType），同映射的mapUnderscoreToCamelCase
                                String setMethodName = "set" + columnNames[i].replace("_", "");
                                Object value = rs.getObject(columnNames[i]);
                                // Null columns are skipped, so the model keeps that field's
                                // default.
                                if (value == null)
                                    continue;

                                for (int j = 0; j < methods.length; j++) {
                                    // The comparison ignores case, so "setdoctype" matches
                                    // setDocType; the first match wins and the break below ends
                                    // the search.
                                    if (methods[j].getName().equalsIgnoreCase(
                                            setMethodName)) {
                                        Class pt = methods[j]
                                                .getParameterTypes()[0];
                                        if (pt == value.getClass()) {
                                            methods[j]
                                                    .invoke(resultModel, value);
                                        } else if (value.getClass() == java.sql.Timestamp.class) {
                                            if (pt == java.util.Date.class)
                                                methods[j].invoke(resultModel,
                                                        rs.getTimestamp(columnNames[i]));
                                            else if (pt == String.class)
                                                methods[j].invoke(resultModel,
                                                        value.toString());
                                        } else {
                                            // 基本类型的参数由反射拆箱，其余按字符串设置
                                            methods[j].invoke(resultModel,
                                                    pt.isPrimitive() ? value : value.toString());
                                        }
                                        break;
                                    }
                                }
                            }

                            // One model per row; feed counts down toward the queue's cap.
                            this.queue.addDataModel(resultModel);
                            feed--;
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE,
                        "index.error.read.once", indexID), e);
                // After this, remaining rows are not read and writers finish with what is already
                // queued.
                exception = true;
            } finally {
                // The statement is closed first, which under JDBC also closes its result set, so
                // the second close has no further effect.
                try {
                    if (ps != null) {
                        ps.close();
                    }
                    if (rs != null) {
                        rs.close();
                    }
                } catch (SQLException e1) {

                }
            }
        }

        public void run() {
            try {
                // A positive page size selects paged reads; zero or negative selects the single
                // streaming query.
                if (pageSize > 0) {
                    readByPage();
                } else {
                    readOnce();
                }
            } catch (RuntimeException e) {
                // 读取循环之外的失败（如文档计数的查询）同样标记异常
                exception = true;
                // Rethrown so the thread ends; writers then see the feeder as no longer alive.
                throw e;
            }
        }
    }

    /**
     * Declared as an inner class so it can use the writer's queue, feeder, index and counters.
     */
    private class IndexWriteThread extends Thread {
        private final DocumentFactory documentFactory;
        private final Analyzer indexAnalyzer;

        /**
         * Runs on the thread calling start(), so each writer gets its own factory and analyzer
         * before it starts; run() calls init() and later release().
         */
        public IndexWriteThread() {
            this.documentFactory = KSearchObjectCreator
                    .createDocumentFactory(index);
            this.indexAnalyzer = this.documentFactory.getAnalyzer(index);
        }

        public void run() {
            // Counted inside run(), not before start(); the caller's loop sleeps one second before
            // its first check.
            activeThreads.incrementAndGet();
            this.documentFactory.init();
            DataModel model = null;

            try {
                while (true) {

                    model = dataModelQueue.getDataModel();
                    if (model == null) {

                        // The thread exits only when the feeder has ended and the queue is empty;
                        // an empty queue while the feeder is alive means waiting.
                        if (!feeder.isAlive() && dataModelQueue.getSize() <= 0) {
                            // if the feeder was over and no data in
                            // the queue, all data are loaded.
                            break;
                        }

                        spinWaiting.incrementAndGet();
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                        spinWaiting.decrementAndGet();
                    } else {
                        // A failure affects only this model: it is logged, counted, and the loop
                        // continues with the next one.
                        try {
                            Document doc = this.documentFactory
                                    .create(model);

                            if (logger.isDebugEnabled())
                                logger.debug(MessageUtil.get(
                                        Consts.RESOURCE_BUNDLE_BASE_CORE,
                                        "index.writer.info.createDoc",
                                        index.getIndexID(), model.getId(),
                                        doc.getBoost()));

                            index.addDocument(doc, this.indexAnalyzer);
                        } catch (Exception e) {
                            logger.error(
                                    MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE,
                                            "index.error.doc.write",
                                            index.getIndexID(), model.getId()),
                                    e);

                            errors.incrementAndGet();
                        }
                    }

                }

            } catch (Exception e) {
                // Reached only for failures outside the per-document try, which end this writer.
                logger.error(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE,
                        "index.error.thread", index.getIndexID()), e);
            } finally {
                // Runs on every exit path, so start() stops waiting even when a writer fails.
                activeThreads.decrementAndGet();
                this.documentFactory.release();
            }
        }
    }

    public void start(int threadCount) {
        if (threadCount <= 0)
            threadCount = DEFAULT_THREAD_SIZE;

        this.dataModelQueue = new DataModelQueue(index.getIndexID());
        int queueSize;

        // For example, pageSize 500 with 4 threads gives a cap of 2000, while pageSize 0 with the
        // default 5 threads gives 5000.
        if (pageSize > 0) {
            queueSize = pageSize * threadCount;
        } else {

            queueSize = DEFAULT_RECORDS_COUNT_IN_PAGE * threadCount;
        }

        this.feeder = new QueueFeeder(this.session, this.drClass, pageSize,
                this.dataModelQueue, queueSize);
        this.feeder.setIndexID(this.index.getIndexID());
        // The feeder starts before the writers, so a writer that finds the queue empty waits while
        // the feeder is alive.
        this.feeder.start();

        for (int i = 0; i < threadCount; i++) {
            new IndexWriteThread().start();
        }

        while (true) {
            try {
                Thread.sleep(1000);

                logger.info(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE,
                        "index.write.super.info", index.getIndexID(),
                        activeThreads, spinWaiting.get(),
                        dataModelQueue.getSize(), dataModelQueue
                                .getDataLoaded()));
            } catch (InterruptedException e) {
            }

            if (activeThreads.get() <= 0)
                break;
        }
    }

    public boolean hasException() {
        // Before start() the feeder is null, so only document errors count.
        return (errors.get() > 0) || (feeder != null && feeder.exception);
    }

    /**
     * Must be called before start(), which reads pageSize to size the queue and choose the read
     * mode.
     */
    public void setReadingPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
