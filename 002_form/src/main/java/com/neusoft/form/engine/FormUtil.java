/*
 * Moves values between a form model's figures and outside variables, fills select boxes from
 * external lists, and applies user privileges to the figures and the print, preview and save
 * extension points. Most methods walk the model page by page and recurse into any FigureContainer,
 * so nested figures get the same treatment as top-level ones. A variable is named by its first
 * character: '@' for the workflow handler, 'S' for a simple API, '$' for a request parameter and
 * '#' for a session attribute. fetchVariableValue and setVariableValue read and write the same
 * four kinds. Privilege processing first resolves which ids the user matches, then uses that list
 * to set each figure and each extension point.
 */
package com.neusoft.form.engine;

import com.neusoft.form.engine.elements.RadioGroup;
import com.neusoft.form.engine.elements.Select;
import com.neusoft.form.engine.model.ExtendPoint;
import com.neusoft.form.engine.model.Figure;
import com.neusoft.form.engine.model.FigureContainer;
import com.neusoft.form.engine.model.FigureEnumeration;
import com.neusoft.form.engine.model.FormElement;
import com.neusoft.form.engine.model.FormModel;
import com.neusoft.form.engine.model.FormPage;
import com.neusoft.form.engine.model.PrivilegePolicies;
import com.neusoft.form.engine.model.PrivilegePolicy;
import com.neusoft.form.engine.model.Repeatable;
import com.neusoft.form.engine.persist.FormPersitentManager;
import com.neusoft.form.engine.util.AppManager;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.engine.util.ExtendedPointManager;
import com.neusoft.form.engine.util.PrivilegeReader;
import com.neusoft.form.org.FormOrg;
import com.neusoft.form.org.FormOrgManager;
import com.neusoft.form.org.FormRole;
import com.neusoft.form.rt.api.FormParserIndexedAPI;
import com.neusoft.form.rt.api.FormParserSimpleAPI;
import com.neusoft.form.rt.api.VariableHandler;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class FormUtil {
	/**
	 * Shared by every method that builds an error message, including getMessage.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");
	/**
	 * 获得所有可重复表或重复行
	 * @param model FormModel
	 */
	public static List getRepeatableFigures(FormModel model) {
		int pageCount = model.getPageCount();
		List list = new ArrayList();
		for (int i = 0; i < pageCount; i++) {
			FormPage page = model.getPage(i);
			list.addAll(getFiguresByImplements(page.figures()));
		}
		return list;
	}
	/**
	 * Depth-first walk in which a Repeatable that is also a container is added before its contents
	 * are searched. Nested repeatables therefore follow their parent in the list.
	 */
	private static List getFiguresByImplements(FigureEnumeration fe) {
		List list = new ArrayList();
		while (fe.hasMoreElements()) {
			Figure f = fe.nextFigure();
			if (f instanceof Repeatable)
				list.add(f);
			if (f instanceof FigureContainer)
				list.addAll(getFiguresByImplements(f.figures()));
		}
		return list;
	}
	/**
	 * 根据图形名称获得图形
	 * @param name String
	 * @param model FormModel
	 * @return Figure
	 */
	public static Figure getFigureByName(String name, FormModel model) {
		// The path is the chain of container ids from the model down to the figure's parent; null
		// means the model does not know the name.
		String[] path =model.getPath(name);
		if(path==null)
			return null;
		Figure f = model;
		// A step whose figure is not a container leaves f unchanged, so the next id is looked up
		// in the same container.
		for (int i = 0; i < path.length; i++) {
			if (f instanceof FigureContainer)
				f = ((FigureContainer)f).getFigureById(path[i]);
		}
		if(f==null)
			return null;
		// The named figure is looked up in the last container reached, not in the model itself.
		return ((FigureContainer)f).getFigureById(name);
	}

	/**
	 * 根据模板对象取出数据，并填入模板对象
	 * @param model FormModel
	 * @param request FormRequestWrapper
	 * @throws Exception
	 */
	public static void fetchData(FormModel model,
			FormRequestWrapper request)
			throws Exception {

		fectchVariableValues(model, request);

	}
	
	public static void fectchVariableValues(FormModel model,
			FormRequestWrapper request) throws Exception {
		int pageCount = model.getPageCount();
		for (int i = 0; i < pageCount; i++) {
			FormPage page = model.getPage(i);
			fectchValues(page, request);
		}
		
	}
	/**
	 * The container is read before its children, so a container with a data binding, such as a
	 * radio group, also gets a value.
	 */
	private static void fectchValues(FigureContainer container,
			FormRequestWrapper request) throws Exception {
		fectchValue(container, request);
		int figureCount = container.figureCount();
		for (int j = 0; j < figureCount; j++) {
			Figure f = container.figureAt(j);
			if (f instanceof FigureContainer) {
				fectchValues((FigureContainer) f, request);
			}else {
				fectchValue(f, request);
			}

		}		
	}
	private static void fectchValue(Figure f,
			FormRequestWrapper request) throws Exception {
		// Only figures with a non-empty data binding are read. A null dataoption skips the figure,
		// and "2" marks a binding that is written back only, never read. Any other value lets it
		// be read.
		if (f.containAttribute("data")) {
			String data = (String) f.getAttribute("data");
			if (data != null && !data.equals("")) {
				String option = (String) f.getAttribute("dataoption");
				if (option == null)
					return;
				if (option.equals("2"))
					return;
				String value = fetchVariableValue(data, request);
				// A null result leaves the figure's current value in place. The '#' case is the
				// only one in fetchVariableValue that can return null.
				if (value != null)
					f.setValue(value);
			}
		}		
	
	}
	
	public static String fetchVariableValue(String varName,
			FormRequestWrapper request)
			throws Exception {
		String value = "";
		// The first character picks the source. For '@', '$' and '#' the rest of the name is the
		// key. An empty name makes charAt throw, and an unknown prefix returns "".
		char varType = varName.charAt(0);
		switch (varType) {
		case '@':
			VariableHandler api = AppManager.getInstance().
					getVariableAppInstance("com.neusoft.form.engine.appproxy.Workflow");
			value = api.getAttribute(request.getHttpRequest(), varName.
									substring(1));
			break;
		case 'S':
			// Expects the form S:x:y, which gives parts[1]="x" as the API instance name and
			// parts[2]="y" as the attribute.
			String[] parts = varName.split(":");
			FormParserSimpleAPI simpleApi = AppManager.
					getInstance().
					getSimpleAppInstance(parts[1],request.getHttpRequest());
			value = simpleApi.getAttribute(request.getHttpRequest(), parts[2]);
			break;
		case '$':
			value = request.getParameter(varName.substring(1));
			if(value!=null){
				if (request.getParameter("page-encoding") !=null) {
					// The parameter is taken as ISO-8859-1 and its bytes are decoded again with
					// the charset given in the "page-encoding" parameter, or UTF-8 if that
					// parameter is absent. A missing parameter yields "".
					value =new String(value.getBytes("iso-8859-1"),request.getParameter("page-encoding"));					
				} else{
					value =new String(value.getBytes("iso-8859-1"),"utf-8");
					
				}
				
			}else{
				value ="";
			}
			break;
		case '#':
			value = (String) request.getSession().getAttribute(varName.substring(1));
			break;
		default:
			break;
		}
		return value;

	}

	/**
	 * 填充下拉框
	 * @param model FormModel
	 * @param request FormRequestWrapper
	 * @throws Exception
	 */
	public static void fetchIndexedValues(FormModel model, 
			FormRequestWrapper request) throws Exception {
		// Combobox and list figures are both Select instances and are filled the same way. Either
		// type may come back null from the model.
		List selects = new ArrayList();
		List comboboxs=model.getFiguresByType("combobox");
		List lists = model.getFiguresByType("list");
     	if(comboboxs!=null)
	     	selects.addAll(comboboxs);
     	if(lists!=null)
	     	selects.addAll(lists);
	     
		for(int i=0;i<selects.size();i++){
			Select select = (Select)selects.get(i);
			// Each select is reached again through its container path, so the items go onto the
			// instance found in the model's figure tree.
			String[] paths = model.getPath(select.getName());
			FigureContainer fc = model;
			for(int j=0; j<paths.length;j++){
				fc = (FigureContainer)fc.getFigureById(paths[j]);
			}
			select=(Select)fc.getFigureById(select.getName());
			String option=(String)select.getAttribute("option");
			// Only options that start with "LAPI" are filled. With an option of "LAPI:a:k,v",
			// instance "a" is asked for attribute "k" to get the ids and for "v" to get the texts.
			if(option.startsWith("LAPI")){
				String[] parts = option.split(":");
				String[] options = parts[2].split(",");
				FormParserIndexedAPI api = AppManager.getInstance().
					getIndexedAppInstance(parts[1], request.getHttpRequest());
				List ids = api.getAttribute(request.getHttpRequest(),
						options[0]);
				List texts = api.getAttribute(request.getHttpRequest(),
						options[1]);
				// Both lists must be present. The error names the select in place of {1}.
				if (ids == null || texts == null){
					String message = bundle.getString("error.returnnull");
					message=StringUtils.replaceOnce(message,"{1}",String.valueOf(select.getName()));
					throw new Exception(message);
				}
				// Ids and texts are paired by index, so the texts list must be at least as long as
				// the ids list.
				for (int j = 0; j < ids.size(); j++) {
					select.addItem((String) ids.get(j), (String) texts.get(j));
				}
			}
		}
	}

	/**
	 * 将模板中各元素的参数值写回对应的变量
	 * @param model FormModel
	 * @param request FormRequestWrapper
	 * @param parameterMap Map
	 * @throws Exception
	 */
	public static void setVeriableValues(FormModel model,
			FormRequestWrapper request, Map parameterMap) throws Exception {
		int pageCount = model.getPageCount();
		for (int i = 0; i < pageCount; i++) {
			FormPage page = model.getPage(i);
			setValues(page, request, parameterMap);
		}
	}	
	private static void setValues(FigureContainer container,
			FormRequestWrapper request, Map parameterMap) throws Exception {
		int figureCount = container.figureCount();
		for (int j = 0; j < figureCount; j++) {
			Figure f = container.figureAt(j);
			// Of the containers, only a RadioGroup is written as a value itself. All containers
			// are still walked so their children are written.
			if (f instanceof FigureContainer) {
				if (f instanceof RadioGroup)
					setValue(f, request, parameterMap);
				setValues((FigureContainer) f, request, parameterMap);
			}else {
				setValue(f, request, parameterMap);
			}
		}
	}
	private static void setValue(Figure f,
			FormRequestWrapper request, Map parameterMap) throws Exception {

		if (f.containAttribute("data")) {
			String data = (String) f.getAttribute("data");
			if (data != null && !data.equals("")) {
				String option = (String) f.getAttribute("dataoption");
				if (option == null)
					return;
				// This is the mirror of the read side: "1" marks a binding that is only read, so
				// it is not written back. A missing parameter is written as "".
				if (option.equals("1"))
					return;
				String name = f.getName();
				Object obj = getParameter(name, f, parameterMap);
				if (obj == null)
					obj = "";
				setVariableValue(data, obj, request, parameterMap);
			}
		}
	}

	private static void setVariableValue(String varName, Object value,
			FormRequestWrapper request, Map parameterMap) throws Exception {
		// Uses the same prefix rules as fetchVariableValue. The '@' and 'S' targets need a String
		// value, while '$' and '#' store the object as it is.
		char varType = varName.charAt(0);
		switch (varType) {
			case '@':
				VariableHandler api = AppManager.
						getInstance().
						getVariableAppInstance(
								"com.neusoft.form.engine.appproxy.Workflow");
				api.setAttribute(request.getHttpRequest(), varName.substring(1),
						(String) value);
				break;
			case 'S':
				String[] parts = varName.split(":");
				FormParserSimpleAPI simpleApi = AppManager.
						getInstance().
						getSimpleAppInstance(parts[1],request.getHttpRequest());
				simpleApi.setAttribute(request.getHttpRequest(), parts[2], (String) value);
				break;
			case '$':
				request.setAttribute(varName.substring(1),value);
				break;
			case '#':
				request.getSession().setAttribute(varName.substring(1),value);
				break;
			default:
				break;
		}
   }

	/**
	 * 从参数表中取得某一个元素的值
	 * @param objectName String
	 * @param f Figure
	 * @param parameterMap Map
	 * @throws Exception
	 * @return String
	 */
	public static String getParameter(String objectName, Figure f,Map parameterMap) throws
			Exception{
		// Non-list figures take the first value from a Vector or String[]. List figures join all
		// their values with commas, so ["a","b"] becomes "a,b", and they give "" when nothing was
		// posted.
		String parm = "";
		if (f == null)throw new Exception(
				getMessage("error.nofigure",new String[]{objectName}));
		// The figure's type attribute is read without a null check, so every figure passed here
		// must carry one.
		Object parameters = parameterMap.get(objectName);
		if (!f.getAttribute("type").equals("list")) {
			if(parameters instanceof Vector)
				return (String) ((Vector)parameters).get(0);
			if(parameters instanceof String[])
				return ((String[])parameters)[0];
			return (String) parameters;
		} else {
			String[] parms = null;
			if(parameters instanceof Vector){
				parms =new String[((Vector)parameters).size()];
				((Vector)parameters).toArray(parms);
			}
			else if(parameters instanceof String[])
				parms = ( (String[]) parameters);
			if (parms != null) {
				for (int i = 0; i < parms.length; i++) {
					parm += parms[i] + ",";
				}
				parm = parm.substring(0, parm.length() - 1);
				return parm;
			}
		return parm;
		}
	}
	/**
	 * 处理权限信息，其中第4个参数取值1:表示表单只读模式,2:表示表单只读但可打印,其他:根据字段的权限信息决定是否可读写
	 *
	 * @param form FormModel
	 * @param privileges PrivilegePolicies
	 * @param userID String
	 * @param filter String 
	 * @throws Exception
	 */
	public static void processPrivilege(FormModel form,
										PrivilegePolicies privileges,
										String userID,
										String filter) throws Exception {
		List intersection = new ArrayList();
		// The filter values "1" and "2" are the read-only modes. Any other filter requires
		// privileges, and so does a user with no matching id.
		if (!"1".equalsIgnoreCase(filter) && !"2".equalsIgnoreCase(filter) && privileges == null){
			throw new Exception(bundle.getString("error.noprivilege"));}

		if (privileges != null) {
			intersection = processFormRolePrivilege(form,privileges,userID);
			if (intersection.size() < 1) {
				throw new Exception(bundle.getString("error.noprivilege"));
			}
			// The policy's own id joins the matched ids, so field and print/save rules granted to
			// the policy apply to every user who passed.
			intersection.add(privileges.getID());
		}
		//只读模式下不能获取更新数据集
		List keys = form.getDataSetManager().getDataSetKeys();
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.get(i);
			if (privileges != null && !privileges.containDataSet(key)) {
				form.getDataSetManager().remove(key);
				form.getDataSetManager().lock(key);
				// i steps back after each removal so that index i is read again on the next pass.
				i--;
			} else {
				String type = form.getDataSetManager().getSQLType(key);
				if ("IST".equalsIgnoreCase(type) ||
					"UPD".equalsIgnoreCase(type)) {
					if ("1".equalsIgnoreCase(filter) ||
							"2".equalsIgnoreCase(filter)) {
						form.getDataSetManager().remove(key);
						form.getDataSetManager().lock(key);
						i--;
					}
				}
			}
		}

		if(privileges!=null){
			//处理所有字段权限
			boolean editable=false,invisible=false;

			Enumeration elementNames = privileges.getAllNames();
			while (elementNames.hasMoreElements()) {
				String elementName = (String) elementNames.nextElement();
				PrivilegePolicy privilege = privileges.getPolicy(elementName);
				// The rights of all matched ids are ORed together. With ids [r1, p], a field is
				// editable if r1 or p may edit it and hidden if either hides it. The loop resets
				// both flags for every field.
				for (int i = 0; i < intersection.size(); i++) {
					String id = (String) intersection.get(i);
					if (i == 0) {
						editable = privilege.hasEditablePrivilege(id);
						invisible = privilege.hasInVisiblePrivilege(id);
					} else {
						editable = editable || privilege.hasEditablePrivilege(id);
						invisible = invisible || privilege.hasInVisiblePrivilege(id);
					}
				}
				Figure element = getFigureByName(elementName, form);
				if (element != null) {
					// In either read-only mode, fields stay disabled whatever their editable
					// grant.
					element.setEnabled(	editable && !"1".equalsIgnoreCase(filter) &&
											   !"2".equalsIgnoreCase(filter));
					element.setVisible(!invisible);
				}
			}
			// Printable and submitable are ';'-separated lists of ids, compared case-insensitively
			// with the matched ids.
			String[] printable=privileges.getPrintable().split(";");
	    	String[] submitable=privileges.getSubmitable().split(";");
    		boolean granted=false;
			if(printable!=null){
     	    	//打印权限
				ExtendPoint printEP = ExtendedPointManager.getInstance().getExtendedPoint("print");
				ExtendPoint previewEP = ExtendedPointManager.getInstance().getExtendedPoint("preview");
				if(printEP!=null){
					printEP.setAttribute("editable","false");
    	    		printEP.setAttribute("icon",printEP.getAttribute("nav_icon"));
    	    	}
				if(previewEP!=null){
        	    		previewEP.setAttribute("editable","false");
        	    		previewEP.setAttribute("icon",previewEP.getAttribute("nav_icon"));
        	    	}
				//非只读模式下按权限决定是否可打印
				if(!"1".equalsIgnoreCase(filter)){
					for(int i=0;i<intersection.size();i++){
						for(int j=0;j<printable.length;j++){
							if(printable[j].equalsIgnoreCase((String)intersection.get(i))){
								granted=true;break;
							}
						}
						if(granted)break;
					}
					if(granted||"2".equalsIgnoreCase(filter)){
    	    			if(printEP!=null){
							printEP.setAttribute("editable","true");
							printEP.setAttribute("icon",printEP.getAttribute("av_icon"));
    	    			}
						if(previewEP!=null){
    	    				previewEP.setAttribute("editable","true");
    	    				previewEP.setAttribute("icon",previewEP.getAttribute("av_icon"));
    	    			}
    	    		}
    	    	}
    	    }
	    	if(submitable!=null){
	    		granted =false;
    	    	//保存权限
    	    	ExtendPoint saveEP = ExtendedPointManager.getInstance().getExtendedPoint("save");
        	    if(saveEP!=null){
        	    	saveEP.setAttribute("editable","false");
    	    		saveEP.setAttribute("icon",saveEP.getAttribute("nav_icon"));
					// In read-only modes save stays disabled. Returning here is safe because
					// nothing follows this block.
					if("1".equalsIgnoreCase(filter)||"2".equalsIgnoreCase(filter))
						return;

					for(int i=0;i<intersection.size();i++){
						for(int j=0;j<submitable.length;j++){
							if(submitable[j].equalsIgnoreCase((String)intersection.get(i))){
								granted=true;break;
							}
						}
						if(granted)break;
					}
					if(granted){
    	    			saveEP.setAttribute("editable","true");
    	    			saveEP.setAttribute("icon",saveEP.getAttribute("av_icon"));
    	    		}
        	    }
    	    }
		}else{
			//没有权限信息时禁止保存，仅在模式2下允许打印
        	    ExtendPoint saveEP = ExtendedPointManager.getInstance().getExtendedPoint("save");
        	    if(saveEP!=null){
		    		saveEP.setAttribute("editable","false");
			    	saveEP.setAttribute("icon",saveEP.getAttribute("nav_icon"));
		    		}

			ExtendPoint printEP = ExtendedPointManager.getInstance().getExtendedPoint("print");
		   	ExtendPoint previewEP = ExtendedPointManager.getInstance().getExtendedPoint("preview");

			if(!"2".equalsIgnoreCase(filter)){
				if(printEP!=null){
					printEP.setAttribute("editable","false");
		    	    	printEP.setAttribute("icon",printEP.getAttribute("nav_icon"));
	        	    }
				if(previewEP!=null){
	        	    		previewEP.setAttribute("editable","false");
	        	    		previewEP.setAttribute("icon",previewEP.getAttribute("nav_icon"));
	        	    	}
			}else if(!"1".equalsIgnoreCase(filter)){
				if(printEP!=null){
	    	    			printEP.setAttribute("editable","true");
	    	    			printEP.setAttribute("icon",printEP.getAttribute("av_icon"));
	        	    }
				if(previewEP!=null){
	        	    		previewEP.setAttribute("editable","true");
	    	    			previewEP.setAttribute("icon",previewEP.getAttribute("av_icon"));
	        	    	}
			}
    	    }
	}

	public static List processFormRolePrivilege(FormModel form,
											PrivilegePolicies privileges,
											String userID) throws Exception{
		// The version string picks the matching scheme. A null version returns an empty list,
		// which processPrivilege rejects.
		String version = privileges.getVersion();
		String operators =privileges.getOperators();
		boolean access=false;
		List intersection= new ArrayList();
		FormRole formRole=null;
		com.neusoft.form.api.FormRole frm_Role =null;

		//按权限信息的版本选择匹配方式
		if(version !=null){
			// Version "2.1" first matches the user id directly against stored role ids and
			// collects each entry's own id. If nothing matches, it matches the roles of the user's
			// organisation. The "2.1" check comes first, so a version holding both strings is
			// treated as 2.1.
			if(version.indexOf("2.1")!=-1){
	        	//先尝试和新表中的roleID,和userID匹配判断权限
		        List coll =PrivilegeReader.getInstance().getPrivilegeRoles(privileges.getFormID(),privileges.getID());
				for(int i=0;i<coll.size();i++){
					frm_Role = (com.neusoft.form.api.FormRole)coll.get(i);
					if(userID.equalsIgnoreCase(frm_Role.getRoleId())){
						intersection.add(frm_Role.getId());
					}
	        	     }
				access = intersection.size()>0;
				//如果roleID没有匹集上
				if (!access) {
	        		//取出用户所属角色信息
	        		FormOrg org = FormOrgManager.getFormOrg(
        				  Configuration.getInstance().getProperty("formorg", "com.neusoft.form.org.DefaultFormOrg"));
		        	// The organisation implementation is named by the "formorg" setting, with
		        	// DefaultFormOrg as the default.
		        	List roles = org.getRoles(userID);
					//碰撞查找用户角色
					if(roles!=null && !roles.isEmpty()){
						for(int i=0;i<coll.size();i++){
							frm_Role = (com.neusoft.form.api.FormRole)coll.get(i);
							for(int j=0;j<roles.size();j++){
		        					formRole=(FormRole)roles.get(j);
		        					if(frm_Role.getRoleId().equalsIgnoreCase(formRole.getID())){
									intersection.add(frm_Role.getId());
		        				}
			        	     }
	        	     	}
					}
					access = intersection.size()>0;
	        	}
			}else if(version.indexOf("2.0")!=-1){
		        //先尝试和新表中的roleID,和userID匹配判断权限
			        List coll =PrivilegeReader.getInstance().getPrivilegeRoles(privileges.getFormID(),privileges.getID());
					for(int i=0;i<coll.size();i++){
			        	 frm_Role = (com.neusoft.form.api.FormRole)coll.get(i);
					if(userID.equalsIgnoreCase(frm_Role.getRoleId())){
						// Unlike 2.1, version 2.0 collects the matched role id rather than the
						// entry id.
						intersection.add(frm_Role.getRoleId());
					}
					}
					access = intersection.size()>0;
				//如果roleID没有匹集上
				if (!access) {
		        		//取出用户所属角色信息
		        		FormOrg org = FormOrgManager.getFormOrg(
	        				  Configuration.getInstance().getProperty("formorg", "com.neusoft.form.org.DefaultFormOrg"));
		        	List roles = org.getRoles(userID);
					//碰撞查找用户角色
					if(roles!=null && !roles.isEmpty()){
						for(int i=0;i<coll.size();i++){
		        				frm_Role = (com.neusoft.form.api.FormRole)coll.get(i);
		        				for(int j=0;j<roles.size();j++){
		        					formRole=(FormRole)roles.get(j);
		        					if(frm_Role.getRoleId().equalsIgnoreCase(formRole.getID())){
		        						intersection.add(frm_Role.getRoleId());
		        				}
		        	     	}
		        	     }
					}
					access = intersection.size()>0;
	        		}
	        }else{
				// Older policies list operators as ids separated by ';'. A directly accessible
				// user gives [userID]. Otherwise any matching organisation roles are collected and
				// userID is added after them.
				String[] users=operators.split(";");
				access = privileges.isAccessable(userID);
				if(access)intersection.add(userID);
				
	        	if (!access) {
	        		//取出用户所属角色信息
	        		FormOrg org = FormOrgManager.getFormOrg(
        				  Configuration.getInstance().getProperty("formorg", "com.neusoft.form.org.DefaultFormOrg"));
		        	List roles = org.getRoles(userID);
					//碰撞查找用户角色
					if(roles!=null && !roles.isEmpty()){
	        	     	for(int i=0;i<users.length;i++){
						for(int j=0;j<roles.size();j++){
	        					formRole=(FormRole)roles.get(j);
	        					if(users[i].equalsIgnoreCase(formRole.getID())){
	        						intersection.add(formRole.getID());
						}
	        	     	}
	        	     }
					access = intersection.size()>0;
					}
					if(access)intersection.add(userID);	
	        		}
	        }
		}

		return intersection;
	}

	/**
	 * 默认权限向所有包含FormElement的图形扩散
	 * @param fe FigureEnumeration
	 * @param enable boolean
	 * @param visible boolean
	 */
	public static void setDefaultPrivileges(FigureEnumeration fe,
											boolean enable, boolean visible) {
		while (fe.hasMoreElements()) {
			Figure f = fe.nextFigure();
			if (f instanceof FormElement) {
				Object readonly = f.getAttribute("readonly");
				// Enabled is changed only on figures whose readonly attribute is absent, "false"
				// or empty, so explicitly read-only elements stay disabled. Visibility is applied
				// to every form element.
				if(readonly==null||readonly.equals("false")||readonly.equals(""))f.setEnabled(enable);
				f.setVisible(visible);
			}
			if (f instanceof FigureContainer) {
				setDefaultPrivileges( f.figures(), enable,visible);
			}
		}
	}
	/**
	 * Covers BINARY, BLOB, VARBINARY and LONGVARBINARY from java.sql.Types.
	 */
	public static boolean isBinary(int type){
      if(type==Types.BINARY||type==Types.BLOB||type==Types.VARBINARY||type==Types.LONGVARBINARY)
      	return true;
      else
      	return false;
	}
	/**
	 * Covers CLOB and LONGVARCHAR.
	 */
	public static boolean isCBlob(int type){
	      if(type==Types.CLOB||type==Types.LONGVARCHAR)
	      	return true;
	      else
	      	return false;
		}
	public static String getMessage(String key,String[] args){
		// Placeholders are numbered from one: args[0] replaces the first "{1}", args[1] the first
		// "{2}", and so on. A null arg is inserted as "null".
		String message = bundle.getString(key);
		if(args!=null){
			for (int i=0;i< args.length;i++){
				message=StringUtils.replaceOnce(message,"{"+(i+1)+"}",args[i]+"");
			}
		}
		return message;
	}
	public static FormModel getFormPrintModel(String formId) throws Exception {
		// The reader class comes from the "formreader" setting, with DefaultFormModelReader as the
		// default.
		String formReader = Configuration.getInstance().getProperty("formreader",
				"com.neusoft.form.engine.persist.DefaultFormModelReader");
    	FormModel model = FormPersitentManager.getFormReader(formReader).restoreFormPrint(formId);
    	String privilege =Configuration.getInstance().getProperty("privilege","false");
        // When the "privilege" setting is "true", every form element in the print model is
        // disabled but kept visible, as long as it is not marked readonly.
        if(privilege.equalsIgnoreCase("true")){
    		setDefaultPrivileges(model.figures(),false,true);        		
        }
    	return model;	
    }
	/**
	 * A figure whose type matches, ignoring case, is added and its contents are not searched. Only
	 * non-matching containers are descended into.
	 */
	public static List getFigureByType(FormModel model,String type) {
		FigureEnumeration fe = model.figures();
		List figures = new ArrayList();
		while(fe.hasMoreElements()){
			Figure f = fe.nextFigure();
			if(f.getType().equalsIgnoreCase(type)){
				figures.add(f);
			}else if(f instanceof FigureContainer){
				getFigureByType(f.figures(),type,figures);
			}
		}
		return figures;		
	}
	
	/**
	 * Adds matches to the caller's list, so the whole search fills one result list.
	 */
	private static void getFigureByType(FigureEnumeration fe,String type,List figures) {
		while(fe.hasMoreElements()){
			Figure f = fe.nextFigure();
			if(f.getType().equalsIgnoreCase(type)){
				figures.add(f);
			}else if(f instanceof FigureContainer){
				getFigureByType(f.figures(),type,figures);
			}
		}
	}
	
}
