/*
 * Prepares the news and notice tables for tests and examples by running plain SQL. Each statement
 * runs on a fresh Indexing session from DataContext that is closed right after it. reset runs the
 * news.sql script from the classpath; the other helpers insert, update or delete single rows.
 */
package com.valletra.example;

import com.valletra.repository.DBProcessingType;
import com.valletra.repository.DataContext;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Scanner;

import org.apache.ibatis.session.SqlSession;

/**
 * news 表的准备工具：建表（news.sql）、清空、写入、修改和删除行
 */
public class NewsTable {

	/** 执行 SQL 语句（带参数），返回影响行数 */
	public static int execute(String sql, Object... args) throws Exception {
		// A new session per statement means no connection is held between calls. The finally block
		// closes it even when prepare or execute throws.
		SqlSession session = DataContext.getInstance().getSqlSession(DBProcessingType.Indexing);
		try {
			Connection conn = session.getConnection();
			PreparedStatement ps = conn.prepareStatement(sql);
			// JDBC parameters are 1-based, so args[i] binds placeholder i + 1, and the number of
			// args must match the number of '?' in sql.
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			int n = ps.executeUpdate();
			ps.close();
			return n;
		} finally {
			session.close();
		}
	}

	/** 建表并清空 news、notice 与其同步表 */
	public static void reset() throws Exception {
		InputStream in = NewsTable.class.getResourceAsStream("/news.sql");
		// The \A delimiter makes Scanner return the whole stream as a single token, which reads
		// the entire script into one string.
		String script = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		// Splitting on ';' means a statement must not contain a semicolon of its own. The empty or
		// blank piece after the last semicolon is skipped.
		for (String sql : script.split(";"))
			if (sql.trim().length() > 0)
				execute(sql);
	}

	public static void insert(String id, String title, String body, long time) throws Exception {
		insert("news", id, title, body, time);
	}

	public static void insert(String table, String id, String title, String body, long time) throws Exception {
		// The table name goes into the SQL text while the values are bound as parameters; time in
		// milliseconds becomes a Timestamp for last_updated_date.
		execute("INSERT INTO " + table + " (id, title, body, last_updated_date) VALUES (?, ?, ?, ?)", id, title, body, new Timestamp(time));
	}

	public static void update(String id, String title, long time) throws Exception {
		// The update also moves last_updated_date; the incremental test passes a date one day
		// later so that the change is seen.
		execute("UPDATE news SET title = ?, last_updated_date = ? WHERE id = ?", title, new Timestamp(time), id);
	}

	public static void delete(String id) throws Exception {
		execute("DELETE FROM news WHERE id = ?", id);
	}
}
