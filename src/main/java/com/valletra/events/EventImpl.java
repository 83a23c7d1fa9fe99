/*
 * Keeps a set of listeners as the keys of a map that is created on first use, and on invoke calls
 * each listener with the sender and event argument. Adding, removing, clearing and invoking all
 * lock on the instance.
 */
package com.valletra.events;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.NullArgumentException;

public class EventImpl<T extends EventArgs> implements Event<T> {

	public synchronized void invoke(Object sender, T e) {
		if (listeners != null && !listeners.isEmpty()) {
			// 遍历监听者的副本：监听者在事件处理中增删监听者时，其余的监听者照常得到通知
			for (EventListener<? super T> lis : new ArrayList<EventListener<? super T>>(listeners.keySet())) {
				lis.onEvent(sender, e);
			}
		}
	}

	public Boolean hasListener() {
		return listeners != null && listeners.size() > 0;
	}

	private HashMap<EventListener<? super T>, Object> listeners;

	protected HashMap<EventListener<? super T>, Object> getListeners() {
		if (listeners == null)
			listeners = new HashMap<EventListener<? super T>, Object>();
		return listeners;
	}

	public synchronized EventListener<? super T> addListener(EventListener<? super T> listener) {
		if (listener == null)
			throw new NullArgumentException("listener");
		// A listener added twice stays registered once because it is a map key, so a single remove
		// drops it.
		getListeners().put(listener, null);
		return listener;
	}

	public synchronized void removeListener(EventListener<? super T> listener) {
		if (listener == null)
			throw new NullArgumentException("listener");

		// A null map means it was never created, so there is nothing to remove.
		if (listeners != null)
			listeners.remove(listener);
	}

	public synchronized void removeAllListeners() {
		if (listeners != null)
			listeners.clear();
	}
}
