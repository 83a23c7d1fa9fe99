/*
 * Declares the persistence operations for index-write schedule records: insert, a filtered search
 * with a matching total count, lookup by id, update, delete, a validity toggle, and a listing of
 * valid schedules.
 */
package com.valletra.background.repository;

import com.valletra.background.model.IndexWriteScheduleModel;

import java.util.HashMap;
import java.util.List;

public interface IndexWriteScheduleModelMapper {

	void addIndexWriteSchedule(IndexWriteScheduleModel iwsModel );

	/**
	 * Search criteria arrive as a raw HashMap whose keys the mapping defines, while the total
	 * count below takes a model as its example.
	 */
	List<IndexWriteScheduleModel> searchIndexWriteSchedule(HashMap searchParams);

	int getSearchIndexWriteScheduleTotal(IndexWriteScheduleModel example);

	IndexWriteScheduleModel findIndexWriteScheduleById(Integer scheduleID);

	void modIndexWriteSchedule(IndexWriteScheduleModel iwsModel);

	void delIndexWriteScheduleById(Integer scheduleId);

	void changeIndexWriteScheduleValid(IndexWriteScheduleModel iwsModel);

	List<IndexWriteScheduleModel> findIndexWriteScheduleIsValid();

	void updateIndexWriteSchedule(IndexWriteScheduleModel iwsModel);
	

}
