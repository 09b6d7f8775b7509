/*
 * Builds the paged, filtered and sorted form list shown by the form list page. execute picks or
 * creates the page controller. search then loads form briefs for the session's "appname" category,
 * turns them into Hashtable rows through GetDataList, filters them by the name, author and
 * date-range request parameters, sorts them by the chosen column and returns only the rows of the
 * current page. Sort column, sort direction and the page controller live in session attributes
 * prefixed "formList." and carry over only when the request includes "isNowSession". The filter
 * criteria are instance fields that search sets and getFilteredFormList reads, and execute is
 * synchronized around that shared state.
 */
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

    /**
     * Raw sortColumnName parameter of the current request; only the session keeps the sort column
     * across requests.
     */
    private String sortName = "";

    private List formPool;

    private FormManagerFactory factory;

    private static Logger logger = Logger.getLogger("UniEAP_Form");

    /**
     * Filter criteria of the current request, written by search before getFilteredFormList reads
     * them; null or empty means that filter is off.
     */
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
                // The stored controller is reused only when the request carries "isNowSession";
                // otherwise paging restarts with a new controller.
                if (pc == null) {
                    pc = new PageController();
                } else if (request.getParameter("isNowSession") == null) {
                    pc = new PageController();
                }
                request.setAttribute("pageController", pc);
            }

            FormListForm forms = (FormListForm) form;
            // The controller is read back from the request, so one already placed there takes
            // precedence over the session copy; it is then saved in the session for the next
            // request.
            pc = (PageController) request.getAttribute("pageController");
            request.getSession().setAttribute("formList.pageController", pc);
            result = search(request, response, pc);
            // The page rows go onto the form bean, and the bean is exposed to the view as the
            // "formList" request attribute.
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
            // Strips the last five characters and turns each "@space@" marker back into a space;
            // values of five characters or fewer are used unchanged. For example,
            // "Sales@space@plan12345" (21 characters) becomes "Sales@space@plan" and then "Sales
            // plan".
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
            // Same re-decoding, suffix trimming and "@space@" replacement as for the name.
            int lenght = author.length() - 5;
            if (lenght > 0) {
                author = author.substring(0, lenght);
                author = author.replaceAll("@space@", " ");
                author = author.trim();
            }
        }

        // Both date filters expect "begin~end", with each side written as year-month-day;
        // getFilteredFormList parses them.
        creationTime = request.getParameter("createTime");
        modifyTime = request.getParameter("modifyfTime"); 

        // 本会话的排序列和排序方向
        String sortColumnName = (String) session.getAttribute("formList.sortColumnName");
        // A direction never stored counts as ascending, since only a stored Boolean.FALSE yields
        // descending.
        boolean isAsc = !Boolean.FALSE.equals(session.getAttribute("formList.isAsc"));

        // if 用户点击了同一个排序列time
        if (sortName != null && sortColumnName != null
                && (sortColumnName.equalsIgnoreCase(sortName))) {
            isAsc = !isAsc; // 排序方向取反
        }

        // The view receives "isAsc" only when ascending, so an absent attribute means descending.
        request.removeAttribute("isAsc");
        if (isAsc)
            request.setAttribute("isAsc", "true");

        // 如不点排序时，就用上次排序
        if (sortName != null && !sortName.equals("")) {
            sortColumnName = sortName;
        }

        // Without "isNowSession" the request starts a fresh listing: no sort column is used, and
        // the cleared column is what gets stored, while the direction is still saved.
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
        GetDataList loader = new GetDataList();
        allForms = loader.getDataList(formCategoryName);

        // 查询各种条件过滤
        try {
            // A ParseException leaves allForms as loaded, with no filtering applied.
            allForms = getFilteredFormList(allForms);
        } catch (ParseException e) {
           
            e.printStackTrace();
        }
        
        // 排序
        if (sortColumnName != null && !sortColumnName.equals("")) {
            // The whole filtered list is sorted before paging, so page boundaries follow the
            // sorted order.
            Collections.sort(allForms, new SortComparator(sortColumnName,
                    isAsc));
        }

        // The controller gets the filtered total before its pageStartRow and pageEndRow are read
        // below.
        pc.setTotalRowsAmount(allForms.size());

        List formList = new ArrayList();
        try {
            // pageStartRow and pageEndRow are 1-based and inclusive. With rows 11 to 20 and only
            // 15 filtered forms, indices 10 to 14 are added, get(15) throws, and the catch returns
            // those 5 rows.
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
        // The category "all", in any letter case, loads every form brief; any other value goes to
        // the category query.
        if("all".equalsIgnoreCase(formCategoryName)){
        	formPool = manager.loadFormBriefList();
        }else
        	formPool = manager.loadFormDefBriefByCategory(formCategoryName);
        
        if (formPool != null) {
            return formPool;
        } else
            return null;
    }
    
    /**
     * Flattens FormDefBrief objects into Hashtable rows keyed name, ID, author, category,
     * creationTime, description and modifyTime. Every value is a string, with null replaced by an
     * empty string, so the filters can call toString on any of them.
     */
    class GetDataList{
    
    	private List dataList;
    	SimpleDateFormat sdf=null;
    	   
    	public GetDataList(){
    		// The "yyyy-MM-dd HH:mm:ss" layout is what getFilteredFormList later splits on the
    		// space and on "-" to compare dates.
    		sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		dataList=new ArrayList();
    	}
    	
	    public List getDataList(String formCategoryName){
	    	List allForms=null;
	    	// A loading error is printed here and not rethrown.
	    	try{
	    		allForms=getFormList(formCategoryName);
	    	}catch(Exception ex){
	    		ex.printStackTrace();
	    	}
	    	for(int i=0;i<allForms.size();i++){
	    		
	    		Hashtable row=new Hashtable();
	    		FormDefBrief form=(FormDefBrief)allForms.get(i);
	    		
	    		String name=form.getName();					//form name
	    		if(name==null)
	    			name="";
	    		row.put("name",name);
	    		
	    		String id=form.getID();						//form id
	    		if(id==null)
	    			id="";
	    		row.put("ID",id);
	    		
	    		String author=form.getAuthor();				//author name
	    		if(author==null)
	    			author="";
	    		row.put("author",author);
	    		
	    		String category=form.getCategory();			//category
	    		if(category==null)
	    			category="";
	    		row.put("category",category);
	    		
	    		Timestamp creationTime=form.getCreationTime();			//creationTime
	    		if(creationTime==null)
	    			row.put("creationTime","");
	    		else
	    			row.put("creationTime",sdf.format(creationTime));
	    		
	    		String description=form.getDescription();				//description
	    		if(description==null)
	    			description="";
	    		row.put("description",description);
	    		
	    		Date modifyTime=form.getModifyTime();					//modifyTime
	    		if(modifyTime==null)
	    			row.put("modifyTime","");
	    		else
	    			row.put("modifyTime",sdf.format(modifyTime));
	    		
	    		// Rows keep the order in which the persistence manager returned the briefs.
	    		dataList.add(i,row);			
	    		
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
        Hashtable row = null;

        // matches collects the rows that pass the current filter, and candidates holds the rows
        // that passed all earlier filters. Both start as copies of the full list, so with no
        // criteria every row is returned.
        Vector matches = new Vector();
        Vector candidates = new Vector();
        for (int i = 0; i < list.size(); i++) {
            matches.add(list.get(i));
            candidates.add(list.get(i));
        }
        if (name != null && !name.equals("")) {
            matches.clear();
            for (int i = 0; i < candidates.size(); i++) {
                row = (Hashtable) candidates.get(i);
                // The name and author filters are case-sensitive substring matches on the row
                // values.
                if (row.get("name").toString().indexOf(name) >= 0) {

                    matches.add(row);

                }
            }
            // The next filter works on a copy of this result, because it clears matches and
            // refills it.
            candidates = (Vector) matches.clone();
        }
        if (author != null && !author.equals("")) {
            matches.clear();
            for (int i = 0; i < candidates.size(); i++) {
                row = (Hashtable) candidates.get(i);
                if (row.get("author").toString().indexOf(author) >= 0) {
                    matches.add(row);
                }
            }
            candidates = (Vector) matches.clone();
        }
        if (creationTime != null && !creationTime.equals("")) {

            try {

	            // The range must split into exactly two parts. Otherwise, or when the end date
	            // precedes the begin date, this filter is skipped and the earlier result stands.
	            String[] range = creationTime.split("~");//~parsed 
	            if (range.length == 2) {
	                String[] beginParts = range[0].split("-");//-parsed
	                String[] endParts = range[1].split("-");//-parsed
	    
	                // The Date(year, month, day) constructor offsets the year by 1900 and treats
	                // the month as zero-based. Begin, end and row dates are all built the same
	                // way, so for valid values their order matches the calendar order of the
	                // year-month-day numbers.
	                Date beginDate = new Date(new Integer(beginParts[0]).intValue(), new Integer(
	                        beginParts[1]).intValue(), new Integer(beginParts[2]).intValue());
	    
	                Date endDate = new Date(new Integer(endParts[0]).intValue(), new Integer(
	                        endParts[1]).intValue(), new Integer(endParts[2]).intValue());
	    
	                if (endDate.compareTo(beginDate) >= 0) {
	                    matches.clear();
	                    Date rowDate = null;
	                    for (int i = 0; i < candidates.size(); i++) {
	                        row = (Hashtable) candidates.get(i);
	                        String dateTime = row.get("creationTime").toString();
	                        if (dateTime.equals(""))
	                            continue;//没有创建时间的表单不在区间内
	                        // Only the date part before the space is compared, so both ends of the
	                        // range include their whole day.
	                        String[] dateAndTime = dateTime.split(" ");//空格parsed
	                        String[] dateParts = dateAndTime[0].split("-");//-parsed
	                        
	                        rowDate = new Date(new Integer(dateParts[0]).intValue(),
	                                new Integer(dateParts[1]).intValue(), new Integer(dateParts[2])
	                                        .intValue());
	                        
	                        if (rowDate.compareTo(beginDate) >= 0 && rowDate.compareTo(endDate) <= 0) {
	                            matches.add(row);
	                        }
	                    }
	                    candidates = (Vector) matches.clone();
	                }
	            }

            } catch (NumberFormatException e) {
               e.printStackTrace();
            }
        }

        // Same range parsing and inclusive day comparison as the creation-time filter, applied to
        // the rows that remain.
        if (modifyTime != null && !modifyTime.equals("")) {
            try{
	            String[] range = modifyTime.split("~");//~parsed
	            if (range.length == 2) {
	                String[] beginParts = range[0].split("-");//date parsed
	                String[] endParts = range[1].split("-");//date parsed
	    
	                Date beginDate = new Date(new Integer(beginParts[0]).intValue(), new Integer(
	                        beginParts[1]).intValue(), new Integer(beginParts[2]).intValue());
	    
	                Date endDate = new Date(new Integer(endParts[0]).intValue(), new Integer(
	                        endParts[1]).intValue(), new Integer(endParts[2]).intValue());
	    
	                if (endDate.compareTo(beginDate) >= 0) {
	                    matches.clear();
	                    Date rowDate = null;
	                    for (int i = 0; i < candidates.size(); i++) {
	                        row = (Hashtable) candidates.get(i);
	                        String dateTime = row.get("modifyTime").toString();
	                        if (dateTime.equals(""))
	                            continue;//没有修改时间的表单不在区间内
	                        String[] dateAndTime = dateTime.split(" ");//空格parsed
	                        String[] dateParts = dateAndTime[0].split("-");//-parsed
	    
	                        rowDate = new Date(new Integer(dateParts[0]).intValue(),
	                                new Integer(dateParts[1]).intValue(), new Integer(dateParts[2])
	                                        .intValue());
	    
	                        if (rowDate.compareTo(beginDate) >= 0 && rowDate.compareTo(endDate) <= 0) {
	                            matches.add(row);
	                        }
	                    }
	                    candidates = (Vector) matches.clone();
	                    // The modification-time filter is the last one, so its matches are
	                    // returned directly.
	                    return matches;
	    
	                }
	            }
            } catch (NumberFormatException e) {
               e.printStackTrace();
            }
        }

        return matches;
    }

}
