/*
 * Singleton that holds scheduled and immediate index-write tasks in one container and drives that
 * container from a background timer. Public methods either turn a schedule model into a
 * ScheduledTask with its Schedule or wrap a task model in an ImmediateTask, then add or remove it
 * in the container by schedule id. The timer thread calls the container's refreshState once at
 * start and then every scan period, so container changes from callers and refreshes run on
 * different threads.
 */
package com.valletra.background.task;

import com.valletra.background.model.IndexWriteScheduleModel;
import com.valletra.background.model.IndexWriteTaskModel;
import com.valletra.utils.PropertyUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * 任务管理器
 *
 */
public class TaskManager {

   private static Logger logger = Logger.getLogger(TaskManager.class);

	/**
	 * Fallback scan period of one minute, used when the configured interval is zero or negative.
	 */
	private static long DEFAULT_PERIOD = 60 * 1000;

	/**
	 * Created eagerly when the class loads, so the timer starts the first time TaskManager is
	 * touched.
	 */
	public static final TaskManager Instance = new TaskManager();
	
 	// 任务容器
 	private TaskContainer taskContainer;
 	
 	// 定时器
 	private Timer taskTimer;
 	
 	// 扫描周期 毫秒
 	private long scanPeriod;
 	

	/**
	 * Private, so Instance is the only manager and owns the only timer.
	 */
	private TaskManager() {
		// 初始化任务容器
		taskContainer = new TaskContainerImpl(5);
		
		// A plain Timer runs a non-daemon thread, which keeps running for the life of the process
		// unless cancelled.
		taskTimer = new Timer();
		
		// The property is in seconds and is converted to milliseconds; for example 30 becomes
		// 30000.
		scanPeriod = PropertyUtil.Instance.getLong("taskManager.check.interval") * 1000;
		// A zero or negative setting, e.g. -5 seconds giving -5000, falls back to 60000 ms.
		if( scanPeriod <= 0 ) {
			// 默认 间隔 1 分钟 检查一次任务容器的状态
			scanPeriod = DEFAULT_PERIOD;
		}

		// Delay 0 runs the first refresh at once, then repeats every scanPeriod milliseconds; the
		// period is read only here, so later property changes do not affect this timer.
		taskTimer.schedule(new TaskTimer(), 0, scanPeriod);


        logger.info("Initialize Task Manager.");
	}




 	/**--------------- 提供的接口 --------------------*/
 	
    /**
     * 增加 新的任务方案
     * 
     * @param taskScheduleModel 调度方案和任务信息
     */
    public void addTaskSchedule(IndexWriteScheduleModel taskScheduleModel) {
    	//转换成 任务
    	ScheduledTask task = this.convertTaskFromModel(taskScheduleModel);
    	
    	//加入容器中
    	taskContainer.add(task);

    }
    
    /**
     * 移除任务的 调度方案
     * 
     * @param scheduleId 调度方案id
     */
    public void removeTaskSchedule(int scheduleId) {
    	//将其从容器中删除，则立即不再执行
    	taskContainer.remove(scheduleId);
    }
    
    /**
     * 修改任务方案 调度设置信息
     * 
     * @param taskScheduleModel 调度计划与任务信息
     */
    public void updateTaskSchedule(IndexWriteScheduleModel taskScheduleModel) {
    	//将当前旧的方案 删除
    	ScheduledTask task = this.convertTaskFromModel(taskScheduleModel);
    	// The old entry with this schedule id is removed before the new task is added, so the
    	// container holds the new settings in its place.
    	taskContainer.remove(task.getScheduleId());
    	
    	//将新的放进容器中
    	taskContainer.add(task);
    	
    }
    
    /**
     * 新增立即执行的任务
     * 
     * @param model 任务信息
     */
    public void addTask(IndexWriteTaskModel model) {
    	// Only the task model is set; unlike tasks built from schedule models, no Schedule is
    	// attached.
    	ImmediateTask task = new ImmediateTask();
    	task.setTaskModel(model);
    	
    	// 放入 容器中
    	this.taskContainer.add(task);
    }
    
    /**
     * 从model转换成 任务 ScheduledTask的对象
     * 
     * @param scheduleModel
     * @return
     */
    private ScheduledTask convertTaskFromModel(IndexWriteScheduleModel scheduleModel) {
    	// Copies only library, doc type, task params and task type into a fresh task model; its
    	// other fields stay unset, and the timing fields go into the Schedule below.
    	ScheduledTask task = new ScheduledTask();
    	task.setScheduleId(scheduleModel.getScheduleID());
    	
    	//转换 任务的基本信息
    	IndexWriteTaskModel taskModel = new IndexWriteTaskModel();
    	// 库名
    	taskModel.setLibrary(scheduleModel.getLibrary());
    	// 表名
    	taskModel.setDocType(scheduleModel.getDocType());
    	// 任务参数
    	taskModel.setTaskParams(scheduleModel.getTaskParams());
    	// 任务类型
    	taskModel.setTaskType(scheduleModel.getTaskType());
    	
    	task.setTaskModel(taskModel);
    	
    	// The schedule is given the manager's scan period. Below, validity is true only for the
    	// string "1", and run mode gives Once only for the Integer 1, so null or any other value,
    	// e.g. 2, gives Periodical.
    	Schedule schedule = new Schedule(scanPeriod);
    	// 执行的起始时间
    	schedule.setStartTime(scheduleModel.getStartTime());
    	// 执行次数
    	schedule.setTimesLimit(scheduleModel.getTimesLimit());
    	// 执行截止日期
    	schedule.setDateLimit(scheduleModel.getDateLimit());
    	// 执行间隔时间 (小时)
    	schedule.setIntervals(scheduleModel.getIntervalNum());
    	// 已经执行的次数
    	schedule.setRunTimes(scheduleModel.getRunTimes());
    	// 是否有效 1-有效
    	schedule.setValid("1".equals(scheduleModel.getIsValid()));
    	// 运行模式  1-执行一次 其他-循环执行
    	schedule.setScheduleMode(Integer.valueOf(1).equals(scheduleModel.getRunMode()) ? Schedule.ScheduleMode.Once : Schedule.ScheduleMode.Periodical);
    	

    	task.setSchedule(schedule);
    	
    	return task;
    }

 	
 	
 	/**--------------- 定时器 --------------------*/
 	
 	private class TaskTimer extends TimerTask {
 		@Override
 		public void run() {
 			// Runs on the timer thread, concurrently with add and remove calls made on other
 			// threads.
 			taskContainer.refreshState();
 		}
 	}
}
