/*
 * Schedules and runs index-write tasks. Scheduled tasks are kept by schedule ID, due or immediate
 * tasks wait in a FIFO queue, and at most parallelSize tasks sit in the running list. Each
 * refreshState pass drops expired schedules, queues due ones, resets and removes finished tasks,
 * then starts waiting tasks that don't share a collection with a running one. Every public method
 * locks on this instance, which also guards the unsynchronized queue and list.
 */
package com.valletra.background.task;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 任务容器的实现类
 *
 */
public class TaskContainerImpl implements TaskContainer {

	// 默认的并发数
	private static final int DEFAULT_PARALLEL_SIZE = 5;
	
	// 并发数
	private int parallelSize;
	
	// 所有的任务计划
	private Map<Integer, ScheduledTask> allScheduledTasks;
	
	//等待执行的任务
	private Queue<Task> waitingTasks;
	
	// 正在执行的任务
	private List<Task> runningTasks;


	/**
	 * Zero or negative values fall back to 5.
	 */
	public TaskContainerImpl(int parallelSize) {

		if(parallelSize > 0 ){
			this.parallelSize = parallelSize;
		} else {
			this.parallelSize = DEFAULT_PARALLEL_SIZE;
		}
		
		allScheduledTasks = new ConcurrentHashMap<Integer, ScheduledTask>();
		
		waitingTasks = new ArrayDeque<Task>();
		
		runningTasks = new ArrayList<Task>();

	}

	@Override
	public void refreshState() {
		//清理掉 多线程 问题
		synchronized (this) {
			// Time is read once, so every schedule in this pass is judged against the same
			// instant.
			long now = (new Date()).getTime();
			
			//删除过期的任务方案
			List<Integer> removingIds = new ArrayList<Integer>();
			
			//符合当前条件 放入等待执行队列
			for(ScheduledTask t : allScheduledTasks.values()) {
				// The expiry check comes first, so an expired schedule is never queued.
				if( t.getSchedule().isPast(now) ) {
					removingIds.add(t.getScheduleId());
					
				} else if(t.getSchedule().isTimeToExecute(now) &&
						  !waitingTasks.contains(t) &&
						  !runningTasks.contains(t) ) {
					
					// 纳入队列中，也要把这条信息填入数据库中
					t.recordToDatabase();
					
					waitingTasks.add(t);
				}
			}
			////- 删除过期的任务方案
			for(Integer id : removingIds) {
				// IDs are collected during the scan and removed afterwards.
				allScheduledTasks.remove(id);
			}
			
			// 检查正在运行队列中的任务
			List<Integer> completeIdx = new ArrayList<Integer>(); 
			for(int i=0;i<runningTasks.size(); i++){
				Task t = runningTasks.get(i);
				if( t.taskState() == Task.TaskState.Completed || t.taskState() == Task.TaskState.Failed ) {
					completeIdx.add(i);
					
					// 恢复状态
					t.resetState();
				}
			}
			////- 删除运行完毕的任务
			for(int i=completeIdx.size()-1; i>=0; i--) {
				// Removing from the highest index down keeps indices valid, e.g. [1,3] removes 3
				// then 1; the int cast selects remove(int) rather than remove(Object).
				runningTasks.remove((int)completeIdx.get(i));
			}
				
			
			// 把等待队列中的任务放入 运行队列
			List<Task> restartingTasks = new ArrayList<Task>();
			// For example, with parallelSize 5 and 3 running, at most 2 tasks start in this pass.
			while(waitingTasks.size() > 0 && runningTasks.size() < parallelSize) {
				Task t = waitingTasks.remove();
				
				// 是否与正在运行的任务有冲突，如果有重新放入等待队列中
				if( checkConflictWithRunningTasks(t)) {
					// Conflicting tasks are held aside and re-added at the tail after the loop, so
					// this loop does not keep pulling them again.
					restartingTasks.add(t);
					
				} else {
					t.start();
					// 未能启动的任务（未记入数据库，没有任务id）不占用运行队列
					if (t.taskState() != Task.TaskState.UnStart) {
						runningTasks.add(t);
					}
				}
			}
			// - 重新加入等待任务
			waitingTasks.addAll(restartingTasks);
			
		}
	}

	@Override
	public void add(ScheduledTask task){
		// A task with an existing schedule ID replaces the earlier one.
		synchronized (this) {
			//加入所有 任务的队列
			allScheduledTasks.put(task.getScheduleId(), task);
		}
		
	}

	@Override
	public void add(ImmediateTask task) {
		// Immediate tasks are recorded when added, skipping any schedule check.
		synchronized (this) {
			// 加入数据库记录中
			task.recordToDatabase();
			
			//加入等待执行的任务
			waitingTasks.add(task);
		}
		
	}
	
	@Override
	public void remove(int scheduleId) {
		synchronized (this) {
			// A copy already waiting or running is not removed.
			allScheduledTasks.remove(scheduleId);
		}
	}

	/**
	 * 与正在运行的任列表的任务有冲突
	 * 
	 * 同库、同表单
	 * 
	 * @param actTask 将要执行的任务
	 * @return
	 */
	private boolean checkConflictWithRunningTasks(Task actTask) {
		for(Task t : runningTasks) {
			// A conflict is plain equality of the collection strings.
			if( t.getCollection().equals(actTask.getCollection()) ) {
				return true;
			}
		}
		
		return false;
	}

}
