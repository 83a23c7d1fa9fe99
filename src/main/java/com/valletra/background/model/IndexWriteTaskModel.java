/*
 * Carries the state of one index-write task run: library and document type, task type and
 * parameter text, a numeric status, the creator, start, end and creation times, and a
 * processed-data count. Apart from the formatted-time getters, getCollection and stateReset, each
 * accessor is a plain field read or write. The formatted-time getters and getCollection follow the
 * same rules as in the schedule model. stateReset clears the per-run fields but keeps library,
 * docType, taskType and taskParams, so one object can be reused as the template for a fresh run.
 */
package com.valletra.background.model;

import com.valletra.utils.DateFormatUtil;

import java.util.Date;

public class IndexWriteTaskModel {
	
	/**
	 * Stays null until set, and stateReset puts it back to null.
	 */
	private Integer taskID;
    /**
     * 所属库
     */
    private String library;
    /**
     * 执行基本任务类型
     */
    private Integer taskType;
    /**
     * 任务参数
     */
    private String taskParams;
    /**
     * 任务状态
     */
    private Integer status;
    /**
     * 任务创建者
     */
    private String creator;
    /**
     * 所属Collection
     */
    private String docType;
    /**
     * 开始时间
     */
    private Date startTime;
    /**
     * 结束时间
     */
    private Date endTime;
    /**
     * 创建时间
     */
    private Date createTime;
    /**
     * 处理数据数
     */
    private int processedCount;

    public Integer getTaskID() {
        return taskID;
    }

    public void setTaskID(Integer taskID) {
        this.taskID = taskID;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public Integer getTaskType() {
        return taskType;
    }

    public void setTaskType(Integer taskType) {
        this.taskType = taskType;
    }

    public String getTaskParams() {
        return taskParams;
    }

    public void setTaskParams(String taskParams) {
        this.taskParams = taskParams;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getStartTime() {
        return startTime;
    }
    
    /**
     * Each *Format getter here returns null when its date is unset and otherwise delegates to
     * DateFormatUtil.dateFormat.
     */
    public String getStartTimeFormat() {
        if (this.startTime != null) {
            return DateFormatUtil.dateFormat(this.startTime);
        }
        return null;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }
    
    public String getEndTimeFormat() {
        if (this.endTime != null) {
            return DateFormatUtil.dateFormat(this.endTime);
        }
        return null;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getCreateTime() {
        return createTime;
    }
    
    public String getCreateTimeFormat() {
        if (this.createTime != null) {
            return DateFormatUtil.dateFormat(this.createTime);
        }
        return null;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * @return the library
     */
    public String getLibrary() {
        return library;
    }

    /**
     * @param library the library to set
     */
    public void setLibrary(String library) {
        this.library = library;
    }
    
    /**
     * Uses the same rule as the schedule model: a null or empty library returns docType alone,
     * otherwise "library.docType", so "lib" and "logs" give "lib.logs".
     */
    public String getCollection() {
    	if (this.library == null || this.library.length() == 0) {
    		return this.docType;
    	} else {
    		return this.library + "." + this.docType;
    	}
    }

    /**
     * @return the processedCount
     */
    public int getProcessedCount() {
        return processedCount;
    }

    /**
     * @param processedCount the processedCount to set
     */
    public void setProcessedCount(int processedCount) {
        this.processedCount = processedCount;
    }
    
    /**
     * 将状态属性清空
     */
    public void stateReset() {
    	// Only identity, timing, status, creator and count are cleared. Status is set to 0 rather
    	// than null, and processedCount is also set to 0. The task definition fields keep their
    	// values.
    	this.taskID = null;
    	this.startTime = null;
    	this.endTime = null;
    	this.createTime = null;
    	this.status = 0;
    	this.creator = null;
    	this.processedCount = 0;
    }
}
