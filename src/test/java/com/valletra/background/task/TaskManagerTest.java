/*
 * Drives the shared TaskManager against the "news" collection, whose source rows NewsTable
 * supplies. Tests queue immediate tasks, in-memory and table-backed schedules, or raw task rows.
 * They then poll ks_index_write_task through rows and await until each row has an end time,
 * checking status 2 for success or 9 for failure, and check the index through has. setUp resets
 * the source rows, the index, and the schedule tables and rows. tearDown removes every schedule id
 * the tests may have registered, because the manager outlives each test.
 */
package com.valletra.background.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valletra.background.model.IndexWriteScheduleModel;
import com.valletra.background.model.IndexWriteTaskModel;
import com.valletra.background.repository.IndexWriteScheduleModelMapper;
import com.valletra.background.repository.IndexWriteTaskModelMapper;
import com.valletra.example.NewsTable;
import com.valletra.lucene.index.Index;
import com.valletra.lucene.index.IndexCollection;
import com.valletra.repository.DBProcessingType;
import com.valletra.repository.DataContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** 后台任务：测试的 ksearch.properties 让 TaskManager 每秒检查一次 */
public class TaskManagerTest {
	static final TaskManager TM = TaskManager.Instance;
	/**
	 * This is one second expressed as a fraction of an hour, as passed to setIntervalNum.
	 */
	static final float SECOND = 1 / 3600f;
	/**
	 * A fixed timestamp gives every inserted source row the same time value.
	 */
	static final long T0 = 1700000000000L;
	/**
	 * The id is assigned when the schedule row is inserted, and tearDown uses it to unregister
	 * that schedule.
	 */
	static int fromTable; // 经由表的调度方案id

	@Before
	public void setUp() throws Exception {
		NewsTable.reset();
		NewsTable.insert("1", "上海 天气", "晴", T0);
		NewsTable.insert("2", "北京 天气", "雨", T0);
		NewsTable.insert("3", "广州 新闻", "热", T0);
		IndexCollection.getInstance().get("news").dropIndex();
		// Only rows created by schedules are deleted, so the runs counts start at zero.
		NewsTable.execute("DELETE FROM ks_index_write_task WHERE creator LIKE 'schedule:%'");
		NewsTable.execute("DELETE FROM ks_index_write_schedule");
	}

	@After
	public void tearDown() {
		for (int id = 7001; id <= 7004; id++)
			TM.removeTaskSchedule(id);
		TM.removeTaskSchedule(fromTable);
	}

	/** 任务表的行：status, end_time, creator, task_id */
	static List<Object[]> rows(String where, Object arg) throws Exception {
		SqlSession session = DataContext.getInstance().getSqlSession(DBProcessingType.Background);
		try {
			PreparedStatement ps = session.getConnection().prepareStatement(
					"SELECT status, end_time, creator, task_id FROM ks_index_write_task WHERE " + where);
			ps.setObject(1, arg);
			ResultSet rs = ps.executeQuery();
			List<Object[]> list = new ArrayList<Object[]>();
			while (rs.next())
				list.add(new Object[] { rs.getObject(1), rs.getObject(2), rs.getString(3), rs.getObject(4) });
			ps.close();
			return list;
		} finally {
			session.close();
		}
	}

	static int task(String collection, TaskType type, String params) {
		IndexWriteTaskModel m = new IndexWriteTaskModel();
		m.setDocType(collection);
		m.setTaskType(type.value());
		m.setTaskParams(params);
		TM.addTask(m);
		return m.getTaskID();
	}

	/** 等任务行记下结束状态（2 或 9）与结束时间，返回状态 */
	static int await(int taskID) throws Exception {
		// Polls every 100 ms for up to 600 rounds (60 s). A non-null end_time marks the end, and
		// the status is then read from the same row.
		for (int i = 0; i < 600; i++) {
			Object[] row = rows("task_id = ?", taskID).get(0);
			if (row[1] != null)
				return (Integer) row[0];
			Thread.sleep(100);
		}
		throw new AssertionError("task " + taskID + " did not end");
	}

	static boolean has(String id) throws Exception {
		Index index = IndexCollection.getInstance().get("news");
		IndexSearcher searcher = index.getIndexSearcher();
		try {
			// A TermQuery on the untokenized id counts a hit. The searcher is released even if the
			// search throws.
			return searcher.search(new TermQuery(new Term("id", id)), 1).totalHits > 0;
		} finally {
			index.releaseIndexSearcher(searcher);
		}
	}

	@Test
	public void immediateTaskOfEachType() throws Exception {
		int create = task("news", TaskType.Create, "1");
		assertEquals(2, await(create));
		// The expected creator of an immediate task is "tester".
		assertEquals("tester", rows("task_id = ?", create).get(0)[2]);
		assertTrue(has("1") && has("2") && has("3"));
		NewsTable.insert("4", "深圳 新闻", "风", T0);
		assertEquals(2, await(task("news", TaskType.Synchronize, null)));
		assertTrue(has("4"));

		NewsTable.insert("5", "南京 新闻", "雪", T0);
		// All three tasks are queued before any is awaited, so they run back to back on the same
		// collection. Row 2 ("北京 天气") is the one removed by the LQL delete.
		int add = task("news", TaskType.AddDoc, "5");
		int del = task("news", TaskType.DeleteDoc, "1");
		int lql = task("news", TaskType.DeleteByLql, "title:北京");
		assertEquals(2, await(add));
		assertEquals(2, await(del));
		assertEquals(2, await(lql));
		assertTrue(has("5") && !has("1") && !has("2"));
	}

	@Test
	public void failedTasksEndWithStatus9() throws Exception {
		// A task for a collection that does not exist still ends, with status 9.
		assertEquals(9, await(task("nosuch", TaskType.Create, "1")));
		// 失败的任务让出其集合：同集合的下一个任务照常执行
		assertEquals(9, await(task("nosuch", TaskType.AddDoc, "1")));
		// 参数超出列宽、未能记入任务表的任务也让出其集合
		StringBuilder ids = new StringBuilder("id:(");
		// The query lists 300 ids, well over a thousand characters, which the test's comment says
		// exceeds the params column.
		for (int i = 1000; i < 1300; i++)
			ids.append(i).append(' ');
		IndexWriteTaskModel unrecorded = new IndexWriteTaskModel();
		unrecorded.setDocType("news");
		unrecorded.setTaskType(TaskType.DeleteByLql.value());
		unrecorded.setTaskParams(ids.append(')').toString());
		TM.addTask(unrecorded);
		// Both later tasks are expected to fail with 9. The point is that they end at all, which
		// shows the unrecorded task did not keep the collection busy.
		assertEquals(9, await(task("news", TaskType.Create, "x")));
		assertEquals(9, await(task("news", TaskType.AddDoc, "none")));
	}

	static IndexWriteScheduleModel schedule(int id, int runMode, long start, Integer times, Date until) {
		IndexWriteScheduleModel m = new IndexWriteScheduleModel();
		m.setScheduleID(id);
		m.setDocType("news");
		m.setTaskType(TaskType.Synchronize.value());
		m.setStartTime(new Date(start));
		m.setRunMode(runMode);
		// Schedule 7002 repeats every two seconds, and the others every second.
		m.setIntervalNum(id == 7002 ? 2 * SECOND : SECOND);
		m.setTimesLimit(times);
		m.setDateLimit(until);
		m.setRunTimes(0);
		m.setIsValid("1");
		return m;
	}

	/** addIndexWriteSchedule 写入调度方案，findIndexWriteScheduleIsValid 读回后交给 TaskManager，返回其id */
	static int addFromTable(IndexWriteScheduleModel m) {
		SqlSession session = DataContext.getInstance().getSqlSession(DBProcessingType.Background);
		try {
			IndexWriteScheduleModelMapper mapper = session.getMapper(IndexWriteScheduleModelMapper.class);
			mapper.addIndexWriteSchedule(m);
			// The schedule is passed to the manager as read back from the table, not as built, so
			// stored values such as the start time truncated to seconds are what it sees.
			for (IndexWriteScheduleModel valid : mapper.findIndexWriteScheduleIsValid())
				if (valid.getScheduleID().equals(m.getScheduleID()))
					TM.addTaskSchedule(valid);
			return m.getScheduleID();
		} finally {
			session.close();
		}
	}

	/** 调度方案已执行的次数 */
	static int runs(int scheduleId) throws Exception {
		return rows("creator = ?", "schedule:" + scheduleId).size();
	}

	@Test
	public void scheduledTasksRunWhenDueAndStop() throws Exception {
		long now = System.currentTimeMillis();
		// Schedule 0 uses run mode 1 and is expected to run exactly once. The others use mode 2
		// and repeat, limited by a count (7002, twice), a date (7003, 2.5 s), or a start time an
		// hour away (7004).
		fromTable = addFromTable(schedule(0, 1, now + 1000, null, null)); // 表中时间到秒
		TM.addTaskSchedule(schedule(7002, 2, now, 2, null));
		TM.addTaskSchedule(schedule(7003, 2, now, null, new Date(now + 2500)));
		TM.addTaskSchedule(schedule(7004, 2, now + 3600000, null, null));
		// This waits up to 30 s for the first expected runs, then 3 s more so any extra run would
		// show up in the counts.
		for (int i = 0; i < 300 && (runs(fromTable) < 1 || runs(7002) < 2); i++)
			Thread.sleep(100);
		Thread.sleep(3000);
		assertEquals(1, runs(fromTable));
		assertEquals(2, runs(7002));
		int dateLimited = runs(7003);
		assertTrue(dateLimited >= 1);
		assertEquals(0, runs(7004));

		// 改为现在开始：按间隔重复执行，移除后不再执行
		TM.updateTaskSchedule(schedule(7004, 2, System.currentTimeMillis(), null, null));
		for (int i = 0; i < 300 && runs(7004) < 2; i++)
			Thread.sleep(100);
		TM.removeTaskSchedule(7004);
		int n = runs(7004);
		assertTrue(n >= 2);
		// After removal, 2.5 s with no new rows shows 7004 stopped. 7003 is also unchanged because
		// its date limit has passed.
		Thread.sleep(2500);
		assertEquals(n, runs(7004));
		assertEquals(dateLimited, runs(7003));
		// Every task created by a schedule must end with status 2.
		for (Object[] row : rows("creator LIKE ?", "schedule:%"))
			assertEquals(2, await((Integer) row[3]));
	}

	/** 运行中留下的任务行（如进程中断）由 updateAllUncompletedIndexWriteTaskStatus 结束 */
	@Test
	public void uncompletedTaskRowsAreEnded() throws Exception {
		SqlSession session = DataContext.getInstance().getSqlSession(DBProcessingType.Background);
		try {
			IndexWriteTaskModelMapper mapper = session.getMapper(IndexWriteTaskModelMapper.class);
			IndexWriteTaskModel left = new IndexWriteTaskModel();
			left.setDocType("news");
			left.setTaskType(TaskType.Create.value());
			// Status 1 is the state an interrupted run would leave behind.
			left.setStatus(1);
			mapper.addIndexWriteTask(left);
			IndexWriteTaskModel end = new IndexWriteTaskModel();
			end.setStatus(9);
			end.setEndTime(new Date());
			// The update sets the given status and end time on every row still in status 1.
			mapper.updateAllUncompletedIndexWriteTaskStatus(end);
			assertEquals(0, mapper.findIndexWriteTaskByStatus(1).size());
			IndexWriteTaskModel ended = null;
			for (IndexWriteTaskModel m : mapper.findIndexWriteTaskByStatus(9))
				if (m.getTaskID().equals(left.getTaskID()))
					ended = m;
			assertNotNull(ended.getEndTime());
			// The inserted row is deleted directly, because setUp only removes rows created by
			// schedules.
			mapper.delIndexWriteTaskById(left.getTaskID());
		} finally {
			session.close();
		}
	}
}
