/*
 * Callback that is handed a status source object through StatusCatch.
 */
package com.norrilin;

import java.util.EventListener;

public interface StatusEventListener extends EventListener {
	void StatusCatch(Object source);
}
