/*
 * Read-only view of a favorite form entry for a person, exposing its id, name, vcard, item, count
 * and recentTime.
 */
package com.neusoft.form.api;

/**
 * 定义用户常用的表单数据对象的属性
 */
public interface FormFavoriteData {

    public String getId();

    public String getPersonId();

    public String getName();

    public String getVcard();

    public int getCount();

    public String getItem();

    public long getRecentTime();

}
