package com.neusoft.form.engine.model;

import java.util.List;

/**
 * 可重复的集合对象，具备此接口的属性可以被设置dataSource, dataFilter,dataRows等属性
 */
public interface Repeatable
{
	    /**
	     * 返回对象名称
	     * @return 名称
	     */
	    public String getName();
		
	    /**
	     * Data source name, kept separate from the element name returned by getName. The interface
	     * sets no rule on case or on a null value.
	     */
	    public String getDataSourceName();
	    
	    /**
	     * 设置数据集
	     * @param dataList Map实例构成的数据集
	     * @param dataKeys 数据集中的关键字集合
	     */
	    public void setDataList(List dataList, List dataKeys);
	    
	    
	    /**
	     * 运行时是否需要重新从服务端请求最新数据
	     * @return 是否要缓存请求数据，true，则客户端会对服务端的数据进行缓存，false则每次都请求服务端动态数据
	     */
	    public boolean requestDataCache();
	    
	    /**
		 * 设置字段集合
		 * @param dataCols 字段集合
		 */
		public void setDataColumns(List dataCols);
		
		/**
		 * 字段集合
		 * @return 字段集合
		 */
		public List getDataColumns();
		
		 /**
	     * 请求数据
	     * @return 请求到的后台数据
	     * @throws Exception 无法获取数据源
	     */
		public List getDataList() throws Exception;
		
		/**
		 * 客户端运行时使用标志
		 * <br>如果服务端会将元素数据缓存，则客户端会给这个元素一个标志，供客户端回送时
		 * 服务端计算迹象之用
		 * @param cacheKey 标志key
		 */
		public void setDataCacheKey(String cacheKey);
		
		/**
		 * 获取客户端运行时使用标志
		 * @return 客户端运行时使用标志
		 */
		public String getDataCacheKey();
		
	
}
