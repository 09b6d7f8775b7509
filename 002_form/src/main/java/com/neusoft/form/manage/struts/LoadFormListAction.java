package com.neusoft.form.manage.struts;

import com.neusoft.form.api.FormDBException;
import com.neusoft.form.api.FormDefBrief;
import com.neusoft.form.api.FormPersistManager;
import com.neusoft.form.manage.server.FormManagerFactory;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LoadFormListAction extends Action {

    private List result;

    private String sortName = "";

    private List formPool;

    private FormManagerFactory factory;

    private static Logger logger = Logger.getLogger("UniEAP_Form");

    private String name = "";

    private String author = "";

    private String creationTime = "";

    private String modifyTime = "";

    public synchronized ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try {
            factory = FormManagerFactory.createManagerFactory(request);
            PageController pc = (PageController) request.getSession().getAttribute("formList.pageController");//本会话上次的分页
            
            //no page controller in the request yet
            if (request.getAttribute("pageController") == null) {
                if (pc == null) {
                    pc = new PageController();
                } else if (request.getParameter("isNowSession") == null) {
                    pc = new PageController();
                }
                request.setAttribute("pageController", pc);
            }

            FormListForm forms = (FormListForm) form;
            pc = (PageController) request.getAttribute("pageController");
            request.getSession().setAttribute("formList.pageController", pc);
            result = search(request, response, pc);
            forms.setFormList(result);
            request.removeAttribute("formList");
            request.setAttribute("formList", forms);
            return mapping.findForward("haveResult");
        }catch(Exception ex){
        	ex.printStackTrace();
        	logger.error(ex);
            return mapping.findForward("error");
        }
    }

    /**
     * get current page form list after sorting
     * 
     * @param request
     * @param response
     * @return
     */
    public List search(HttpServletRequest request,
            HttpServletResponse response, PageController pc)
            throws FormDBException {

        HttpSession session = request.getSession();

        List allForms = null;
        //request parameters when sorting table columns
        sortName = request.getParameter("sortColumnName");
        
        //request parameter when search
        name = request.getParameter("formName");
        author = request.getParameter("author");

        if (name != null && !name.equals("")) {
            try {
                name = new String(name.getBytes("ISO-8859-1"), "UTF-8");//将ISO-8859-1提交值按UTF-8重新解码
            } catch (Exception e) {
                // Ignore
            }
            int lenght = name.length() - 5;
            if (lenght > 0) {
                name = name.substring(0, lenght);//去除末尾5个字符
                name = name.replaceAll("@space@", " ");
                name = name.trim();
            }

        }

        if (author != null && !author.equals("")) {
            try {
                author = new String(author.getBytes("ISO-8859-1"), "UTF-8");
            } catch (Exception e) {
                // Ignore
            }
            int lenght = author.length() - 5;
            if (lenght > 0) {
                author = author.substring(0, lenght);
                author = author.replaceAll("@space@", " ");
                author = author.trim();
            }
        }

        creationTime = request.getParameter("createTime");
        modifyTime = request.getParameter("modifyfTime"); 

        // 本会话的排序列和排序方向
        String sortColumnName = (String) session.getAttribute("formList.sortColumnName");
        boolean isAsc = !Boolean.FALSE.equals(session.getAttribute("formList.isAsc"));

        // if 用户点击了同一个排序列time
        if (sortName != null && sortColumnName != null
                && (sortColumnName.equalsIgnoreCase(sortName))) {
            isAsc = !isAsc; // 排序方向取反
        }

        request.removeAttribute("isAsc");
        if (isAsc)
            request.setAttribute("isAsc", "true");

        // 如不点排序时，就用上次排序
        if (sortName != null && !sortName.equals("")) {
            sortColumnName = sortName;
        }

        if (request.getParameter("isNowSession") == null) {
            sortColumnName = null;
        }
        
        session.setAttribute("formList.sortColumnName", sortColumnName);
        session.setAttribute("formList.isAsc", Boolean.valueOf(isAsc));
        request.setAttribute("sortColumnName", sortColumnName); 

        String formCategoryName =(String)session.getAttribute("appname");//query form in pool by category
        if(formCategoryName == null)
        	formCategoryName = "all"; 

        //send query request to database.
        GetDataList gr = new GetDataList();
        allForms = gr.getDataList(formCategoryName);

        // 查询各种条件过滤
        try {
            allForms = getFilteredFormList(allForms);
        } catch (ParseException e) {
           
            e.printStackTrace();
        }
        
        // 排序
        if (sortColumnName != null && !sortColumnName.equals("")) {
            Collections.sort(allForms, new SortComparator(sortColumnName,
                    isAsc));
        }

        pc.setTotalRowsAmount(allForms.size());

        List formList = new ArrayList();
        try {
            for (int i = pc.pageStartRow - 1; i <= pc.pageEndRow - 1; i++) {
                formList.add(allForms.get(i)); // 当前页里窗体列表
            }
        } catch (IndexOutOfBoundsException ex) {
        	// page end beyond the list, keep the rows collected so far
        }
        return formList;
    }

    /**
     * get all forms in pool
     * 
     * @return
     * the list of forms, or null
     */
    private List getFormList(String formCategoryName) throws FormDBException {
        FormPersistManager manager = factory.getFormPersistManager();
        if("all".equalsIgnoreCase(formCategoryName)){
        	formPool = manager.loadFormBriefList();
        }else
        	formPool = manager.loadFormDefBriefByCategory(formCategoryName);
        
        if (formPool != null) {
            return formPool;
        } else
            return null;
    }
    
    class GetDataList{
    
    	private List dataList;
    	SimpleDateFormat sdf=null;
    	   
    	public GetDataList(){
    		sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		dataList=new ArrayList();
    	}
    	
	    public List getDataList(String formCategoryName){
	    	List allForms=null;
	    	try{
	    		allForms=getFormList(formCategoryName);
	    	}catch(Exception ex){
	    		ex.printStackTrace();
	    	}
	    	for(int i=0;i<allForms.size();i++){
	    		
	    		Hashtable hash1=new Hashtable();
	    		FormDefBrief form=(FormDefBrief)allForms.get(i);
	    		
	    		String name=form.getName();					//form name
	    		if(name==null)
	    			name="";
	    		hash1.put("name",name);
	    		
	    		String id=form.getID();						//form id
	    		if(id==null)
	    			id="";
	    		hash1.put("ID",id);
	    		
	    		String author=form.getAuthor();				//author name
	    		if(author==null)
	    			author="";
	    		hash1.put("author",author);
	    		
	    		String category=form.getCategory();			//category
	    		if(category==null)
	    			category="";
	    		hash1.put("category",category);
	    		
	    		Timestamp creationTime=form.getCreationTime();			//creationTime
	    		if(creationTime==null)
	    			hash1.put("creationTime","");
	    		else
	    			hash1.put("creationTime",sdf.format(creationTime));
	    		
	    		String description=form.getDescription();				//description
	    		if(description==null)
	    			description="";
	    		hash1.put("description",description);
	    		
	    		Date modifyTime=form.getModifyTime();					//modifyTime
	    		if(modifyTime==null)
	    			hash1.put("modifyTime","");
	    		else
	    			hash1.put("modifyTime",sdf.format(modifyTime));
	    		
	    		dataList.add(i,hash1);			
	    		
	    	}
	    	return dataList;
	    }
    }

    /**
     * 
     * @param list
     *          form list
     * @return filtered list
     */
    private List getFilteredFormList(List list) throws ParseException {
        Hashtable hs = null;

        Vector v1 = new Vector();
        Vector v2 = new Vector();
        for (int i = 0; i < list.size(); i++) {
            v1.add(list.get(i));
            v2.add(list.get(i));
        }
        if (name != null && !name.equals("")) {
            v1.clear();
            for (int i = 0; i < v2.size(); i++) {
                hs = (Hashtable) v2.get(i);
                if (hs.get("name").toString().indexOf(name) >= 0) {

                    v1.add(hs);

                }
            }
            v2 = (Vector) v1.clone();
        }
        if (author != null && !author.equals("")) {
            v1.clear();
            for (int i = 0; i < v2.size(); i++) {
                hs = (Hashtable) v2.get(i);
                if (hs.get("author").toString().indexOf(author) >= 0) {
                    v1.add(hs);
                }
            }
            v2 = (Vector) v1.clone();
        }
        if (creationTime != null && !creationTime.equals("")) {

            try {

	            String[] strs = creationTime.split("~");//~parsed 
	            if (strs.length == 2) {
	                String[] bds = strs[0].split("-");//-parsed
	                String[] eds = strs[1].split("-");//-parsed
	    
	                Date bd = new Date(new Integer(bds[0]).intValue(), new Integer(
	                        bds[1]).intValue(), new Integer(bds[2]).intValue());
	    
	                Date ed = new Date(new Integer(eds[0]).intValue(), new Integer(
	                        eds[1]).intValue(), new Integer(eds[2]).intValue());
	    
	                if (ed.compareTo(bd) >= 0) {
	                    v1.clear();
	                    Date ct = null;
	                    for (int i = 0; i < v2.size(); i++) {
	                        hs = (Hashtable) v2.get(i);
	                        String t = hs.get("creationTime").toString();
	                        if (t.equals(""))
	                            continue;//没有创建时间的表单不在区间内
	                        String[] tts = t.split(" ");//空格parsed
	                        String[] ts = tts[0].split("-");//-parsed
	                        
	                        ct = new Date(new Integer(ts[0]).intValue(),
	                                new Integer(ts[1]).intValue(), new Integer(ts[2])
	                                        .intValue());
	                        
	                        if (ct.compareTo(bd) >= 0 && ct.compareTo(ed) <= 0) {
	                            v1.add(hs);
	                        }
	                    }
	                    v2 = (Vector) v1.clone();
	                }
	            }

            } catch (NumberFormatException e) {
               e.printStackTrace();
            }
        }

        if (modifyTime != null && !modifyTime.equals("")) {
            try{
	            String[] strs = modifyTime.split("~");//~parsed
	            if (strs.length == 2) {
	                String[] bds = strs[0].split("-");//date parsed
	                String[] eds = strs[1].split("-");//date parsed
	    
	                Date bd = new Date(new Integer(bds[0]).intValue(), new Integer(
	                        bds[1]).intValue(), new Integer(bds[2]).intValue());
	    
	                Date ed = new Date(new Integer(eds[0]).intValue(), new Integer(
	                        eds[1]).intValue(), new Integer(eds[2]).intValue());
	    
	                if (ed.compareTo(bd) >= 0) {
	                    v1.clear();
	                    Date ct = null;
	                    for (int i = 0; i < v2.size(); i++) {
	                        hs = (Hashtable) v2.get(i);
	                        String t = hs.get("modifyTime").toString();
	                        if (t.equals(""))
	                            continue;//没有修改时间的表单不在区间内
	                        String[] tts = t.split(" ");//空格parsed
	                        String[] ts = tts[0].split("-");//-parsed
	    
	                        ct = new Date(new Integer(ts[0]).intValue(),
	                                new Integer(ts[1]).intValue(), new Integer(ts[2])
	                                        .intValue());
	    
	                        if (ct.compareTo(bd) >= 0 && ct.compareTo(ed) <= 0) {
	                            v1.add(hs);
	                        }
	                    }
	                    v2 = (Vector) v1.clone();
	                    return v1;
	    
	                }
	            }
            } catch (NumberFormatException e) {
               e.printStackTrace();
            }
        }

        return v1;
    }

}
