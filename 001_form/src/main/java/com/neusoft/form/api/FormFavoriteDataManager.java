package com.neusoft.form.api;

import java.util.List;

/**
 * 定义用户常用的表单数据对象的管理
 */
public interface FormFavoriteDataManager {

    /**
     * 保存单个表单数据
     *
     * @throws FormDBException
     */
    public void saveData(FormFavoriteData fd) throws FormDBException;

    /**
     * 根据personId和选择项取得表单数据
     *
     * @throws FormDBException
     */
    public List getData(String personId, String item) throws FormDBException;

    /**
     * 根据personId和选择项删除表单数据
     *
     * @throws FormDBException
     */
    public void deleteData(String personId, String item) throws FormDBException;

    /**
     * 根据表单定义的ID删除表单数据
     *
     * @throws FormDBException
     */
    public void deleteData(String id) throws FormDBException;

    /**
     * 根据用户ID删除表单数据
     *
     * @throws FormDBException
     */
    public void deleteDataByPerson(String personId) throws FormDBException;

    /**
     * 保存数据到数据库
     *
     * @throws FormDBException
     */
    public void saveData(List ids, List names, List items, int[] states, String personId) throws FormDBException;

}
