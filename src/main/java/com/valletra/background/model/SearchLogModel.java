/*
 * Records one search request: the library and document type searched, the query text, collect and
 * past markers, a creation time and a log ID. It offers an empty constructor for filling by
 * setters and a full constructor that sets every field except logID. toString prints a one-line
 * summary of the record.
 */
package com.valletra.background.model;

import java.util.Date;

public class SearchLogModel {
    /**
     * 日志ID。
     */
    private Integer logID;

    /**
     * 库名称。
     */
    private String library;

    /**
     * 文档类型名称。
     */
    private String docType;

    /**
     * 检索内容。
     */
    private String query;

    /**
     * 收藏标记。
     */
    private Integer collect;
    
    /**
     * 过期标记。
     */
    private Integer past;
    

    /**
     * 记录创建时间。
     */
    private Date createTime;
   
    public SearchLogModel(){
    }

    /**
     * The int collect and past arguments are autoboxed into Integer fields, so this constructor
     * never leaves them null; logID is left null.
     */
    public SearchLogModel(String library, String docType, 
            String query, int collect, int past, Date createTime){
        this.library = library;
        this.docType = docType;
        
        this.query = query;
        this.collect = collect;
        this.past= past;
        this.createTime = createTime;
    }

    public Integer getLogID() {
        return logID;
    }

    public void setLogID(Integer logID) {
        this.logID = logID;
    }

    public String getLibrary() {
        return library;
    }

    public void setLibrary(String library) {
        this.library = library;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Integer getCollect() {
        return collect;
    }

    public void setCollect(Integer collect) {
        this.collect = collect;
    }
    public Integer getPast() {
        return past;
    }
    public void setPast(Integer past) {
        this.past = past;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
    
    /**
     * The summary lists library, docType, query, collect and past in that order. logID and
     * createTime are not included, and null fields print as the text null.
     */
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("search log:[");
        sb.append("library:");
        sb.append(this.library);
        sb.append(",DocType:");
        sb.append(this.docType);
        sb.append(",query:");
        sb.append(this.query);
        sb.append(",collect:");
        sb.append(this.collect);
        sb.append(",past:");
        sb.append(this.past);
        sb.append("]");
        
        return sb.toString();
     }

}
