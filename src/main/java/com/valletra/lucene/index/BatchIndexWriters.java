/*
 * Keeps one lazily created batch index writer per collection name behind a process-wide singleton.
 * A writer is built only when the collection's Index exists and names a class path; it gets its
 * document factory from the same creator. Status changes from every writer are re-raised through
 * one shared event, with the collection name as source, to listeners registered here.
 */
package com.valletra.lucene.index;

import com.valletra.events.EventArgs;
import com.valletra.events.EventImpl;
import com.valletra.events.EventListener;
import com.valletra.utils.KSearchObjectCreator;
import com.valletra.utils.StringUtil;

import java.util.HashMap;

public class BatchIndexWriters {
	
	private volatile HashMap<String,IBatchIndexWriter> indexWriterMap=null;
	private static BatchIndexWriters writers;
	
	private EventImpl<EventArgs> createStatusChangeEventHandler=new EventImpl<EventArgs>();
	
	private BatchIndexWriters() {
		indexWriterMap = new HashMap<String,IBatchIndexWriter>();
	}
	
	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public synchronized static BatchIndexWriters getInstance(){
		if (writers == null)
			writers = new BatchIndexWriters();
		return writers;
	}
	
	/**
	 * A null result is not cached, so a later call retries creation, for example after the
	 * collection is configured.
	 */
	public synchronized IBatchIndexWriter getIndexWriter(String collection){
		if (indexWriterMap.containsKey(collection))
			return indexWriterMap.get(collection);
		IBatchIndexWriter iw=createIndexWriter(collection);
		if(iw!=null)
			indexWriterMap.put(collection, iw);
		return iw;
	}
	public synchronized void addListener(EventListener listener) {
		this.createStatusChangeEventHandler.addListener(listener);
	}

	public synchronized void removeListener(EventListener listener) {
		this.createStatusChangeEventHandler.removeListener(listener);
	}

	public synchronized void removeAllListeners() {
		this.createStatusChangeEventHandler.removeAllListeners();
	}
	private IBatchIndexWriter createIndexWriter(String collection) {
		IBatchIndexWriter indexWriter =null;
		Index index = IndexCollection.getInstance().get(collection);
		// Without a registered index or a configured class path the method returns null.
		if(index!=null&&!StringUtil
				.isNullOrEmpty(index.getConfig().getClassPath())){
			indexWriter = KSearchObjectCreator.createBatchIndexWriter(index);
			indexWriter.setDocumentFactory(KSearchObjectCreator
					.createDocumentFactory(index));
			// Forward the writer's status changes with its collection as source
			indexWriter
			.addStatusChangeListener(new EventListener<EventArgs>() {
				// The source is expected to be the writer itself; listeners receive its collection
				// name instead of the writer object.
				public void onEvent(Object source, EventArgs e) {
					IBatchIndexWriter iw = (IBatchIndexWriter) source;
					if (createStatusChangeEventHandler.hasListener())
						createStatusChangeEventHandler.invoke(iw
								.getCollection(), e);
				}
			});
		}
		return indexWriter;
	}
}
