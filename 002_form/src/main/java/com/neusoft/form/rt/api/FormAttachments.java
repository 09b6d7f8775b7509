package com.neusoft.form.rt.api;

import java.io.File;
import java.util.Map;

/**
 * 使用FormAttachments提供两个接口,一个读取指定key的附件内容,一个将附件内容写入制定key.<br>
 * 如果读取时,key指定的文件不存在,方法readAttachments应该返回null.<br>
 */
public interface FormAttachments {
    /**
     * 读取指定key的附件内容
     * @param map key所需要的参数的集合
     * @return 文件数组
     * @throws Exception
     */
    public File[] readAttachments(Map map) throws Exception;
    /**
     * 将附件内容写入指定的key
     * @param map key所需要的参数的集合
     * @param files 文件数组
     * @throws Exception
     */
    public void storeAttachment(Map map,File[] files) throws Exception;
}
