/*
 * Contract for a reloadable store of code items, served per code as a map, array or strings.
 */
package com.valletra.master;

import com.valletra.model.CodeItem;

import java.util.HashMap;

public interface IDataMaster {
    void reInitDataRange();

    HashMap<String, CodeItem> getMap(String code) ;

    CodeItem[] getArray(String code) ;

    String[] getStringArray(String code);

    void reload();
}
