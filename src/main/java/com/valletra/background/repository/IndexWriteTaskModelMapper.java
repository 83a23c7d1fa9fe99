/*
 * Declares the persistence operations for index-write task records: insert, a filtered search with
 * a total count, lookup by id, update, delete, lookup by status, and two bulk updates for end
 * times and unfinished tasks.
 */
package com.valletra.background.repository;

import com.valletra.background.model.IndexWriteTaskModel;

import java.util.HashMap;
import java.util.List;

public interface IndexWriteTaskModelMapper {

	void addIndexWriteTask(IndexWriteTaskModel iwtModel);
	
	List<IndexWriteTaskModel> searchIndexWriteTask(HashMap searchParams);
	
	int getSearchIndexWriteTaskTotal(IndexWriteTaskModel example);

	IndexWriteTaskModel findIndexWriteTaskById(Integer taskID);

	void modIndexWriteTask(IndexWriteTaskModel iwtModel);

	void delIndexWriteTaskById(Integer taskId);

	
	/**
	 * Status is passed as a bare Integer code.
	 */
	List<IndexWriteTaskModel> findIndexWriteTaskByStatus(Integer status);
	
	void updateIndexWriteTaskOfEndTime(IndexWriteTaskModel example);
	
	void updateAllUncompletedIndexWriteTaskStatus(IndexWriteTaskModel example);
	

}
