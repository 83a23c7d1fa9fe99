/*
 * Stores the date of the last index update in t.lst under the given index root. The constructor
 * loads the stored text and falls back to today's date when the file gives nothing. update writes
 * a new date to the field and the file, and getValue returns it.
 */
package com.valletra.lucene.index;

import com.valletra.utils.FileUtil;
import com.valletra.utils.StringUtil;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * 基于Lucene的索引系统应用上一次更新后的时间,确定上次更新的文档。
 */
public class LastIndexTime {

    public static final String LAST_INDEX_TIME_FILENAME = "t.lst";

    private String filePathName = null;
    
    private String lastIndexTime = null;// 上一次更新索引的时间

    /**
     * 构造函数,从上次更新文件中读取时间，如果文件时间不存在，设置当前日期为默认值
     * 
     * @param indexRoot  设置索引的根目录所在
     */
    public LastIndexTime(String indexRoot) {
        filePathName = indexRoot + File.separatorChar + LAST_INDEX_TIME_FILENAME;
        
        lastIndexTime = FileUtil.readAllLine(filePathName);
        if(StringUtil.isNullOrEmpty(lastIndexTime)){
            // Only the date part is kept, in the default locale's date style, so any two times on
            // the same day give the same value.
            lastIndexTime = DateFormat.getDateInstance().format(new Date());
        }
    }

    //更新当前时间到文件中保存
    public void update(){
        update(new Date());
    }
    
    /**
     * 更新时间到文件中保存
     * 
     * @param time 要更新的时间
     */
    public void update(Date time) {
        lastIndexTime = DateFormat.getDateInstance().format(time);
        // The field changes before the write, so getValue shows the new date even if writing
        // fails.
        FileUtil.write(filePathName, lastIndexTime);     
    }
    
    /**
     * 返回lastIndexTime的值
     * 
     * @return lastIndexTime
     */
    public String getValue() {
        return lastIndexTime;
    }
}
