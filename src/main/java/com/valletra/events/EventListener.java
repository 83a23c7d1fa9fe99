/*
 * Declares a callback that receives the sender and typed arguments of an event.
 */
package com.valletra.events;

public interface EventListener<T extends EventArgs> {
	void onEvent(Object sender, T e);
}
