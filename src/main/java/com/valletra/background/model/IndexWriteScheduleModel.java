/*
 * Holds one scheduled index-write definition as a plain mutable bean: the target library and
 * document type, a task type with its parameter text, timing settings (start, run mode, interval,
 * count and date limits), a run counter, and past and valid flags held as strings. Getters and
 * setters are independent and do no validation, so every object field may be null. The three
 * *Format getters pass a non-null date to DateFormatUtil.dateFormat and return null otherwise.
 * getCollection derives one combined name from library and docType.
 */
package com.valletra.background.model;

import com.valletra.utils.DateFormatUtil;

import java.util.Date;

public class IndexWriteScheduleModel {
	
	/**
	 * Identifier of the schedule; it is an Integer rather than an int, so it stays null until
	 * assigned.
	 */
	private Integer scheduleID;
    /**
     * 所属库
     */
    private String library;
    /**
     * 所属Collection
     */
    private String docType;
    /**
     * 任务定时类型
     */
    private Integer taskType;
    /**
     * 参数设置
     */
    private String taskParams;
    /**
     * 首次开始时间
     */
    private Date startTime;
    /**
     * 运行模式
     */
    private Integer runMode;
    /**
     * 执行间隔
     */
    private float intervalNum;
    /**
     * 总共执行次数
     */
    private Integer timesLimit;
    /**
     * 截止日期
     */
    private Date dateLimit;
    /**
     * 已执行次数
     */
    private Integer runTimes;
    /**
     * 是否过期
     */
    private String isPast;
    /**
     * 是否有效
     */
    private String isValid;
    /**
     * 记录创建时间
     */
    private Date createTime;

    public Integer getScheduleID() {
        return scheduleID;
    }

    public void setScheduleID(Integer scheduleID) {
        this.scheduleID = scheduleID;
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

    public Date getStartTime() {
        return startTime;
    }
    
    /**
     * Returns null instead of calling the formatter when no start time is set, so callers must
     * handle a null string.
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

    public Integer getRunMode() {
        return runMode;
    }

    public void setRunMode(Integer runMode) {
        this.runMode = runMode;
    }
    
    /**
     * This is a primitive float, so an unset interval reads as 0.0 rather than null, unlike the
     * Integer limits beside it.
     */
    public float getIntervalNum() {
        return intervalNum;
    }

    public void setIntervalNum(float intervalNum) {
        this.intervalNum = intervalNum;
    }

    public Integer getTimesLimit() {
        return timesLimit;
    }

    public void setTimesLimit(Integer timesLimit) {
        this.timesLimit = timesLimit;
    }

    public Date getDateLimit() {
        return dateLimit;
    }
    
    /**
     * Applies the same null guard as getStartTimeFormat, this time to the cutoff date.
     */
    public String getDateLimitFormat() {
        if (this.dateLimit != null) {
            return DateFormatUtil.dateFormat(this.dateLimit);
        }
        return null;
    }

    public void setDateLimit(Date dateLimit) {
        this.dateLimit = dateLimit;
    }
    
    public Integer getRunTimes() {
        return runTimes;
    }

    public void setRunTimes(Integer runTimes) {
        this.runTimes = runTimes;
    }

    public String getIsPast() {
        return isPast;
    }

    public void setIsPast(String isPast) {
        this.isPast = isPast;
    }

    public String getIsValid() {
        return isValid;
    }

    public void setIsValid(String isValid) {
        this.isValid = isValid;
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
     * Builds the qualified collection name. A null or empty library yields docType alone;
     * otherwise library and docType are joined by a dot, so library "lib" and docType "news" give
     * "lib.news". String concatenation turns a null docType into the text "null" in the joined
     * form, while the bare form returns null itself.
     */
    public String getCollection() {
    	if (this.library == null || this.library.length() == 0) {
    		return this.docType;
    	} else {
    		return this.library + "." + this.docType;
    	}
    }
}
