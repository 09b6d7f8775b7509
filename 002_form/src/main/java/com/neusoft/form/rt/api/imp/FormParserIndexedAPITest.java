/*
 * Sample indexed parser that fills two fixed lists in init and returns one of them by attribute
 * name. "name" in any case gives the names list, a second literal key gives the ids list, and any
 * other name gives null. Each extra init call appends the same values again.
 */
package com.neusoft.form.rt.api.imp;

import com.neusoft.form.rt.api.FormParserIndexedAPI;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class FormParserIndexedAPITest implements FormParserIndexedAPI{
    private List names=new ArrayList();
    private List ids=new ArrayList();
    public void init(HttpServletRequest request)  throws Exception{
        names.add("aaa");
        names.add("bbb");
        ids.add("111");
        ids.add("222");
    }

    public  List  getAttribute(HttpServletRequest request, String attrName) {
        if(attrName.equalsIgnoreCase("name"))
            return names;
        else if(attrName.equalsIgnoreCase(""))
            return ids;
        else return null;
    }
}
