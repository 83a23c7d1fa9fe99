/*
 * Base for writers that build or update a Lucene index in batches and can keep a database table in
 * step with it. A start call chooses a write type, sets the shared isRunning flag and runs the
 * subclass's toIndex, either on a new thread or on the caller's thread. The delete methods set the
 * same flag, remove documents from the index and, when data import synchronization is configured,
 * from the table through a mapper, then commit the index. Status changes are stored, logged and
 * sent to registered listeners. setDocumentFactory must be called before indexAnalyzer is used,
 * because the analyzer comes from the factory.
 */
package com.valletra.lucene.index;

import com.valletra.events.EventArgs;
import com.valletra.events.EventImpl;
import com.valletra.events.EventListener;
import com.valletra.lucene.document.DocumentFactory;
import com.valletra.lucene.search.SimpleSearcher;
import com.valletra.model.DataModel;
import com.valletra.repository.DBProcessingType;
import com.valletra.repository.DataContext;
import com.valletra.repository.IndexTableRepository;
import com.valletra.utils.Consts;
import com.valletra.utils.MessageUtil;
import com.valletra.webservices.WSArg;

import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;

public abstract class AbstractBatchIndexWriter implements IBatchIndexWriter {
	private static Logger logger = Logger
			.getLogger(AbstractBatchIndexWriter.class);
	
	protected final Index index;
	protected DocumentFactory documentFactory;

	/**
	 * Progress values returned by the getters; the shown code only resets pastTime, in start.
	 */
	protected int totalCount;
	protected int processedCount;
	protected long pastTime;
	
	protected ThreadMode mode;
	protected IndexWriteType type;
	protected IndexWriteStatus status;

	/**
	 * Busy flag shared by start and both delete methods, all synchronized on this writer. The
	 * delete methods clear it in finally, but start never clears it, so later calls return
	 * InRunning until something else sets it to false.
	 */
	protected volatile Boolean isRunning;
	
	protected Analyzer indexAnalyzer;
	
	/**
	 * One model object reused for every mapper call: it carries libType and docType from the index
	 * id, and the delete methods overwrite its id for each document.
	 */
	protected DataModel indexLuceneOPDM;
	
	public EventImpl<EventArgs> indexCreateEventHandler = new EventImpl<EventArgs>();
	public EventImpl<EventArgs> indexCreateStatusChangeEventHandler = new EventImpl<EventArgs>();

	public AbstractBatchIndexWriter(Index index) {
		this.index = index;
		this.isRunning = false;
		this.indexLuceneOPDM = new DataModel();
		
		// An index id of the form "libType.docType" is split into both parts
		String indexID = index.getIndexID();
		// For example, "lib.sub.doc" gives libType "lib.sub" and docType "doc", while "docs" with
		// no dot gives docType "docs" and leaves libType unset.
		int point = indexID.lastIndexOf(".");
		if (point > -1) {
			this.indexLuceneOPDM.setLibType(indexID.substring(0, point));
			this.indexLuceneOPDM.setDocType(indexID.substring(point + 1));
		} else
			this.indexLuceneOPDM.setDocType(index.getIndexID());
	}

	public void setDocumentFactory(DocumentFactory factory) {
		this.documentFactory = factory;
		this.indexAnalyzer=this.documentFactory.getAnalyzer(this.index);
	}

	/**
	 * If synchronizeTable is absent the type is Increase, "1" gives CreateAll and "0" gives
	 * CreateIndexOnly. The first other value returns IllegalParameter before anything starts. This
	 * overload always runs the work on a new thread.
	 */
	public synchronized IBatchIndexWriter.ReturnStatus start(List<WSArg> args) {
		Boolean synchronizeTable = null;
		if (args != null) {
			for (WSArg arg : args) {
				if ("synchronizeTable".equalsIgnoreCase(arg.getName())) {
					if ("1".equals(arg.getValue())) {
						synchronizeTable = true;
					} else if ("0".equals(arg.getValue())) {
						synchronizeTable = false;
					} else
						return ReturnStatus.IllegalParameter;
				}
			}
		}
		IndexWriteType writeType;
		if (synchronizeTable == null)
			writeType = IndexWriteType.Increase;
		else if (synchronizeTable)
			writeType = IndexWriteType.CreateAll;
		else
			writeType = IndexWriteType.CreateIndexOnly;
		return this.start(writeType, ThreadMode.InThread);
	}

	public synchronized IBatchIndexWriter.ReturnStatus start(IndexWriteType type,
			ThreadMode mode) {
		if (!isRunning) {
			// Increase is refused when synchronize is off in the data import configuration.
			if (type == IndexWriteType.Increase
					&& !index.getConfig().getDataImport().getSynchronize()) {
				logger
						.info("Configuration[synchronize=false],IndexWriteType.Increase argument forbidden.");
				return ReturnStatus.IllegalParameter;
			}
			isRunning = true;
			pastTime = 0;
			this.type = type;
			this.mode = mode;

			// In the other mode, toIndex runs on the caller's thread while this writer's lock is
			// held, so the other synchronized methods wait until it returns. Success is returned
			// whatever toIndex does.
			if (mode == ThreadMode.InThread)
				startThread();
			else
				toIndex();
			return ReturnStatus.Success;
		}
		return ReturnStatus.InRunning;
	}

	private void startThread() {
		logger.info(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE,
				"index.writer.info.startThread", index.getIndexID()));

		Runnable rb = new Runnable() {
			public void run() {
				toIndex();
			}
		};
		Thread t = new Thread(rb);
		t.start();
	}

	protected abstract void toIndex();

	public synchronized ReturnStatus deleteDoc(String docID) {
		ReturnStatus rs = ReturnStatus.InRunning;
		// Nothing is done while a write is running. Failed is the default until the commit
		// succeeds, and any exception becomes ExceptionOccurred.
		if (!isRunning) {
			isRunning = true;
			rs = ReturnStatus.Failed;
			SqlSession session = null;
			try {
				if (index.getConfig().getDataImport().getSynchronize()) {
					session = DataContext.getInstance().getSqlSession(DBProcessingType.Indexing);
				}
				IndexTableRepository itr = session == null ? null : session
				.getMapper(IndexTableRepository.class);
				logger.info(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE,
						"index.writer.info.deleteDoc", index.getIndexID(), docID));
				// The document is removed from the index first, then its table row is deleted, but
				// only when synchronize is on and a mapper exists.
				index.deleteDocumentByDocID(docID);
				
				this.indexLuceneOPDM.setId(docID);
				if (itr != null)
					itr.deleteDoc(this.indexLuceneOPDM);
				index.commitAll();
				rs = ReturnStatus.Success;
			} catch (Exception ex) {
				rs = ReturnStatus.ExceptionOccurred;
				logger.error(ex.getMessage(), ex);
			} finally {
				if (session != null)
					session.close();
				isRunning = false;
			}
		}
		return rs;
	}

	public synchronized ReturnStatus deleteDocByLql(String lql) {
		ReturnStatus rs = ReturnStatus.InRunning;
		if (!isRunning) {
			isRunning = true;
			rs = ReturnStatus.Failed;
			SqlSession session = null;
			try {
				if (index.getConfig().getDataImport().getSynchronize()) {
					session = DataContext.getInstance().getSqlSession(DBProcessingType.Indexing);
				}
				IndexTableRepository itr =  session == null ? null : session
				.getMapper(IndexTableRepository.class);
				// Table rows are deleted before the index documents because their ids come from
				// running the query against the index; after deleteDocumentByLql the matches would
				// no longer be found.
				if (itr != null) {
					SimpleSearcher simpleSearcher=new SimpleSearcher(index);
					List<String> idList=simpleSearcher.fullSearch(lql, 1);
					for(String id:idList){
						this.indexLuceneOPDM.setId(id);
						itr.deleteDoc(this.indexLuceneOPDM);
					}
				}
				logger.info(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE,
						"index.writer.info.deleteDocByLql", index
								.getIndexID(), lql));
				index.deleteDocumentByLql(lql);
				index.commitAll();
				rs = ReturnStatus.Success;
			} catch (Exception ex) {
				rs = ReturnStatus.ExceptionOccurred;
				logger.error(ex.getMessage(), ex);
			} finally {
				if (session != null)
					session.close();
				isRunning = false;
			}
		}
		return rs;
	}
	/**
	 * Returns true only when the table's row count for this index's libType and docType equals the
	 * index's document count. It throws when synchronize is off, and wraps any failure in a
	 * RuntimeException after logging it. It takes no lock and does not check isRunning.
	 */
	public Boolean checkSynchronize(String docType) {
		if(!index.getConfig().getDataImport().getSynchronize()){
			throw new RuntimeException("Configuration[synchronize=false],checkSynchronize command forbidden.");
		}
		SqlSession session = DataContext.getInstance()
		.getSqlSession(DBProcessingType.Indexing);
		try {
			IndexTableRepository itr = session
					.getMapper(IndexTableRepository.class);
			return itr
					.getCount(this.indexLuceneOPDM) == index.getDocumentsCount();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new RuntimeException(ex);
		} finally {
			session.close();
		}
	}

	/**
	 * The log message key is "index.writer.status." followed by the status name. Listeners receive
	 * this writer and the new status.
	 */
	protected void changeStatus(IndexWriteStatus status, boolean writeLog) {
		this.status = status;
		if (writeLog)
			logger.info(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE,
					"index.writer.status." + status.name(), index.getIndexID()));
		if (indexCreateStatusChangeEventHandler.hasListener()) {
			indexCreateStatusChangeEventHandler
					.invoke(this, new EventArgs(status));
		}
	}

	/**
	 * These methods lock the same monitor as start and the delete methods, so they wait while a
	 * write runs on the caller's thread.
	 */
	public synchronized void addStatusChangeListener(EventListener listener) {
		this.indexCreateStatusChangeEventHandler.addListener(listener);
	}

	public synchronized void removeStatusChangeListener(EventListener listener) {
		this.indexCreateStatusChangeEventHandler.removeListener(listener);
	}

	public synchronized void removeAllStatusChangeListeners() {
		this.indexCreateStatusChangeEventHandler.removeAllListeners();
	}
	
	public int getTotalCount() {
		return totalCount;
	}

	public int getProcessedCount() {
		return processedCount;
	}

	public long getPastTime() {
		return pastTime;
	}

	public IndexWriteStatus getWriteStatus() {
		return status;
	}

	public IndexWriteType getWriteType() {
		return this.type;
	}

	public ThreadMode getThreadMode() {
		return this.mode;
	}

	public String getCollection() {
		return this.index.getIndexID();
	}

	public boolean isRunning() {
		return this.isRunning;
	}
	
}
