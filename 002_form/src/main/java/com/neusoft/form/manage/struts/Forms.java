/*
 * Lets form-list beans expose their list of forms through a setter and a getter.
 */
package com.neusoft.form.manage.struts;

import java.util.List;

public interface Forms {

    public void setFormList(List formList);

    public List getFormList();

}
