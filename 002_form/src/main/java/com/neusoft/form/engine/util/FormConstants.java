/*
 * Shared constant values for the form engine: resource locations, cell content type codes, border,
 * alignment and scrolling keywords, component type names, permission operation codes, SQL and
 * data-source marker prefixes, session and cache key names, data and model file names,
 * connection-pool property names and filter codes. They are fields of an interface, so each one is
 * implicitly public, static and final whether or not the modifiers are written. Entries without
 * the modifiers, such as Anchor, RELEVANTDATA_GET and IFRAME_SRCOLL_YES, are therefore just as
 * constant as the rest. Classes reach them by implementing the interface or by qualified name.
 * Matching against them is plain string or int equality, so changing a value here means anything
 * written with the old value no longer matches.
 */
package com.neusoft.form.engine.util;

/**
 * 表单常量定义
 */

public interface FormConstants {
 
  // 与资源文件相关的常量
  
  /**
   * 默认的图像根目录,用于Jsp前端页面中的图片加载.
   * 对应"com.neusoft.form.engine.resource.ResourceBundle.properties".
   *
   */

  final static java.lang.String IMAGES = "com/neusoft/form/images/";//表单的默认资源位置
  /**
   * 表单资源目录的定义,用于资源文件的加载.
   * 对应"com.neusoft.form.engine.resource.ResourceBundle.properties".
   *
   */

  final static java.lang.String BUDDLE = "com.neusoft.form.engine.resource.ResourceBundle";
  
  // 表单的部分常量定义
  
  /**
   * 字体单位,用于Style定义.
   * 对应"com.neusoft.form.engine.resource.ResourceBundle.properties".
   *
   */

  final static java.lang.String FONT_UNIT = "pt";        // 字体单位
  
  /**
   * 单元格,内容的类型:文本. 数据库中对应值VARVHAR2
   */
  final static int TYPE_TEXT       = 0;                 // text
  /**
   * 单元格,内容的类型:数字. 数据库中对应值NUMBER
   */
  final static int TYPE_NUMBER     = 1;                 // number
  /**
   * 单元格,内容的类型:日期. 数据库中对应值TIMESTAMP
   */
  final static int TYPE_DATE       = 2;                 // date
  /**
   * 单元格,内容的类型:货币. 数据库中对应值NUMBER
   */
  final static int TYPE_CURRENCY   = 3;                 // currency
  /**
   * 单元格,内容的类型:百分比(小数). 数据库中对应值NUMBER
   */
  final static int TYPE_PERCENTAGE = 4;                 // percentage
 
  /**
   * 关联数据:取值类型
   */
  int RELEVANTDATA_GET =  1;//get方式
  /**
   * 关联数据:赋值类型
   */
  int RELEVANTDATA_PUT =  2;//put方式
  /**
   * 关联数据:赋值和即取值类型
   */
  int RELEVANTDATA_ALL =  4;//get与put方式


  // Figure 中边框线的样式
  /**
   * 边框样式:线型 无边框
   */
  final static int BORDER_NONE   = 0;//无边框
  /**
   * 边框样式:线型 实线
   */
  final static int BORDER_SOLID  = 1;//边框
  /**
   * 边框样式:线型 隐藏边框
   */
  final static int BORDER_INSET  = 2;//隐藏边框
  /**
   * 边框样式:线型 底边框
   */
  final static int BORDER_BOTTOM = 3;//下边框

  /**
   * IFRAME滚动条样式:是
   */
  java.lang.String IFRAME_SRCOLL_YES = "yes";
  /**
   * IFRAME滚动条样式:否
   */
  final java.lang.String IFRAME_SRCOLL_NO = "no";
  /**
   * IFRAME滚动条样式:自动
   */
  final java.lang.String IFRAME_SRCOLL_AUTO = "auto";

  // 水平对齐方式
  /**
   * 水平对齐方式:居左
   */
  final static java.lang.String ALIGN_LEFT   = "left";
  /**
   * 水平对齐方式:居中
   */
  final static java.lang.String ALIGN_CENTER = "center";
  /**
   * 水平对齐方式:居右
   */
  final static java.lang.String ALIGN_RIGHT  = "right";
  
  // 垂直对齐方式
  /**
   * 垂直对齐方式:顶部
   */
  final static java.lang.String VALIGN_TOP      = "top";
  /**
   * 垂直对齐方式:中间
   */
  final static java.lang.String VALIGN_MIDDLE   = "middle";
  /**
   * 垂直对齐方式:底部
   */
  final static java.lang.String VALIGN_BOTTOM   = "bottom";

  /**
   * 文本:靠左
   */
  final static java.lang.String TEXT_LEFT = "0";
  /**
   * 文本:靠右
   */
  final static java.lang.String TEXT_RIGHT = "1";
  
  /**
   * 背景图片重复类型.不重复显示
   */
  final static int NO_REPEAT=0;//不重复显示
  /**
   * 背景图片重复类型.x方向重复显示
   */
  final static int REPEAT_X=1;//x方向重复显示
  /**
   * 背景图片重复类型.y方向重复显示
   */
  final static int REPEAT_Y=2;//y方向重复显示 
  
  //组件类型常量
  /**
   * 表单Page组件服务器端的类型
   */
  final static java.lang.String PAGE         = "Page";
  /**
   * 表单组件服务器端的类型
   */
  final static java.lang.String FORM         = "FORM";
  /**
   * TEXT类型表单输入域对应的服务器端类型.
   */
  final static java.lang.String TEXT         = "Text";
  /**
   * Table类型表格无边框对应的服务器端类型
   */																		
  final static java.lang.String TABLE        = "Table";

  /**
   * PASSWORD类型表单输入域对应的服务器端类型
   */

  final static java.lang.String PASSWORD     = "Password";
  /**
   * TEXTAREA类型表单输入域对应的服务器端类型
   */
  final static java.lang.String TEXTAEEA     = "TextArea";

  /**
   * CALENDAR类型表单输入域对应的服务器端类型
   */
  final static java.lang.String CALENDAR    = "Calendar";
  /**
   * Label为\"标签\"组件类型对应的服务器端类型
   */
  final static java.lang.String LABEL        = "Label";
  /**
   * Radio为\"单选框\"组件类型对应的服务器端类型
   */
  final static java.lang.String RADIO        = "Radio";

  /**
   * CheckBox为\"复选框\"组件类型对应的服务器端类型
   */
  final static java.lang.String CHECKBOX     = "CheckBox";
  /**
   * GridColumn普通列类型对应的服务器端类型
   */
  final static java.lang.String GRIDCOLUMN   = "GridColumn";
  /**
   * ExprColumn表达式列类型对应的服务器端类型
   */
  final static java.lang.String EXPRCOLUMN   = "ExprColumn";
  /**
   * IndexColumn序号列类型对应的服务器端类型
   */
  final static java.lang.String INDEXCOLUMN  = "IndexColumn";
  /**
   * BindedColumn动态列类型对应的服务器端类型
   */
  final static java.lang.String BINDEDCOLUMN = "BindedColumn";
  
  /**
   * ANCHOR为\"超链接\"组件类型对应的服务器端类型
   */
  java.lang.String Anchor="Anchor";

  /**
   * ComboBox为\"下拉框类型对应的前端类型
   */
  final static java.lang.String COMBOBOX	="ComboBox";
  
  /**
   * ComboList为\"List\"类型对应的前端类型
   */
  final static java.lang.String LIST	="List";

  /**
	* DataGrid在前端组件中的表现类型
   */
  final static java.lang.String DATAGRID   = "datagrid";
  /**
   * DataTree在前端组件中的表现类型
   */
  final static java.lang.String DATATREE   = "datatree";
  /**
   * 模型ID
   */
  final static java.lang.String MODEL_ID   = "modelID";

  /**
   * 单选框或多选框
   */
  final static java.lang.String RADIO_GROUP="radio-group";
  
  //权限控制的操作类型
  final static java.lang.String OPERATION_ADD      = "Form_Add";
  /**
   * The four permission operation codes share the prefix "Form_" and differ only in the verb after
   * it. They are case-sensitive strings, so a comparison with equals must see exactly this
   * spelling and case.
   */
  final static java.lang.String OPERATION_MODIFY   = "Form_Modify";
  final static java.lang.String OPERATION_QUERY    = "Form_Query";
  final static java.lang.String OPERATION_DELETE   = "Form_Delete";
  
  //数据操作的SQL类型
  final static java.lang.String DS_SQL_INSERT = "IST";
  /**
   * Each SQL operation code is exactly three upper-case letters, and the four are distinct, so one
   * equals comparison selects one operation. None of them can collide with the permission codes
   * above, which all begin with "Form_".
   */
  final static java.lang.String DS_SQL_DELETE = "DEL";
  final static java.lang.String DS_SQL_UPDATE = "UPD";
  /**
   * Nothing enforces unique values across the interface, so a new operation code has to be checked
   * by hand against the existing ones. "QRY" currently occurs only here.
   */
  final static java.lang.String DS_SQL_QUERY = "QRY";

  /**
   * The four two-character prefixes all begin with "@" and differ only in the second character ($,
   * #, ^, *). A parser must therefore look at two characters to tell them apart; a test on the
   * first character alone cannot.
   */
  final static java.lang.String SQL_CONST_PREFIX = "@$";
  final static java.lang.String SQL_FORM_PREFIX = "@#";
  final static java.lang.String SQL_VAR_PREFIX = "@^";
  final static java.lang.String SQL_ELSE_PREFIX = "@*";

  /**
   * This one-character "@" also begins each of the four prefixes above, so a startsWith check
   * against it succeeds for "@$", "@#", "@^" and "@*" too. Checks for the longer prefixes have to
   * run before it, or they are never reached. The same "@" value is reused by LIST_OPTION_FROM_DS
   * and DATA_FROM_RD further down, so a string starting with "@" cannot by itself show which of
   * these constants applies.
   */
  final static java.lang.String SQL_PARAM_PREFIX = "@";

  /**
   * ONLOAD_EVERYTIME and ONSUBMIT both follow the shape of one letter plus two digits. They are
   * opaque codes, so callers compare against these constants rather than reading meaning from the
   * characters.
   */
  final static java.lang.String ONLOAD_EVERYTIME = "L02";
  final static java.lang.String ONSUBMIT = "S01";//用于ajax校验时,每个ajax元素失去鼠标焦点时候执行的方法
  
  
 
  //select为列表框值得来源相关的常量
  /*
   *列表框得选项值从数据集中取得标志
   */
  final static java.lang.String LIST_OPTION_FROM_DS = "@";
  /*
   *列表框得选项值从容器中取得标志
   */
  final static java.lang.String LIST_OPTION_FROM_CONT = "#!";
  /*
   * 列表框得选项值从LAPI中取得标志
   */
  final static java.lang.String LIST_OPTION_FROM_LAPI = "LAPI";

  /*
   * 列表框得选项值分割使用的分割符号，分割:选项值和选项名称
   * 例如：key01;!value01
   */
  final static java.lang.String LIST_OPTION_SEPERATOR1 = ";!";

  /*
   * 列表框得选项值分割使用的分割符号，分割:选项之间
   * 例如：key01;!value01,!key02;!value02
   */
  final static java.lang.String LIST_OPTION_SEPERATOR2 = ",!";
  
  //其他需要动态取值得场合，数据来源相关的常量
  /*
   *数据值从数据集中取得标志
   */
  final static java.lang.String DATA_FROM_RD = "@";
  /*
   *数据值从SESSION中取得标志
   */
  final static java.lang.String DATA_FROM_SESSION = "#";
  /*
   * 数据值从REQUEST中取得标志
   */
  final static java.lang.String DATA_FROM_REQUEST = "$";

  

  /*
   * 数据值从SAPI取得标志
   */
  final static java.lang.String DATA_FROM_SAPI = "SAPI";

  /*
   * 数据值从LAPI得取得标志
   */
  final static java.lang.String DATA_FROM_LAPI = "LAPI";

  
  //VML组件用到得起始定义
  final java.lang.String VML_DECLARE = "";
  
  /**
   * 表单元数据中事务表owner并且与params进行对应的common参数
   */
  final static java.lang.String FORM_TAB_NAME="psd_form_tab";
  /**
   * 表单模型ID
   */
  final static java.lang.String VAR_FORM_ID="var_form_id010020003";
  
  /**
   * 表单模型
   */
  final static java.lang.String FORM_MODEL = "form_model0001";
  
  /**
   * 打印模型
   */
  final static java.lang.String FORM_PRINT_MODEL = "form_print_model0001";

  /**
   * 表单模型存储URL
   */
  final static java.lang.String FORM_REQUEST_URL = "form_request_url10001";

  /**
   * 表单模型解析到数据存储到Session
   */
  final static java.lang.String FORM_DATA_CACHE = "form_data_cache1001";

  /**
   * 启用 事件监听器 回调功能,测试用参数
   */
  final static java.lang.String FORM_LISTENER_BACK = "form_listener_back10101";

  /**
   * 改用表单cache体系，参数中传入userid
   */
  final static java.lang.String FORM_USERID = "form_userid10001@#$%01";


  /**
   * form中用于解析模型存储到缓存中的Key
   */
  final static java.lang.String DATASETMANAGER="datasetmanager";
 
  /**
   * FORM_RANDOM is a fixed string like the session and cache key names above it. Code that stores
   * a value under this name and later reads it back must use the constant on both sides, because a
   * retyped literal with one wrong character silently finds nothing.
   */
  final static java.lang.String FORM_RANDOM="formrandomtocleariecache0110";

  //以下为FormData相关的信息解析常量定义,对应于FormData.properties中定义
  
  /**
   * FORM在FormData.xml文件中的节点名
   */
  final static java.lang.String FORMDATA="formdata";
  /**
   * 表单的ID在FormData.xml文件中的属性名
   */
  final static java.lang.String ID="id";
  /**
   * 表格名称在FormData.xml文件中的属性名
   */
  final static java.lang.String DATAGRIDNAME="type";
  /**
   * DATASET在FormData.xml文件中的节点名
   */
  final static java.lang.String DATASET="dataset";

  /**
   * 表单数据文件的文件名
   */
  final static java.lang.String NEUFORMDATA_FILE="NeuFormData.nfd";

  /**
   * 表单模型文件的文件名
   */

  final static java.lang.String FORMMODEL_FILE="formmodel.psf";

  /**
   * 打印表单数据文件的文件名
   */
  final static java.lang.String NFDATA_FILE="NFData.xml";
  
  // 在config.properties中定义的表单数据库连接池相关常量定义
  
  final static java.lang.String CONFIG_PREFIX="rbc.connection.";
  /**
   * 数据库连接池中URL名称
   */
  final static java.lang.String C3P0_URL="default.jdbcUrl";
  /**
   * 数据库连接池中Driver的参数名称
   */
  final static java.lang.String C3P0_DRIVER="default.driverClass";
  /**
   * 数据库连接池中User的参数名字
   */
  final static java.lang.String C3P0_USER="default.user";
  /**
   * 数据库连接池中Password的参数名字
   */
  final static java.lang.String C3P0_PASS="default.password";
  /**
   * 连接池中最小连接数的参数名字
   */
  final static java.lang.String C3P0_MIN_SIZE="default.minPoolSize";
  /**
   * 连接池中连接过期时间的参数名字
   */
  final static java.lang.String C3P0_MAX_IDLE_TIME="default.maxIdleTime";
  /**
   * 连接池中最大连接数的参数名字
   */
  final static java.lang.String C3P0_MAX_SIZE="default.maxPoolSize";
  /**
   * 连接池取连接超时等待时间
   */
  final static java.lang.String C3P0_TIMEOUT="default.checkoutTimeout";
  /**
   * FormFilter使用的条件1
   */
  final static String FILTER_1 = "1";
  
  /**
   * FormFilter使用的条件2
   */
  final static String FILTER_2 = "2";
  
  /**
   * 表单应用为部署发布目录
  */
  final static String FORMAPPSDIR = "WEB-INF/applications";
}
