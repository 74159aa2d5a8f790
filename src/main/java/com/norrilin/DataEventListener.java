/*
 * Callback that is handed a DataEvent through fireCusEvent.
 */
package com.norrilin;

import java.util.EventListener;

public interface DataEventListener extends EventListener {
	void fireCusEvent(DataEvent event);
}
