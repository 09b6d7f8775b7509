package com.neusoft.form.api;

import java.sql.Timestamp;

/**
 * 定义所有的表单简单定义对象的属性
 */
public interface FormDefBrief {
	
    /**
     * 取得表单的ID
     */
    public String getID();

    /**
     * 取得简单定义的名称
     */
    public String getName();
    
    /**
     * 取得简单定义的描述
     */
    public String getDescription();
    
    /**
     * 取得简单定义的作者
     */
    public String getAuthor();
    
    /**
     * 取得简单定义所属分类
     */
    public String getCategory();
    
    /**
     * 取得简单定义的创建时间
     */
    public Timestamp getCreationTime();
    
    /**
     * 取得简单定义的更改时间
     */
    public Timestamp getModifyTime();
    
    /**
     * 取得简单定义的版本
     */
    public String getVersion();
    
}
