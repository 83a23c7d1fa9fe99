/*
 * Task that TaskManager.addTask builds for one-off runs; it carries no schedule and only fills the
 * creator of its model from configuration.
 */
package com.valletra.background.task;

import com.valletra.background.model.IndexWriteTaskModel;
import com.valletra.utils.PropertyUtil;

/**
 * 立即执行的任务对象
 *
 */
public class ImmediateTask extends Task {

	@Override
	public void fillTaskModel(IndexWriteTaskModel model) {
		// Overwrites any creator already on the model with the value of the indexWriteTask.creator
		// property.
		model.setCreator(PropertyUtil.Instance.getString("indexWriteTask.creator"));		
	}

}
