/*
 * Keeps two listener registries in HashSets. notifies hands the DataEvent to every data listener,
 * while notifies_status passes only the event's source to every status listener. Adding the same
 * listener again has no effect, and the call order is the set's iteration order.
 */
package com.norrilin;

import java.util.HashSet;
import java.util.Set;

public class EventSourceObject {
	private Set<DataEventListener> dataListeners = new HashSet<DataEventListener>();
	private Set<StatusEventListener> statusListeners = new HashSet<StatusEventListener>();
	private String name = "defaultname";

	public void
		addDataEventListener(DataEventListener listener)
	{
		dataListeners.add(listener);
	}

	public void addStatusEventListener(StatusEventListener listener){
		statusListeners.add(listener);
	}

	/*
	 * notifies all data listeners of the event
	 */
	public void
		notifies(DataEvent event)
	{
		for(DataEventListener list: dataListeners){
			 list.fireCusEvent(event);
		}
	}

	public void notifies_status(DataEvent event){
		for(StatusEventListener list: statusListeners){
			list.StatusCatch(event.getSource());
		}
	}
}
