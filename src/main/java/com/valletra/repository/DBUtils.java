/*
 * Runs MyBatis delete, update, insert and select statements against the database chosen by a
 * processing type, retrying failed attempts. Each public method builds an anonymous DBExecutor
 * that only says which SqlSession call to make. The executor's run loop opens a fresh session from
 * the DataContext singleton for every attempt, waits between failures and closes the session
 * afterwards. The result or the last exception passes straight back to the caller.
 */
package com.valletra.repository;

import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

public class DBUtils {
    private static Logger logger = Logger.getLogger(DBUtils.class);
    public static final int DB_RETRY_TIMES = 3;
    /**
     * Milliseconds slept between attempts: 30 * 1000 = 30000, so a statement that fails all three
     * attempts blocks for about 60 seconds (two waits) before the third failure is rethrown.
     */
    public static final long DB_RETRY_WAIT = 30*1000;

    public static void delete (DBProcessingType dbType,
                               final Class mapper, final String func, final Object param) throws Exception {
        // The affected-row count returned by session.delete is discarded here; update and insert
        // below do the same.
        new DBExecutor(dbType, mapper, func, param) {
            Object process(SqlSession session, String statement, Object param) {
                return session.delete(statement, param);
            }
        }.run();
    }

    public static void update(DBProcessingType dbType,
                              final Class mapper, final String func, final Object param) throws Exception {
        new DBExecutor(dbType, mapper, func, param) {
            Object process(SqlSession session, String statement, Object param) {
                return session.update(statement, param);
            }
        }.run();
    }

    public static void insert(DBProcessingType dbType,
                              final Class mapper, final String func, final Object param) throws Exception {
        new DBExecutor(dbType, mapper, func, param) {
            Object process(SqlSession session, String statement, Object param) {
                return session.insert(statement, param);
            }
        }.run();
    }

    public static <T> T selectOne(DBProcessingType dbType,
                                  final Class mapper, final String func, final Object param) throws Exception {
        // The unchecked cast to T happens in the caller's assignment, so a wrong expected type
        // fails there rather than inside this method.
        return new DBExecutor<T>(dbType, mapper, func, param) {
            T process(SqlSession session, String statement, Object param) {
                return session.selectOne(statement, param);
            }
        }.run();
    }

    public static <E> List<E> selectList(DBProcessingType dbType,
                                         final Class mapper, final String func, final Object param) throws Exception {
        return new DBExecutor<List<E>>(dbType, mapper, func, param) {
            List<E> process(SqlSession session, String statement, Object param) {
                return session.selectList(statement, param);
            }
        }.run();
    }

    /**
     * Template for one retried database call: subclasses supply only process, and run owns session
     * opening, logging, retry timing and closing.
     */
    private static abstract class DBExecutor <T> {

        private final DBProcessingType dbType;
        private final String statement;
        private final Object param;

        protected DBExecutor(DBProcessingType dbType, Class mapper, String func, Object param) {
            this.dbType = dbType;
            // Builds the fully qualified MyBatis statement id from the mapper's namespace, e.g.
            // mapper com.x.FooMapper with func "insertFoo" gives "com.x.FooMapper.insertFoo".
            this.statement = mapper.getName() + "." + func;
            this.param = param;
        }

        abstract T process(SqlSession session, String statement, Object param);

        public T run() throws Exception {
            for (int i=1; i <= DBUtils.DB_RETRY_TIMES; i++) {
                // Uses the single-argument overload, so every attempt gets a new auto-commit
                // session with the default executor type.
                SqlSession session = DataContext.getInstance().getSqlSession(dbType);
                try {
                    DBUtils.logger.debug("DB process statement:" + statement);
                    return process(session, statement, param);
                } catch (Exception e) {
                    // On the last attempt the original exception is rethrown unchanged, with no
                    // sleep, so callers see the real database error.
                    if (i == DBUtils.DB_RETRY_TIMES) {
                        throw e;
                    }
                    DBUtils.logger.info("SQL error occurred, after 30s retry " + i, e);
                    try {
                        Thread.sleep(DBUtils.DB_RETRY_WAIT);
                    } catch (InterruptedException e1) {
                        // interrupted while waiting: give up without further retries, keep the interrupt and report the failure
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                } finally {
                    // Runs after a successful return as well as after each failure, so a session
                    // is closed before the next attempt opens another.
                    session.close();
                }
            }
            // Reached only if the retry count is below one, because the final iteration always
            // either returns or rethrows.
            return null;
        }
    }

}
