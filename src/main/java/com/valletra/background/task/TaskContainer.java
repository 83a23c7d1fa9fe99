package com.valletra.background.task;

/**
 * 任务的容器
 * 
 * 每个任务容器 配置一个 单例的 定时器（每个时间间隔刷新一次容器中的任务状态）
 *
 */
public interface TaskContainer {

	/**
	 * 将最新的状态存储下来
	 * 
	 * （定时器定时刷新）
	 */
	void refreshState();

    /**
     * 添加计划任务
     * 
     * @param task
     */
    void add(ScheduledTask task);

    /**
     * 添加立即执行的任务
     * 
     * @param task
     */
    void add(ImmediateTask task);

    /**
	 * 删除计划任务
	 */
	void remove(int scheduleId);

}
