/*
 * Builds one MyBatis session factory from a classpath configuration resource and works out which
 * database product it targets from the JDBC driver class name. Construction does all the work
 * through init, and afterwards the instance only opens sessions and reports the detected product
 * type.
 */
package com.valletra.repository;

import java.io.Reader;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.log4j.Logger;

public class DatabaseInstance {
    private static Logger logger = Logger.getLogger(DatabaseInstance.class);
    private final String config;
    private SqlSessionFactory sqlSessionFactory;
    private DBProductionType type;

    public DatabaseInstance(String config) {
        this.config = config;
        init(this.config);
    }

    /**
     * Reads the config, builds the factory, and then inspects the environment's DataSource to get
     * the driver name.
     */
    private void init(String config) {
        Reader reader;
        try {
            reader = Resources.getResourceAsReader(config);
            SqlSessionFactoryBuilder builder = new SqlSessionFactoryBuilder();
            sqlSessionFactory = builder.build(reader);
            DataSource ds = sqlSessionFactory.getConfiguration().getEnvironment().getDataSource();
            String driver;
            // Only the commons-dbcp pool and MyBatis's own pooled source are handled; any other
            // DataSource makes the cast fail, which the catch below logs, leaving the type unset
            // while the factory stays usable.
            if (ds instanceof BasicDataSource) {
                driver = ((BasicDataSource) ds).getDriverClassName().toLowerCase();
            } else {
                driver = ((PooledDataSource) ds).getDriver().toLowerCase();
            }
            // Matches case-insensitively by substring, so a constant whose lowercased name appears
            // anywhere in the lowercased driver class name is chosen, and the first such constant
            // in declaration order wins.
            for (DBProductionType t : DBProductionType.values()) {
                if (driver.contains(t.name().toLowerCase())) {
                    type = t;
                    return;
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // 没有会话工厂时调用方取不到会话，在此报告配置的错误
            if (sqlSessionFactory == null)
                throw new IllegalStateException("cannot build the session factory from " + config, e);
        }
    }

    public SqlSession getSqlSession(ExecutorType executorType, boolean autoCommit) {
        if (sqlSessionFactory == null)
            return null;
        // A null executor type lets the factory use the default executor from its configuration.
        if (executorType == null) {
            return sqlSessionFactory.openSession(autoCommit);
        }
        return sqlSessionFactory.openSession(executorType, autoCommit);
    }

    public DBProductionType getDBProductionType() {
        // Null when no product constant matched the driver name or when reading the driver name
        // failed during init.
        return type;
    }

}
