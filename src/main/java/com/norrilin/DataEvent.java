/*
 * An event that carries only its source, for DataEventListener callbacks.
 */
package com.norrilin;

import java.util.EventObject;

public class DataEvent extends EventObject {
	public DataEvent(Object source) {
		super(source);
	}
}
