/*
 * Does the same as TurnPageAction: puts TurnPageForm's page on the request's PageController, or on
 * a new one, and forwards to "haveResult". The list action then reads this controller from the
 * "pageController" attribute.
 */
package com.neusoft.form.manage.struts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/** 
 * 翻页Action，把请求的页码设置到分页控制器中。
 */
public class TurnPageAction1 extends Action {

	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception {	
		TurnPageForm turnPageForm = (TurnPageForm) form;
		PageController pc = (PageController)request.getAttribute("pageController");
		if(pc==null){
			pc = new PageController();
		}
		// The page number is set before the controller is stored back on the request.
		pc.setCurrentPage(turnPageForm.getPage());
		request.removeAttribute("pageController");
		request.setAttribute("pageController", pc);	
		
		return mapping.findForward("haveResult");
	}
}
