package com.valletra.background.task;

import java.util.Date;

/**
 * 用于保存任务的调度
 * 
 * 注意：1) 时间单位为 毫秒；2) intervals 单位为小时 3) 判断是否在时间内 使用 [当前时间 - 扫描周期 , 当前时间]
 * 
 *
 */
public class Schedule {

	// 一小时
	private static final long MILLISECONDS_ONE_HOUR = 60 * 60 * 1000;

	// 启动时间
	private Date startTime;

	// 执行模式
	private ScheduleMode scheduleMode;

	// 一次间隔时间 (小时)
	private float intervals;

	// 次数限制
	private Integer timesLimit;

	// 截止日期
	private Date dateLimit;

	// 已经运行的次数
	private int runTimes;

	// 该调度是否有效
	private boolean isValid;

	// 间隔时间的毫秒数
	private long millisecondsOfIntervals;

	// 扫描周期
	private long scanPeriod;

	// 计算后的 下次执行的时间点
	private Long tmpNextTime = null;

	public Schedule(long scanPeriod) {
		this.scanPeriod = scanPeriod;
	}

	/**
	 * 计算离 当前时间 最近的 执行时间
	 * 
	 * 最近的指的是 <= 当前时间的执行时间；或者 1) >= 当前时间；2) 与当前时间差值小于扫描周期。<br/>
	 * 只要能满足上面的条件就行。
	 * 
	 * @param now
	 *            当前时间
	 * @return
	 */
	public long nextExecuteTime(long now) {
		// startTime must be set before this is called.
		long lStartTime = startTime.getTime();

		// 启动时间 在 下一扫描时间之后，返回启动时间
		if (lStartTime + scanPeriod > now) { // 下一扫描时间 实际为 now - scanPeriod
			return lStartTime;
		}

		// 刚刚的 计算的下次时间 满足：在当前时间之前或不足扫描周期，不需要重新计算
		if (tmpNextTime != null && tmpNextTime + scanPeriod > now) {
			return tmpNextTime;
		}
		
		// setIntervals must be called first. Until then millisecondsOfIntervals is 0. This rounds
		// up to the first start + k*interval at or after now. For example, start 0, interval 2h
		// (7,200,000 ms), now 5h: ceil(2.5)=3, giving 6h.
		tmpNextTime = lStartTime + (long) Math.ceil((now - lStartTime) / (double) millisecondsOfIntervals)
				* millisecondsOfIntervals;

		return tmpNextTime;
	}

	/**
	 * 是否处于执行时间
	 * 
	 * 当前时间处于 【当前时间 - 扫描周期，  当前时间】
	 * 
	 * @param now
	 *            当前时间
	 * @return
	 */
	public boolean isTimeToExecute(long now) {
		long lExecuteTime = nextExecuteTime(now);

		// The window is half-open, [executeTime, executeTime + scanPeriod), so one scan tick hits
		// it at most once.
		if (now >= lExecuteTime && now < lExecuteTime + scanPeriod) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 当前时间是否 已经超过了调度的范围
	 * 
	 * @param now
	 *            一般取当前时间 需要转换为 毫秒
	 * @return
	 */
	public boolean isPast(long now) {
		// 超过次数限制
		if (timesLimit != null && runTimes >= timesLimit) {
			return true;
		}

		// 超过日期限制
		if (dateLimit != null && dateLimit.getTime() + scanPeriod <= now) {
			return true;
		}

		// 一次性的调度，已经执行过了
		if ( scheduleMode == ScheduleMode.Once &&
			( runTimes > 0 ||
			  startTime.getTime() + scanPeriod <= now  )
		   ) {
			return true;
		}

		return false;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Schedule.ScheduleMode getScheduleMode() {
		return scheduleMode;
	}

	public void setScheduleMode(Schedule.ScheduleMode scheduleMode) {
		this.scheduleMode = scheduleMode;
	}

	public float getIntervals() {
		return intervals;
	}

	public void setIntervals(float intervals) {
		this.intervals = intervals;

		// Fractions of an hour are allowed. For example, 1.5 gives 5,400,000 ms. Anything below a
		// millisecond is truncated.
		millisecondsOfIntervals = (long) (MILLISECONDS_ONE_HOUR * intervals);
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

	public void setDateLimit(Date dateLimit) {
		this.dateLimit = dateLimit;
	}

	public int getRunTimes() {
		return runTimes;
	}

	public void setRunTimes(int runTimes) {
		this.runTimes = runTimes;
	}

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean valid) {
		isValid = valid;
	}

	/**
	 * 执行模式
	 *
	 */
	public enum ScheduleMode {
		// 执行一次
		Once,

		// 循环多次
		Periodical;
	}
}
