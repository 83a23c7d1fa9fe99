/*
 * Fills one index from several configured repositories by running a DBSourceBatchIndexWriter for
 * each of them in list order, forwarding each child's status into this writer's inherited status
 * field. The first child may create the new index for a full rebuild, and that object is passed to
 * the children after it, while only the last child is marked final. Indexing stops at the first
 * child that reports Error or whose class cannot be loaded. addDoc tries the repositories in turn
 * until one of them indexes the given document.
 */
package com.valletra.lucene.index;

import com.valletra.configuration.ConfigRepository;
import com.valletra.events.EventArgs;
import com.valletra.events.EventListener;
import com.valletra.repository.DBProcessingType;
import com.valletra.utils.ClassUtil;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 使用多个数据库中的大量数据(如多张表)批量初始(更新)到一个Index中的实现。
 *
 */
public class MultiDBSourceBatchIndexWriter extends AbstractBatchIndexWriter {
    private static Logger logger = Logger.getLogger(MultiDBSourceBatchIndexWriter.class);
    
    private List<ConfigRepository> dataRepositories;

    /**
     * 创建一个Index的批量索引写入类实例
     * 
     * @param index 批量索引写入的目标Index
     */
    public MultiDBSourceBatchIndexWriter(Index index) {
        super(index);
    }
    
    /**
     * 设置数据仓库配置链表。
     * 
     * @param dataRepositories 文档集合池(如数据表)所在的数据仓库配置
     */
    public void setDataRepositoryClass(List<ConfigRepository> dataRepositories) {
        this.dataRepositories = dataRepositories;
    }
    
    @Override
    protected void toIndex() {
        // Without configured repositories nothing is indexed and no status is changed.
        if(dataRepositories == null)
            return;
        
        changeStatus(IndexWriteStatus.Preparing, false);
        Date startTime = new Date();//计时起点 
        
        Index newIndex = null;
        for(int i=0; i< dataRepositories.size(); i++){
            
            ConfigRepository cr = dataRepositories.get(i);
            try {
                // The shared documentFactory gets each repository's own rank, or the index's
                // default rank when none is set.
                this.documentFactory.setRank(cr.getRank() != null ? cr.getRank() : index.getConfig().getDefaultRank());
     
                Class dataRepository = ClassUtil.getClass(cr.getClassPath());
                // Every child writes into the same target index as this writer.
                DBSourceBatchIndexWriter dbSourceIndexWriter = new DBSourceBatchIndexWriter(index);
                dbSourceIndexWriter.setDataRepositoryClass(dataRepository);
                dbSourceIndexWriter.setDbType(DBProcessingType.getByName(cr.getDbType()));
                dbSourceIndexWriter.setDocumentFactory(this.documentFactory);
                dbSourceIndexWriter.setReadMode(cr.getReadMode());
                
                //不是第一个数据源时，使用之前创建的文件夹和对象。
                dbSourceIndexWriter.setNewIndex(newIndex);
                // Only the last repository is marked final; with three repositories that is i ==
                // 2.
                dbSourceIndexWriter.setFinal(i == dataRepositories.size() - 1);
                
                // The listener copies each child status into this writer's status, so the check
                // after start sees the child's latest reported state.
                dbSourceIndexWriter.addStatusChangeListener(new EventListener<EventArgs>(){
                    public void onEvent(Object source, EventArgs e) {
                        status = (IBatchIndexWriter.IndexWriteStatus)e.getValue();
                    }
                    
                });
                
                // The child runs with ThreadMode.None, and status is checked as soon as start
                // returns.
                dbSourceIndexWriter.start(type, IBatchIndexWriter.ThreadMode.None);
                if(status == IndexWriteStatus.Error){
                    changeStatus(IndexWriteStatus.Error, false);
                    break;
                }
                
                //第一次循环时(更新索引时)，由DBSourceBatchIndexWriter负责创建和交换全量更新的新索引和的原有文件。
                //后续的数据源使用上一个创建好的全量索引的对象。
                if(i == 0 && dbSourceIndexWriter.getNewIndex() != null){
                    // Only the new index from the first child is kept; later children receive it
                    // through setNewIndex and do not replace it.
                    newIndex = dbSourceIndexWriter.getNewIndex();
                }
            } catch (ClassNotFoundException e) {
                //设置状态为Error，不再写入后面的数据源，关闭已创建的新索引
                changeStatus(IndexWriteStatus.Error, false);
                // A missing repository class stops the loop, and an already created new index is
                // closed without closing events.
                logger.warn(e.getMessage(), e);
                if(newIndex != null)
                    newIndex.close(true);
                break;
            }
        }

        // Success is reported only when no child left the status at Error.
        if(status != IndexWriteStatus.Error){
            changeStatus(IndexWriteStatus.Success, false);
        }
        
        Date endTime = new Date();//计时终点 
        // Elapsed wall-clock time in milliseconds.
        pastTime = endTime.getTime() - startTime.getTime();//计时

       
        isRunning = false;
    }

    /**
     * Returns at the first repository that reports Success; otherwise it returns the status of the
     * last repository that ran, or Failed if no class could be loaded.
     */
    public ReturnStatus addDoc(String docID) {
        if(dataRepositories == null)
            return IBatchIndexWriter.ReturnStatus.Failed;
        
        IBatchIndexWriter.ReturnStatus rs = ReturnStatus.Failed;
        
        for (ConfigRepository cr : dataRepositories) {
            
            try {
                // The rank is chosen the same way as in toIndex, once for each repository tried.
                this.documentFactory.setRank(cr.getRank() != null ? cr.getRank() : index.getConfig().getDefaultRank());

                Class dataRepository = ClassUtil.getClass(cr.getClassPath());
                DBSourceBatchIndexWriter dbSourceIndexWriter = new DBSourceBatchIndexWriter(
                        index);
                dbSourceIndexWriter.setDataRepositoryClass(dataRepository);
                dbSourceIndexWriter.setDbType(DBProcessingType.getByName(cr.getDbType()));
                dbSourceIndexWriter.setDocumentFactory(this.documentFactory);
                
                rs = dbSourceIndexWriter.addDoc(docID);
                if(rs == IBatchIndexWriter.ReturnStatus.Success){
                    return rs;
                }
            } catch (ClassNotFoundException e) {
                logger.warn(e.getMessage());
            } 
        }
        return rs;
    }
}
