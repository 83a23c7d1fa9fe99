/*
 * Keeps one lazily created, process-wide registry that maps each processing type to a
 * DatabaseInstance built from its own MyBatis configuration file. Callers obtain the registry with
 * getInstance and then ask it for sessions or the detected database product for a type.
 */
package com.valletra.repository;

import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

public class DataContext {
    private static Logger logger = Logger.getLogger(DataContext.class);
    private static final String CONFIG_INDEXING_PATH_DEFAULT = "mybatis-indexing.xml";
    private static final String CONFIG_BACKGROUND_PATH_DEFAULT = "mybatis-background.xml";
    private static DataContext context = null;
    /**
     * Filled only in the private constructor with the Background and Indexing entries, and never
     * changed afterwards.
     */
    private Map<DBProcessingType, DatabaseInstance> dbInstances = new HashMap<DBProcessingType, DatabaseInstance>();

    private DataContext() {
        dbInstances.put(DBProcessingType.Background, new DatabaseInstance(CONFIG_BACKGROUND_PATH_DEFAULT));
        dbInstances.put(DBProcessingType.Indexing, new DatabaseInstance(CONFIG_INDEXING_PATH_DEFAULT));
    }

    /**
     * Synchronized so that concurrent first calls cannot build two registries, each of which would
     * parse both config files and create its own factories.
     */
    public static synchronized DataContext getInstance() {
        if(context == null){
            context = new DataContext();
        }
        return context;
    }

    public SqlSession getSqlSession(DBProcessingType type) {
        // Defaults to the factory's executor type (null) and auto-commit on, which is what DBUtils
        // relies on for every attempt.
        return getSqlSession(type, null, true);
    }

    public SqlSession getSqlSession(DBProcessingType type, boolean autoCommit) {
        return getSqlSession(type, null, autoCommit);
    }

    public SqlSession getSqlSession(DBProcessingType type, ExecutorType executorType, boolean autoCommit) {
        return dbInstances.get(type).getSqlSession(executorType, autoCommit);
    }

    public DBProductionType getDBProductionType(DBProcessingType type) {
        return dbInstances.get(type).getDBProductionType();
    }
}
