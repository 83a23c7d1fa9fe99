/*
 * Runs one index-write job, described by an IndexWriteTaskModel, against the batch index writer
 * for the model's collection, and writes the outcome back through IndexWriteTaskModelMapper.
 * recordToDatabase inserts the model, and start then dispatches on the task type. For Create and
 * Synchronize, start leaves the task Running and registers a listener on the writer; when the
 * writer reports Error or Success, the listener sets the final state and end time. The container
 * reads taskState to tell when a task has finished. It then calls resetState, which clears the
 * model and detaches the listener so the task can run again.
 */
package com.valletra.background.task;

import com.valletra.background.model.IndexWriteTaskModel;
import com.valletra.background.repository.IndexWriteTaskModelMapper;
import com.valletra.events.EventArgs;
import com.valletra.events.EventListener;
import com.valletra.lucene.index.BatchIndexWriters;
import com.valletra.lucene.index.IBatchIndexWriter;
import com.valletra.repository.DBProcessingType;
import com.valletra.repository.DataContext;
import com.valletra.webservices.WSArg;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSession;

/**
 * 具体任务对象
 *
 */
public abstract class Task {

	/**
	 * Stays null until setTaskModel is called; recordToDatabase and start return early while it is
	 * null, but getCollection and resetState dereference it.
	 */
	private IndexWriteTaskModel taskModel;

	/**
	 * Written both by start and by the listener's callback thread, and polled by the container.
	 */
	private TaskState taskState = TaskState.UnStart;

	/**
	 * Only set for Create and Synchronize tasks; it is kept so that resetState can unregister
	 * exactly this listener.
	 */
	private EventListener eventListener;

	/**
	 * Subclasses fill the incoming model here; setTaskModel calls this before storing the model.
	 */
	public abstract void fillTaskModel(IndexWriteTaskModel model);

	/**
	 * 将任务信息记录到数据库中
	 */
	public void recordToDatabase() {
		if(taskModel == null)
			return;

		SqlSession session = DataContext.getInstance().getSqlSession(DBProcessingType.Background);

		IndexWriteTaskModelMapper iwtmMapper = session.getMapper(IndexWriteTaskModelMapper.class);
		try {
			taskModel.setCreateTime(new Date());
			iwtmMapper.addIndexWriteTask(taskModel);
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is printed and swallowed, so the caller cannot tell that the insert
			// failed.
			session.rollback();
		}finally {
			session.close();
		}
	}

	/**
	 * 开始任务，然后将任务状态写入数据库相关表中（任务结束的监听事件等本方法写完后才记下结束状态）
	 */
	public synchronized void start() {
		// Without a task ID the task stays UnStart, and TaskContainerImpl relies on that state to
		// keep the task out of its running list.
		if (taskModel == null || taskModel.getTaskID() == null) {
			return;
		}

		taskState = TaskState.Starting;

		taskModel.setStartTime(new Date());

		IBatchIndexWriter iw = BatchIndexWriters.getInstance().getIndexWriter(taskModel.getCollection());

			SqlSession session = DataContext.getInstance().getSqlSession(DBProcessingType.Background);

			IndexWriteTaskModelMapper iwtmMapper = session.getMapper(IndexWriteTaskModelMapper.class);
			try {
				// This default makes both a missing writer and an unrecognised task type end in
				// the failure branch below.
				IBatchIndexWriter.ReturnStatus retValue = IBatchIndexWriter.ReturnStatus.IndexNotExists;
				taskState = TaskState.Running;

				int taskType = taskModel.getTaskType();

				if (iw == null) {
					// 集合不存在：retValue 仍为 IndexNotExists，下面记为失败
				} else if (taskType == TaskType.Create.value() || taskType == TaskType.Synchronize.value()) {
					// 监听 事件：任务结束
					eventListener = this.createEventListener();
					// The listener is registered before iw.start, so an end event raised during
					// the run is not missed.
					iw.addStatusChangeListener(eventListener);

					List<WSArg> args = null;
					// Create passes the task params as the "synchronizeTable" argument, while
					// Synchronize passes null args.
					if (taskType == TaskType.Create.value()) {
						args = new ArrayList<WSArg>();
						args.add(new WSArg("synchronizeTable", taskModel.getTaskParams()));
					}

					retValue = iw.start(args);

				} else if (taskType == TaskType.AddDoc.value()) {
					retValue = iw.addDoc(taskModel.getTaskParams());

				} else if (taskType == TaskType.DeleteDoc.value()) {
					retValue = iw.deleteDoc(taskModel.getTaskParams());

				} else if (taskType == TaskType.DeleteByLql.value()) {
					retValue = iw.deleteDocByLql(taskModel.getTaskParams());

				}

				// 接口返回状态不是 Success 即为失败
				if (IBatchIndexWriter.ReturnStatus.Success != retValue) {
					taskModel.setEndTime(new Date());
					taskModel.setStatus(9);
					taskState = TaskState.Failed;

				} else if (taskType == TaskType.Create.value() || taskType == TaskType.Synchronize.value()) {
					// 调用索引开始执行的接口正常，结束时间在监听事件中

					taskModel.setStatus(1);
					// The end time is left unset here; the listener writes it when the writer
					// reports completion.
					taskState = TaskState.Running;

				} else {
					taskModel.setEndTime(new Date());
					taskModel.setStatus(2);
					taskState = TaskState.Completed;
				}

				// A single update records the outcome for every branch, failure included.
				iwtmMapper.modIndexWriteTask(taskModel);

			} catch (Exception e) {
				e.printStackTrace();
				session.rollback();
				taskState = TaskState.Failed;
			} finally {
				session.close();
			}

	}


	private EventListener createEventListener() {
		return new EventListener() {
			@Override
			public void onEvent(Object source, EventArgs e) {
				// If the writer's event arrives on another thread while start still holds the
				// lock, this blocks until start returns, so start's Running cannot overwrite the
				// Completed or Failed set below.
				synchronized (Task.this) { } // 等 start 写完任务的运行状态
				String collection = ((IBatchIndexWriter) source).getCollection();

				String docType = null;
				String library = null;

				// The collection is split at the last dot: "a.b.c" gives library "a.b" and docType
				// "c", while "c" gives a null library and docType "c".
				int point = collection.lastIndexOf(".");
				if (point > -1) {
					library = collection.substring(0, point);
					docType = collection.substring(point + 1);
				} else {
					docType = collection;
				}

				SqlSession session = DataContext.getInstance().getSqlSession(DBProcessingType.Background);

				IndexWriteTaskModelMapper iwtmMapper = session.getMapper(IndexWriteTaskModelMapper.class);
				try {

					IndexWriteTaskModel iwtModel = new IndexWriteTaskModel();

					// Values other than "Error" and "Success" change neither the database nor the
					// state.
					if ("Error".equals(e.getValue().toString())) {
						// 执行错误
						iwtModel.setLibrary(library);
						iwtModel.setDocType(docType);
						iwtModel.setStatus(9);
						iwtModel.setEndTime(new Date());

						// The row is matched by library and docType rather than by task ID.
						iwtmMapper.updateIndexWriteTaskOfEndTime(iwtModel);
						taskState = TaskState.Failed;
					}

					if ("Success".equals(e.getValue().toString())) {
						// 执行成功
						iwtModel.setLibrary(library);
						iwtModel.setDocType(docType);
						iwtModel.setStatus(2);
						iwtModel.setEndTime(new Date());

						iwtmMapper.updateIndexWriteTaskOfEndTime(iwtModel);
						taskState = TaskState.Completed;
					}

				} finally {
					session.close();
				}
			}
		};
	}

	/**
	 * 恢复任务的状态，使其可以再次执行
	 */
	public void resetState() {
		taskModel.stateReset();
		taskState = TaskState.UnStart;

		if (eventListener != null) {
			// Removing the old listener keeps it from still firing beside the new one registered
			// by the next start.
			IBatchIndexWriter iw = BatchIndexWriters.getInstance().getIndexWriter(taskModel.getCollection());
			if (iw != null) {
				iw.removeStatusChangeListener(eventListener);
			}
			eventListener = null;
		}
	}

	public TaskState taskState() {
		return taskState;
	}

	public String getCollection() {
		return taskModel.getCollection();
	}

	/**
	 * fillTaskModel works on the incoming model before the field is assigned.
	 */
	public void setTaskModel(IndexWriteTaskModel taskModel) {
		fillTaskModel(taskModel);

		this.taskModel = taskModel;
	}


	/**
	 * 任务状态
	 *
	 */
	public enum TaskState {
		// 未开始
		UnStart,
		// 正在启动
		Starting,
		// 正在运行
		Running,
		// 运行完成
		Completed,
		// 运行失败
		Failed
	}
}
