/*
 * Checked exception for the form database calls, carrying the lower-level exception as its cause.
 */
package com.neusoft.form.api;

public class FormDBException extends Exception{
    private static final long serialVersionUID = 0L;

    public FormDBException(Exception e){
        super(e);
    }
}
