/*
 * Contract for batch index builders: a run starts from a list of web-service arguments, single
 * documents can be added or deleted by ID, and documents matching a query string can be deleted.
 * ReturnStatus reports each call's outcome, while IndexWriteStatus names the stages of a run,
 * reported to registered status-change listeners.
 */
package com.valletra.lucene.index;

import com.valletra.events.EventListener;
import com.valletra.lucene.document.DocumentFactory;
import com.valletra.webservices.WSArg;

import java.util.List;

/**
 * 批量索引构建器
 */
public interface IBatchIndexWriter {
    /**
     * 构建索引操作的返回状态
     */
    enum ReturnStatus {
        IndexNotExists,
        //进程运行中
        InRunning,
        ExceptionOccurred,
        IllegalParameter,
        Failed,
        Success
    }

    /**
     * None runs the build on the caller's thread; InThread starts a new thread for it.
     */
    enum ThreadMode {
        None,
        //创建新的线程执行索引构建任务
        InThread
    }

    enum IndexWriteType {
        CreateAll,      //重新创建索引并进行同步，清空并重新初始化同步表
        CreateIndexOnly,//重新创建索引，不进行同步
        Increase        //增量删除、更新、添加索引
    }

    enum IndexWriteStatus {
        Error,
        Preparing,
        DataLoading,
        IndexCreating,
        IndexDeleting,
        IndexUpdating,
        SynchronizeTableCreating,
        Success
    }

    ReturnStatus start(List<WSArg> params);

    void setDocumentFactory(DocumentFactory documentFactory);

    ReturnStatus addDoc(String docID);

    ReturnStatus deleteDoc(String docID);

    ReturnStatus deleteDocByLql(String lql);

    boolean isRunning();

    void addStatusChangeListener(EventListener statusChangeEventHandler);

    void removeStatusChangeListener(EventListener statusChangeEventHandler);

    void removeAllStatusChangeListeners();

    String getCollection();
}
