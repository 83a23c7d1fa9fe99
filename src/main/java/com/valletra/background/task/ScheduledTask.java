/*
 * A task run on a schedule, which tags its index write task model with the schedule id as creator
 * and counts its runs on the shared Schedule object. The required order is setTaskModel, then
 * start, then resetState. The model reference kept by setTaskModel is what resetState refills
 * after the base class clears the task state.
 */
package com.valletra.background.task;

import com.valletra.background.model.IndexWriteTaskModel;

/**
 * 按调度计划执行的任务对象
 *
 */
public class ScheduledTask extends Task {

	// 调度方案id
	private Integer scheduleId;

	// 调度设置
	private Schedule schedule;

	// 任务信息（每次执行完毕后状态会被清空，需要重新填写调度信息）
	private IndexWriteTaskModel model;

	/**
	 * 填写调度信息：创建者记为 schedule:{调度方案id}
	 */
	@Override
	public void fillTaskModel(IndexWriteTaskModel model) {
		// For example, scheduleId 7 gives the creator "schedule:7", and a null id gives
		// "schedule:null".
		model.setCreator("schedule:" + scheduleId);
	}

	@Override
	public void setTaskModel(IndexWriteTaskModel taskModel) {
		// The model is kept here as well as in the base class so that resetState can write the
		// creator into it again.
		this.model = taskModel;
		super.setTaskModel(taskModel);
	}

	/**
	 * 开始任务，任务确实启动时，调度的已运行次数加1
	 */
	@Override
	public void start() {
		super.start();

		// The count is read after super.start, so a start that leaves the state UnStart is not
		// counted.
		if (schedule != null && taskState() != Task.TaskState.UnStart) {
			schedule.setRunTimes(schedule.getRunTimes() + 1);
		}
	}

	/**
	 * 恢复任务的状态，并重新填写调度信息，以便下次执行
	 */
	@Override
	public void resetState() {
		super.resetState();

		// With no model set yet, the reset only restores the base state.
		if (model != null) {
			fillTaskModel(model);
		}
	}

	public Integer getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(Integer scheduleId) {
		this.scheduleId = scheduleId;
	}

	public Schedule getSchedule() {
		return schedule;
	}

	public void setSchedule(Schedule schedule) {
		this.schedule = schedule;
	}
}
