/*
 * Declares an event source that registers and unregisters listeners for one argument type.
 */
package com.valletra.events;

public interface Event<T extends EventArgs> {
	EventListener<? super T> addListener(EventListener<? super T> listener);

	void removeListener(EventListener<? super T> listener);
}
