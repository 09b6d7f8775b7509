/*
 * Declares storage operations for form history entries, each a FormDef, looked up by uid and form
 * id, with failures reported as FormDBException.
 */
package com.neusoft.form.api;

import java.util.List;

public interface FormHistoryPersistManager {
	public FormDef getFormHistoryById(String uid, String formid) throws FormDBException;
	
	public void deleteFormHistory(String uid) throws FormDBException; 
	
	public void storeFormHistory(FormDef def) throws FormDBException; 
	
	public List getFormHistoryByFormID(String formid) throws FormDBException;
	
	public boolean contains(String id, String persontid) throws FormDBException;

}
