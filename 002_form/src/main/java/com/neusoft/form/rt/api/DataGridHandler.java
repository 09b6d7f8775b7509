package com.neusoft.form.rt.api;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>DataGridHandler是对DataGrid组件实现交互(二次开发)的方法集，
 * 开发人员可以在保存前对表单中DataGrid组件提交的数据进行处理。</p>
 */
public interface DataGridHandler {
    /**
     * 初始化方法
     * @param request
     * @throws Exception
     */
    public void init(HttpServletRequest request)  throws Exception;
    /**
     * 保存方法
     * @param idStatus 主键关联_ROWID的ID对应的状况，其中“0”为插入，“1”为删除，“2”为修改
     * @param values 提交时的CHANGE_VALUE，由主键_ROWID对应的ID和CHANGE_VALUE的键值对组成
     * @throws Exception
     */
    public void beforeSaving(String[] idStatus,Map values)  throws Exception;
    /**
     * 释放方法
     */
    public void release();
}
