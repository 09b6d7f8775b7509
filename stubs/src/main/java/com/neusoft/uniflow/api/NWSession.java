/*
 * Stand-in for the session of the workflow engine (what UniflowManager.getNWSession() returns),
 * which cannot be had; the type name is this stand-in's own. The in-memory engine's work items,
 * by id. Work items are made by createWorkItem (there is no process definition to start them).
 */
package com.neusoft.uniflow.api;

import java.util.Hashtable;

public class NWSession {

	/**
	 * 工作项ID -> 工作项
	 */
	private Hashtable workItems = new Hashtable();

	/**
	 * Makes a new work item with no variables, not completed, and keeps it under its id (an
	 * older one of that id is replaced).
	 */
	public NWWorkItem createWorkItem(String workItemID) {
		NWWorkItem workItem = new NWWorkItem(workItemID);
		workItems.put(workItemID, workItem);
		return workItem;
	}

	/**
	 * The work item of that id. The engine keeps no participants, so any user may open any work
	 * item. An unknown id is refused.
	 */
	public NWWorkItem getWorkItem(String userID, String workItemID) throws Exception {
		NWWorkItem workItem = workItemID == null ? null : (NWWorkItem) workItems.get(workItemID);
		if (workItem == null) {
			throw new Exception("work item not found: " + workItemID);
		}
		return workItem;
	}
}
