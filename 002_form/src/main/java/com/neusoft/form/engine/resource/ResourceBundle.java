/*
 * Supplies the form engine's message texts as a list resource bundle. contents pairs each string
 * key with its Chinese message, and getContents hands that table to ListResourceBundle, which
 * answers getString lookups by key. Keys are grouped by the prefixes info, error, debug, text and
 * data. Several messages, such as error.classnotfound or error.figurenotexist, carry numbered
 * placeholders, and in this table they start at {1} rather than {0}. The persist commands load
 * this class by its fully qualified name, and a lookup of a key that is not in the table makes
 * getString throw MissingResourceException.
 */
package com.neusoft.form.engine.resource;

import java.util.ListResourceBundle;

/**
 * 类描述：系统资源
 */
public class ResourceBundle extends ListResourceBundle {

    /**
     * contents 信息详细 对于返回类的文本不能带<>标签
     */
    final static Object[][] contents = {
            {"info.start", "表单引擎启动开始......"},{"info.filestorestart","存储数据到文件开始"}, {"info.startsuccess", "表单引擎启动成功."},
            {"info.freememory", "剩余空间百分比："}, {"info.notstart", "表单引擎未启动"},
            {"error.startfail", "表单引擎启动失败:"}, {"error.noform", "未指定任何表单"},
            {"error.argisnull", "表单参数设置为空"},
            {"error.argiswrong", "引擎参数设置错误，使用默认设置."},
            {"error.trasactionovertime", "会话超时"}, {"error.title", "错误信息："},
            {"error.info", "查看详细信息"}, {"error.privilege", "缺少权限信息"},
            {"error.nouser", "缺少用户信息"}, {"error.notprivilege", "表单还未授权"},
            {"error.iconnull", "表单资源图片读取失败：图片数据为空"},
            {"error.reload", "Session超时，请重新登陆"},
            {"error.reloadform", "请重新加载表单"},
            {"error.returnnull", "控件 {1} 所引用的应用程序返回空的值."},
            {"error.noprivilege", "您无权访问此表单"}, {"error.argmiss", "丢失参数:command"},
            {"error.classnotfound", "类 {1} 没有找到。"},
            {"error.classwrong", "类[ {1} ]实例化错误。"},
            {"error.calssloaderfail", "未应用自定义的类加载器。"},
            {"debug.storetime", "存储数据到文件结束,耗时: {1} 毫秒."},
            {"debug.clonetime", "复制表单模版耗时：{1} 毫秒"},
            {"debug.privilegetime", "授权耗时: {1} 毫秒"},
            {"debug.databindtime", "数据绑定耗时：{1}毫秒"},
            {"debug.outputtime", "输出耗时：{1} 毫秒"}, {"debug.alltime", "总耗时： {1} 毫秒"},
            {"debug.parsertime", "解析文件用时：{1} 毫秒"},
            {"debug.submittime", "表单数据提交耗时:{1}毫秒"},
            {"debug.defaultprvtime", "设置默认权限耗时：{1} 毫秒"},
            {"text.success", "提交成功"}, {"data.success", "数据导入成功"},
            {"text.submiterror", "表单提交失败!"}, {"text.loaderror", "表单加载失败!"},
            {"text.return", "返回"}, {"text.viewmessage", "查看详细信息"},
            {"text.hiddemessage", "隐藏详细信息"}, {"text.info", "返回"},
            {"text.multiplesubmit", "重复提交表单"}, {"error.workitemnull", "工作项为空，"},
            {"error.nospace", "空间不足，移除第一个元素."},
            {"error.dsnotbind", "数据源 {1} 中的字段未完全绑定."},
            {"error.dsnoprivilege", "控件 {1} 所引用的的数据源 {2} 未授权"},
            {"error.dsnotexist", "控件 {1} 所引用的的数据源 {2} 不存在"},
            {"error.keynotbind", "数据源 {1} 缺少主键列的绑定，请将所有主键列绑定"},
            {"error.figurenotexist", "和数据源 {1} 中的字段 {2} 绑定的控件 {3} 不存在"},
            {"error.datacatchnotexist", "数据缓存对象不存在"},
            {"error.datanochange", "没有数据发生更改"},
            {"error.datagridnotexist", "数据表格不存在"}, {"error.idisnull", "表单id为空"},
            {"text.curtime", "当前日期"}, {"text.next", "下一页"},
            {"text.pre", "上一页"},
            {"error.contenttypewrong", "发送的 contenttype 不是 multipart/form-data 类型"},
            {"error.maxSizeexceeds",
             "发送内容长度为 {1} 超出其限制  {2}"},
            {"error.boundary", "没有指定分界值"}, {"error.formdatacorrupt", "错误的表单数据: 提前结束"},
            {"error.disposinvalid", "无效的内容部署:"}, {"error.disposcorrupt", "内容部署错误:"},
            {"error.requestnull", "request不能为空"}, {"error.directornull", "保存目录不能为空"},
            {"error.maxsizepositive", "最大发送数必须为正数"}, {"error.notdirectory", "无效的路径:  "},
            {"error.notwritable", "不可写:  "},
            {"error.bufferstateillegal", "fill()删除非法的缓冲器状态"}, {"error.unexpectedend", "部分意外结束"},
            {"info.formprint", "表单打印"},
            {"error.filenotexist", "文件 {1} 不存在"},
            {"error.argtypewrong", "执行数据源 {1} 出错：参数[ {2} ]类型错误"},
            {"error.columntypewrong", "执行数据源 {1} 出错：列[ {2} ]类型错误"},
            {"error.coninfonotexist","数据库连接信息不存在，请检查数据库连接："},
            {"error.keytypewrong","执行数据源 {1} 出错：主键值类型错误"},
            {"error.nocondition","缺少条件"},
            {"error.dbconnectionnull","数据库连接信息为空"},
            {"error.dbnotconnection","数据库未连接"},
            {"error.formnotexist", "表单不存在"},
            {"error.formmodelnotexist", "表单模板不存在"},
            {"error.formprintnotexist", "表单打印模板不存在"},
            {"text.datatree","数据树"},
            {"error.appnotexist","应用程序 {1} 不存在"},
            {"error.appwrong","应用程序 {1} 初始化时出错"},
            {"error.appillegal","应用程序 {1} 非法操作"},
            {"error.dgnods","数据表格未和任何数据源绑定"},
            {"error.nofigure","控件 {1} 不存在"}
            };

    /**
     * Returns the shared static array itself, not a copy. ListResourceBundle reads it on the first
     * lookup to build its key map, so keys and messages must be complete before the bundle is
     * first used.
     */
    protected Object[][] getContents() {
        return contents;
    }
}
