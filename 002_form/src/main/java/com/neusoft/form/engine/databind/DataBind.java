/*
 * Binds form figures to configured data sources. The constructor sorts the manager's data sets by
 * SQL type into query, update and insert lists and opens a data access object over the same
 * manager. query and bindSingleDataFromCache fill figure values, either from the database or from
 * a per-session XML cache file. queryAllList and queryList load row lists for repeatable figures.
 * update and insert build value lists from submitted parameters or cached files and pass the SQL
 * to the data access object, with @name placeholders turned into ? by constructSQL. beginTrans,
 * commit, rollback and release only delegate to that one data access object.
 */
package com.neusoft.form.engine.databind;

import com.neusoft.form.engine.FormDataCache;
import com.neusoft.form.engine.FormRequestWrapper;
import com.neusoft.form.engine.FormUtil;
import com.neusoft.form.engine.elements.CheckBox;
import com.neusoft.form.engine.model.Figure;
import com.neusoft.form.engine.model.FormModel;
import com.neusoft.form.engine.model.Repeatable;
import com.neusoft.form.engine.persist.Batch;
import com.neusoft.form.engine.persist.DataAccess;
import com.neusoft.form.engine.persist.FormPersitentManager;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.engine.util.ConvertionUtil;
import com.neusoft.form.engine.util.FormModelPool;
import com.neusoft.unieap.transaction.exception.TransactionException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DataBind 
{
    /**
     * Form whose figures receive query results and supply values to write; its data set manager is
     * also used by queryList and queryAllList.
     */
    private FormModel model;

    /**
     * Used for the session id that names the cache directory, and for resolving "@^" URL
     * parameters.
     */
    private FormRequestWrapper request;

    /**
     * Submitted parameters, read through FormUtil.getParameter.
     */
    private Map parameterMap;

    /**
     * Each of the three lists stays null when the manager has no data set of its type, and the
     * matching method then does nothing.
     */
    private List querys;

    private List updates;

    private List inserts;

    private DataAccess dataAccess;

    private DataSetManager manager;

    private final static String[] token_delimiter = {",", " ", "\n", ")"};
    
    private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

    /**
     * construct
     *
     * @param model DataModel
     * @param parameterMap parameter's Map
     */
    public DataBind(FormModel model, FormRequestWrapper request, Map parameterMap, DataSetManager mng) throws Exception {
        this.model = model;
        this.parameterMap = parameterMap;
        this.request = request;
        
        // A null manager is refused with the reload-form message before any list is built.
        manager = mng;
        if(manager == null)
            throw new Exception(bundle.getString("error.reloadform")); 
        
        // Keys come back in the order the data sets were added, so each list keeps that order; SQL
        // types other than QRY, UPD and IST are ignored.
        List keys = manager.getDataSetKeys();
        for (int i = 0; i < keys.size(); i++) 
        {
            DataSource ds = manager.getDataSet((String) keys.get(i));
            if ("QRY".equalsIgnoreCase(ds.getSQLType())) 
            {
                if (querys == null)
                    querys = new ArrayList();
                querys.add(ds);
            } 
            else if ("UPD".equalsIgnoreCase(ds.getSQLType())) 
            {
                if (updates == null)
                    updates = new ArrayList();
                updates.add(ds);
            } 
            else if ("IST".equalsIgnoreCase(ds.getSQLType())) 
            {
                if (inserts == null)
                    inserts = new ArrayList();
                inserts.add(ds);
            }
        }
        
        // The data access object shares this manager, so it sees the same data sets that were
        // sorted above.
        dataAccess = FormPersitentManager.newDataAccess("com.neusoft.form.engine.persist.DefaultDataAccess");
        dataAccess.setDataSetManager(manager);
    }

    /**
     * begin a transaction
     *
     * @throws Exception e
     */
    public void beginTrans() throws Exception {
        dataAccess.beginTrans();
    }

    /**
     * commit
     *
     * @throws Exception e
     */
    public void commit() throws Exception {
        dataAccess.commit();
    }

    /**
     * rollback
     *
     * @throws Exception e
     */
    public void rollback() throws Exception {
        dataAccess.rollback();
    }

    /**
     * release db connection
     */
    public void release() {
        dataAccess.release();
    }

    /**
     * execute the query sql
     *
     * @throws Exception e
     */
    public void query() throws Exception 
    {
        if (querys != null) 
        {
            List parms = new ArrayList();
            Map condition = new HashMap();    
            Map map = null;
            DataSource ds = null;
            String sql = null;
            for (int i = 0; i < querys.size(); i++) 
            {
                ds = (DataSource) querys.get(i);
                // A query data set with no bound items is skipped, while one that is only partly
                // bound raises error.dsnotbind.
                if( ds.getBindedItemCount()==0 )
                    continue;
                
                if (ds.getBindedItemCount() != ds.getColumnCount())
                    throw new Exception(FormUtil.getMessage("error.dsnotbind", new String[] { ds.getName() }));
                // Both holders are reused for every data set, so they are cleared before
                // constructSQL fills them again.
                parms.clear();
                condition.clear();
                
                sql = constructSQL(ds, parms, condition);
                map = dataAccess.query(ds.getName(), sql, parms, condition);
                // A null or empty result leaves the figures unchanged.
                if(null != map && map.size() > 0)
                {
                    // Binary results are first written as files into the session cache directory,
                    // so that doQueryBinding can read them back by name.
                    serializeBlob(dataAccess.getQueryResultOfBinary());
                    
                    doQueryBinding(ds, map);
                }
            }
        }
    }
    
    
    public void queryAllList() throws Exception 
    {
        List parms = new ArrayList();
        DataSource ds = null;
        String sql = null;
        List list = null;
        Repeatable repeatable = null;
        String datasource = null;
        // Every repeatable figure with a data source is loaded; those with a null or empty data
        // source name are skipped.
        List rList = FormUtil.getRepeatableFigures(model);
        if(rList != null)
        {
            for(int i = 0; i < rList.size(); i++)
            {
                repeatable = (Repeatable)rList.get(i);
                datasource = repeatable.getDataSourceName();
                if(datasource == null || datasource.equals("")){
                	continue;
                }
                //判断数据源可用性
                if(model.getDataSetManager().isLocked(datasource))
                    throw new Exception(FormUtil.getMessage("error.dsnoprivilege", new String[]{repeatable.getName(),datasource}));
                
                ds = model.getDataSetManager().getDataSet(datasource);
                if(ds==null)
                    throw new Exception(FormUtil.getMessage("error.dsnotexist", new String[]{repeatable.getName(),datasource}));
                
                parms.clear();
                sql = constructSQL(ds, parms);
                // The cache key is the database source name plus the final SQL with ? marks.
                // Parameter values are not part of the key, which is why only queries without
                // parameters are put into the pool.
                String key = ds.getDBSourceName() + sql;
                list = (List)ApplicationDataPool.getInstance().getObject(key);
                if(list==null)
                {
                    list = dataAccess.queryList(ds.getName(),sql, parms);
                    // A fresh list goes into the pool only when the query has no parameters and
                    // the repeatable asks for caching. A parameterised result is handed to the
                    // repeatable at once instead.
                    if(parms.size()==0&&repeatable.requestDataCache())
                    {
                        //放到缓存中去
                        ApplicationDataPool.getInstance().putObject(key,list);
                    }
                    else if(parms.size() > 0)
                    {
                    	repeatable.setDataList(ds.getColumnNames(),list);
                    }
                }
                // A repeatable that does not ask for caching gets the rows directly. One that does
                // ask gets only the pool key and the column names.
                if(!repeatable.requestDataCache())
                    repeatable.setDataList(ds.getColumnNames(),list);
                else
                {
                    repeatable.setDataCacheKey(key);
                    repeatable.setDataColumns(ds.getColumnNames());
                }
            }
        }
    }
    
    /**
     * Loads the rows of one repeatable, using the same lookup, cache-key and pool rules as one
     * pass of queryAllList. Here the data set is looked up before the lock check, and the
     * parameter list is new for each call.
     */
    public void queryList(Repeatable repeatable) throws Exception 
    {
        List parms = new ArrayList();
        DataSource ds = null;
        String sql = null;
        List list = null;
        
        String datasource = repeatable.getDataSourceName();
        if(datasource == null || datasource.equals("")){
        	return;
        }
            
        ds = model.getDataSetManager().getDataSet(datasource);
        if(model.getDataSetManager().isLocked(datasource))
            throw new Exception(FormUtil.getMessage("error.dsnoprivilege", new String[]{repeatable.getName(),datasource}));
        if(ds==null)
            throw new Exception(FormUtil.getMessage("error.dsnotexist", new String[]{repeatable.getName(),datasource}));
        
        sql = constructSQL(ds, parms);
        String key = ds.getDBSourceName() + sql;
        list = (List)ApplicationDataPool.getInstance().getObject(key);
        if(list==null)
        {
            list = dataAccess.queryList(ds.getName(),sql, parms);
            if(parms.size()==0&&repeatable.requestDataCache())
            {
                //放到缓存中去
                ApplicationDataPool.getInstance().putObject(key,list);
            }
            else if(parms.size() > 0)
            {
            	repeatable.setDataList(ds.getColumnNames(),list);
            }
        }
        if(!repeatable.requestDataCache())
        	repeatable.setDataList(ds.getColumnNames(),list);
        else
        {
        	repeatable.setDataCacheKey(key);
        	repeatable.setDataColumns(ds.getColumnNames());
        }
    }

    public void update() throws TransactionException {
        if (updates != null) 
        {
            List parms = new ArrayList();
            List filedNames = new ArrayList();
            List fieldTypes = new ArrayList();
            Map condition = new LinkedHashMap();
            DataSource ds = null;
            String sql = null;
            List columns = null;
            String fullColumnName = null;
            DataBindItem item = null;
            Figure figure = null;
            // trim is switched off only for a single textarea column and is set back to true after
            // it.
            boolean trim = true;
            for (int i = 0; i < updates.size(); i++) 
            {
                ds = (DataSource) updates.get(i);
                // Every column of an update data set must be bound, otherwise the whole update
                // fails with error.dsnotbind.
                if (ds.getBindedItemCount() != ds.getColumnCount())
                    throw new TransactionException(FormUtil.getMessage("error.dsnotbind", new String[] { ds.getName() }));
                parms.clear();
                condition.clear();
                filedNames.clear();
                fieldTypes.clear();
                // filedNames, fieldTypes and parms are filled in column order, so position j in
                // each list describes the same column.
                columns = ds.getColumnNames();
                
                try
                {
                	for(int j = 0; j < columns.size(); j ++ )
	                {
                		fullColumnName = (String) columns.get(j);
		                item = ds.getDataBindItem(fullColumnName);
		                filedNames.add(item.getColumn());
		                fieldTypes.add(new Integer(item.getType()));
		                figure = FormUtil.getFigureByName(item.getObjectName(),model);
		                // For pointer-value figures, binary and CLOB columns take their content
		                // from a file named after the figure in the session cache directory. A
		                // missing file becomes a typed NULLObject.
		                if(figure.isPinterValue())
		                {
		                	if(FormUtil.isBinary(item.getType()) || FormUtil.isCBlob(item.getType()))
	                		{
	                			String fileName = Configuration.getInstance().getProperty(Configuration.WEBROOT,"") + "unieap/pages/form/temp/form_cache/" + request.getSession().getId() + "/" + item.getObjectName();
	                			File file = new File(fileName);
        						if(!file.exists())
        							parms.add(new ConvertionUtil.NULLObject(item.getType(),false));
        						else
        						{
        							FileInputStream fis = new FileInputStream(file);
        							BufferedInputStream in = new BufferedInputStream(fis);
        							parms.add(in);
        						}
	                		}
			                else
			                {
			                	parms.add(ConvertionUtil.toObject(getParameter(item.getObjectName(), figure), item.getType(),trim));
			                }
	                	}
	                	else
	                	{
	                		// Textarea values keep their surrounding whitespace unless the model's
	                		// "trim" attribute is "true", ignoring case.
	                		if(figure.getType().equalsIgnoreCase("textarea") 
	                				&&!"true".equalsIgnoreCase((String)model.getAttribute("trim")))
	                			trim = false;
		                	parms.add(ConvertionUtil.toObject(getParameter(item.getObjectName(), figure), item.getType(),trim));
		                	trim = true;
	                	}
	                	
	                }
	                
	                // constructSQL appends the WHERE parameter values after the column values in
	                // parms. It also fills condition, a LinkedHashMap, so that field names stay in
	                // placeholder order.
	                sql = constructSQL(ds, parms, condition);
	                dataAccess.update(ds.getName(),sql, filedNames, parms, fieldTypes, condition);
                }catch(Exception e)
                {
                    // Any failure while building or running the statement is rethrown as a
                    // TransactionException.
                    throw new TransactionException(e);
                }
            }
        }
    }

    public void insert() throws TransactionException {
        if (inserts != null) 
        {
            List parms = new ArrayList();
            List filedNames = new ArrayList();
            List fieldTypes = new ArrayList();
            DataSource ds = null;
            String sql = null;
            List columns = null;
            String fullColumnName = null;
            DataBindItem item = null;
            Figure figure = null;
            boolean trim = true;
            for (int i = 0; i < inserts.size(); i++) 
            {
                ds = (DataSource) inserts.get(i);
                
                if (ds.getBindedItemCount() != ds.getColumnCount())
                    throw new TransactionException(FormUtil.getMessage("error.dsnotbind", new String[] { ds.getName() }));
                
                // The insert SQL is used as written; unlike update, it does not go through
                // constructSQL, so no @ placeholders are replaced.
                sql = ds.getSQL();
                parms.clear();
                filedNames.clear();
                fieldTypes.clear();
                columns = ds.getColumnNames();
                for(int j = 0; j < columns.size(); j ++ )
                {
                	fullColumnName = (String) columns.get(j);
                	item = ds.getDataBindItem(fullColumnName);
                	fieldTypes.add(new Integer(item.getType()));
	                filedNames.add(item.getColumn());
	                figure = FormUtil.getFigureByName(item.getObjectName(),model);
	                
	                try{
		                if(figure.isPinterValue())
		                {
		                	if(FormUtil.isBinary(item.getType()) || FormUtil.isCBlob(item.getType()))
	                		{
	                			String fileName = Configuration.getInstance().getProperty(Configuration.WEBROOT,"") + "unieap/pages/form/temp/form_cache/" + request.getSession().getId() + "/" + item.getObjectName();
	                			File file = new File(fileName);
        						if(!file.exists())
        							parms.add(new ConvertionUtil.NULLObject(item.getType(),false));
        						else
        						{
        							FileInputStream fis = new FileInputStream(file);
        							// Unlike update, the insert passes the raw file stream without
        							// buffering.
        							parms.add(fis);
        						}
	                		}
			                else
			                {
			                	parms.add(ConvertionUtil.toObject(getParameter(item.getObjectName(), figure), item.getType(),trim));
			                }
	                	}
	                	else
	                	{
	                		if(figure.getType().equalsIgnoreCase("textarea") 
	                				&&!"true".equalsIgnoreCase((String)model.getAttribute("trim")))
	                			trim = false;
		                	parms.add(ConvertionUtil.toObject(getParameter(item.getObjectName(), figure), item.getType(),trim));
		                	trim = true;
	                	}
	                }catch(Exception e)
	                {
	                    throw new TransactionException(e);
	                }
                }
                // Primary keys are read for the first table of the data set only. Each key must be
                // bound under "table.key", otherwise error.keynotbind is raised.
                String tableName = (String)(ds.getTableNames().get(0));
                try{
	                List pkNames = dataAccess.getPrimaryKeys(ds.getDBSourceName(),tableName);
	                Map pksMap = new HashMap();
	                if(pkNames!=null&&pkNames.size()>0)
	                {
	                	for(int j =0; j < pkNames.size();j++)
	                	{
	                		
	                		item = ds.getDataBindItem(tableName + "." + pkNames.get(j));
	                		if(item == null)
	                			throw new Exception(FormUtil.getMessage("error.keynotbind",new String[]{ds.getName()}));
	                		figure = FormUtil.getFigureByName(item.getObjectName(),model);
	                		// Key values are taken from the submitted parameters again with trim
	                		// set to true, keyed by the key column name.
	                		pksMap.put(pkNames.get(j),ConvertionUtil.toObject(getParameter(item.getObjectName(), figure), item.getType(),trim));
	                	}
	                }
	                dataAccess.insert(ds.getName(),sql, filedNames, parms, fieldTypes, pksMap);
                }catch(Exception e)
                {
                    throw new TransactionException(e);
                }
            }
        }
    }

    /**
     * construct sql use ? replace parms
     *
     * @param ds table
     * @param parms parms in sql
     * @return sql
     * @throws Exception e
     */
    private String constructSQL(DataSource ds, List parms) throws Exception 
    {
        // Replaces each @name in the data set SQL with ? and appends its resolved value to parms
        // in order of appearance. For example "select a from t where id=@id and n=@n" becomes "...
        // id=? and n=?" with parms [value(id), value(n)]. A name missing from the map adds null.
        Parameter[] parameters = ds.getParameters();
        String sql = ds.getSQL();
        
        // The trailing "," makes sure indexOfAny finds a delimiter even when the SQL ends with a
        // parameter name.
        String temp = sql + ",";
        Map map = getParameterValues(parameters);
        int index;
        for (index = temp.indexOf("@"); index >= 0; index = temp.indexOf("@")) 
        {
            temp = temp.substring(index + 1);
            index = StringUtils.indexOfAny(temp, token_delimiter);
            String parmName = temp.substring(0, index);
            parms.add(map.get(parmName));
            
            parmName = "@" + parmName;
            // Only the first occurrence is replaced, which matches the left-to-right scan of temp.
            sql = replaceWithPattern(sql, parmName, "?");
        }
        return sql;
    }

    /**
     * construct sql use ? replace parms
     *
     * @param ds table
     * @param parms parms in sql
     * @param condition key parms in sql
     * @return sql
     * @throws Exception e
     */
    private String constructSQL(DataSource ds, List parms, Map condition) throws Exception 
    {
        // Works like the two-argument form, but also records each value in condition under the
        // field compared with it. For example "where a = @x and b=@y" gives condition {a:
        // value(x), b: value(y)}.
        Parameter[] parameters = ds.getParameters();
        String sql = ds.getSQL();
        String temp = sql + ",";
        Map map = getParameterValues(parameters);
        int index;
        for (index = temp.indexOf("@"); index >= 0; index = temp.indexOf("@")) 
        {
            temp = temp.substring(index + 1);
            index = StringUtils.indexOfAny(temp, token_delimiter);
            String parmName = temp.substring(0, index);
            Object value = map.get(parmName);
            parmName = "@" + parmName;
            sql = replaceWithPattern(sql, parmName, "?");
            // The last ? in sql is the one just inserted, because later parameters are still
            // written with '@', so getAFieldName reads the field for this parameter.
            String fieldName = getAFieldName(sql);
            condition.put(fieldName, value);
            parms.add(value);
        }
        return sql;
    }

    private String getParameter(String objectName, Figure figure) throws Exception 
    {
      return FormUtil.getParameter(objectName,figure,parameterMap);
    }

    /**
     * fetch parameter's values
     *
     * @param params dataSource parameter define in xml
     * @return parms' value
     * @throws Exception e
     */
    private Map getParameterValues(Parameter[] params) throws Exception 
    {
        // Resolves each parameter from its "from" string, whose first two characters select the
        // source. "@#" takes a figure's submitted value, kept untrimmed. "@^" takes a request
        // variable and "@$" takes the rest of the string literally, so "@$abc" gives "abc". Any
        // other prefix reads a system property, with "" as the default. Each value is converted to
        // the parameter's type and stored under the parameter's name.
        Map map = new Hashtable();
        String value = "";
        String valueFrom = null;
        String prex = null;
        String varName = null;
        boolean trim = true;
        for (int i = 0; i < params.length; i++) 
        {
        	valueFrom = params[i].getFrom();
        	prex = valueFrom.substring(0, 2);
        	varName= valueFrom.substring(2);
            
        	if(prex.equals("@#"))
            {
                //figure
                Figure figure = FormUtil.getFigureByName(varName,model);
                value = getParameter(varName, figure);
                trim = false;
            }
            else if(prex.equals("@^"))
                //url parameter
                value = FormUtil.fetchVariableValue(varName, request);
            else if(prex.equals("@$"))
                value = varName;
            else
                //system
                    value = System.getProperty(varName, "");
            
            map.put(params[i].getName(), ConvertionUtil.toObject(value, params[i].getType(),trim));
            trim = true;
        }

        return map;
    }

    /**
     * parsing the query result set use the column define in dataSource
     *
     * @param ds dataSource
     * @param map query result
     * @throws Exception e
     */
    private void doQueryBinding(DataSource ds, Map map) throws Exception 
    {
        // Column names have the form "table.column", while the result map is keyed by the part
        // after the first dot; for example "emp.name" reads "name". A name with no dot is used
        // whole.
        List list = ds.getColumnNames();
        String columnName;
        DataBindItem item;
        Figure figure;
        Object value;
        int index = 0;
        InputStreamReader reader = null;
        String filePath = Configuration.getInstance().getProperty(Configuration.WEBROOT,"") + "unieap/pages/form/temp/form_cache/" + request.getSession().getId() + "/";
        for (int i = 0; i < list.size(); i++) 
        {
            columnName = (String) list.get(i);
            item = ds.getDataBindItem(columnName);
            index = columnName.indexOf('.');
            value = map.get(StringUtils.substring(columnName, index+1));
            figure = FormUtil.getFigureByName(item.getObjectName(), model);
            // Every bound figure must exist in the model, otherwise error.figurenotexist names the
            // data set, column and figure.
            if (figure == null)
                throw new Exception(FormUtil.getMessage("error.figurenotexist", new String[] { ds.getName(), item.getColumn(), item.getObjectName() }));
            
            // For a binary column on a non-pointer figure, the result value is used as a file name
            // under the session cache directory. That file is read as text with the platform
            // charset, escaped and set on the figure; if the file is absent the figure gets "".
            // Pointer figures get the converted value directly.
            if(FormUtil.isBinary(item.getType()))
            {
                if(!figure.isPinterValue())
                {
                    File file = new File(filePath + value);
                    if(file.exists())
                    {
                        reader = new InputStreamReader(new FileInputStream(file));
                        StringBuffer sb = new StringBuffer();
                        char[] line = new char[256];
                        int count = -1;
                        while((count = reader.read(line)) != -1)
                            sb.append(line,0,count); 
                        figure.setValue(ConvertionUtil.escape(sb.toString()));
                        reader.close();
                    }
                    else
                        figure.setValue("");        
                }
                else
                {
                    figure.setValue(ConvertionUtil.toString(value, item.getType()));
                }
            }
            else
                figure.setValue(ConvertionUtil.toString(value, item.getType()));
        }
    }

    /**
     * Replaces only the first occurrence of pattern; returns sql unchanged when the pattern is
     * absent.
     */
    private String replaceWithPattern(String sql, String pattern, String value) 
    {
        int pos = sql.indexOf(pattern);
        if (pos == -1)
            return sql;
        String rest = sql.substring(pos + pattern.length());
        sql = sql.substring(0, pos) + value + rest;
        return sql;
    }

    /**
     * Walks left from the last ? to the nearest '=', skips spaces and newlines, then collects
     * characters until a space, newline or '('. For example "where (t.id = ?" gives "t.id", and
     * "t.id=?" also gives "t.id".
     */
    private String getAFieldName(String sql) 
    {
        char[] chars = sql.toCharArray();
        int index = sql.lastIndexOf("?");
        while (true) 
        {
            if (chars[index] != '=') 
            {
                index--;
                continue;
            }
            break;
        }
        index--;

        while (true) 
        {
            if (chars[index] != ' ' && chars[index] != '\n') 
            {
                break;
            }
            index--;
        }

        StringBuffer sb = new StringBuffer();
        while (true) 
        {
            if (chars[index] != ' ' && chars[index] != '\n' && chars[index] != '(') 
            {
                sb.insert(0, chars[index]);
                index--;
            } 
            else
                break;
        }
        return sb.toString();
    }
    
    /**
     * Deletes, then inserts, then updates the rows of the batch, in that order and all through the
     * same data access object.
     */
    public void doBatch(Batch batch) throws Exception
    {
    	dataAccess.doDeleteBatch(batch);
    	dataAccess.doInsertBatch(batch);
    	dataAccess.doUpdateBatch(batch);
    	if(0 < batch.updatedRowCount()
    			|| 0 < batch.insertedRowCount()
    			|| 0 < batch.deletedRowCount())
    	{
    	}
    }
    
    public void bindSingleDataFromCache(String formID) throws Exception
    {
    	HttpSession session = request.getSession();
    	String path = Configuration.getInstance().getProperty(Configuration.WEBROOT,"");
    	File file = null;
    	// Colons in the form id become underscores. For example, form "a:b" reads WEBROOT +
    	// "unieap/pages/form/temp/form_cache/" + session id + "/a_b.xml", the file FormDataCache writes.
    	file = new File(path + "unieap/pages/form/temp/form_cache/" + session.getId() + "/" + formID.replaceAll(":","_") + ".xml");
    	// validate returning false means the pooled model has been replaced since the cache was
    	// written.
    	boolean isNotNewModel = FormModelPool.getInstance().validate(formID);
    	// Without a cache file the values come from the database instead.
    	if(!file.exists())
    	{
    		query();
    		return;
    	}
    	//模型池中的模型已更新，丢弃缓存数据并重新查询
    	else if(!isNotNewModel)
    	{
    		// The cache object lives in the session under "form_data_cache1001" plus the form id.
    		// Its files are deleted before the data is queried again, and a missing cache object
    		// raises error.datacatchnotexist.
    		FormDataCache cache = (FormDataCache)session.getAttribute("form_data_cache1001" + formID);
    		if(cache == null)
    			throw new Exception(bundle.getString("error.datacatchnotexist"));
    		cache.deleteDataCachedFiles();
    		query();
    		return;
    	}
    	
    	InputStream input = null;
    	InputStreamReader inreader = null;
    	String name = null;
    	String value = null;
    	Figure figure = null;
    	try
    	{
    		input = new FileInputStream(file);
    		inreader = new InputStreamReader(input,"UTF-8");
    		SAXReader reader = new SAXReader();
    		Document doc = reader.read(inreader);
    		// Reads every direct child of formdata except repeat elements; each element name is a
    		// figure name and its text is the value.
    		List eleNodes = doc.selectNodes("/formdata/*[not(name()='repeat')]");
    		Element element = null;
    		for (int i = 0; i < eleNodes.size(); i++) 
    		{
    			element = (Element)eleNodes.get(i);
    			name = element.getName();
    			value = element.getText();
    			if (name == null) 
    			{
    				return;
    			}
    			if (value == null) 
    			{
    				value = "";
    			}
    			figure = FormUtil.getFigureByName(name, model);
    			if(figure != null)
    			{
    			    // A CheckBox whose cached value equals its default value is marked checked;
    			    // names with no matching figure are ignored.
    			    if(figure instanceof CheckBox&&value.equalsIgnoreCase(figure.getDefaultValue()))
    				    figure.setAttribute("checked", "true");
    			    else
    			        figure.setValue(ConvertionUtil.escape(value));
    			}
    		}
    	}
    	finally
    	{
    		if (input!= null) 
    		{
                input.close();
            }
    		if (inreader!= null) 
    		{
                inreader.close();
            }
    	}
    }
    
    /**
     * Each map entry is a file name and its content, given as a byte array or an InputStream. The
     * content is copied in 16 KB chunks into the session cache directory, replacing any earlier
     * content, and both streams are closed after each entry.
     */
    private void serializeBlob(Map map)  throws Exception 
	{
		Iterator iterator = map.keySet().iterator();
		InputStream in = null;
		FileOutputStream fos = null;
		String fileName = null;
		String path = Configuration.getInstance().getProperty(Configuration.WEBROOT,"") + "unieap/pages/form/temp/form_cache/" + request.getSession().getId() + "/";
 		Object content = null;
 		int len = 0;
		while(iterator.hasNext())
		{
			fileName = (String)iterator.next();
			content = map.get(fileName);
			if(content instanceof byte[])
				in = new ByteArrayInputStream((byte[])content);
			else
				in = (InputStream)content;
			File file = new File(path + fileName);
			if(!file.exists())
				file.createNewFile();
			fos = new FileOutputStream(file); 
			try{
				len = 0;
				byte[] buffer = new byte[16* 1024];
				while((len = in.read(buffer))!=-1)
				{
					fos.write(buffer,0,len);
				}
				fos.flush();
			}finally{
				if(fos!=null)
					fos.close();
				if(in != null)
					in.close();
			}
		}
 	}

}
