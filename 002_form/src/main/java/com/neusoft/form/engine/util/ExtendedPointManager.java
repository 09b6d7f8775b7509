/*
 * Keeps one lazily created, process-wide registry of ExtendPoint objects, stored by their "id"
 * attribute in a lookup table and in an insertion-ordered key list.
 */
package com.neusoft.form.engine.util;

import com.neusoft.form.engine.model.ExtendPoint;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A registry of configuration information for Extended Points.  
 */
public class ExtendedPointManager {
	private Hashtable extendedPoints = new Hashtable();
	private List epKeys = new ArrayList();
	
	private static ExtendedPointManager instance=null;
	
	private ExtendedPointManager(){
		
	}
	
	public static synchronized ExtendedPointManager getInstance(){
		if(instance==null)
			instance = new ExtendedPointManager();
		return instance;
	}
	
	public void addExtendPoint(ExtendPoint ep){
		// A repeated id is listed twice, but the table keeps the latest point; a null id grows the
		// list and then throws in Hashtable.put.
		epKeys.add(ep.getAttribute("id"));
		extendedPoints.put(ep.getAttribute("id"),ep);
	}
	
	public List getExtendedPointKeys(){
		return epKeys;
	}
	
	public ExtendPoint getExtendedPoint(String key){
		return (ExtendPoint)extendedPoints.get(key);
	}
	
	
}
