/*
 * Stores named DataSource objects under lower-cased names, with a separate key list that keeps
 * them in insertion order, plus a lazily created list of locked names. Every lookup lower-cases
 * its argument, so names match without regard to case, and DataBind iterates the key list to sort
 * the data sets by SQL type.
 */
package com.neusoft.form.engine.databind;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DataSetManager implements Serializable 
{
	private static final long serialVersionUID = 3907207148164691252L;

    private Hashtable dataSets = new Hashtable();

    /**
     * Keeps insertion order, which getDataSetKeys exposes directly to callers.
     */
    private List keys = new ArrayList();
    
    private List lockedDatasets;

    /**
     *
     * @param key String
     * @return DataSource
     */
    public DataSource getDataSet(String key) {
        return (DataSource) dataSets.get(key.toLowerCase());
    }

    /**
     *
     * @param key String
     * @param dataSet DataSource
     */
    public void setDataSet(String key, DataSource dataSet) {
        // Re-adding an existing name replaces its data set and moves the name to the end of the
        // key order.
        if(this.contains(key))
        {
            keys.remove(key.toLowerCase());
            dataSets.remove(key.toLowerCase());
        }
        keys.add(key.toLowerCase());
        dataSets.put(key.toLowerCase(), dataSet);
    }

    /**
     * Returns "" for an unknown name.
     */
    public String getSQLType(String name) 
    {
    	DataSource ds = getDataSet(name);
        if(ds != null)    
            return ds.getSQLType();
        return "";
    }

    /**
     * Clears only the data set map; release clears the key list as well.
     */
    public void removeAll() 
    {
    	if(dataSets.size()>0)
    		dataSets.clear();
    }

    public void remove(String name) 
    {
        keys.remove(name.toLowerCase());
        dataSets.remove(name.toLowerCase());
    }

    public List getDataSetKeys() 
    {
        return keys;
    }

    public int getDataSetCount() 
    {
        return dataSets.size();
    }
    
    public boolean contains(String name)
    {
        return dataSets.containsKey(name.toLowerCase());
    }

    public void release() 
    {
        dataSets.clear();
        keys.clear();
    }
    
    /**
     * lock marks a name as locked, and isLocked reports it without regard to case. The lock list
     * is created on first use.
     */
    public void lock(String dsName)
    {
        if(lockedDatasets == null)
            lockedDatasets = new ArrayList();
        lockedDatasets.add(dsName.toLowerCase());
    }
    
    public boolean isLocked(String dsName)
    {
        // Creates the empty list on first call, so a manager with nothing locked reports false.
        if(lockedDatasets == null)
            lockedDatasets = new ArrayList();
        return lockedDatasets.contains(dsName.toLowerCase());
    }
}
