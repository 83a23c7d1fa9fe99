/*
 * Package-level parse exception that subclasses Lucene's ParseException, so callers can catch
 * either type. It can carry the original failure as its cause.
 */
package com.valletra.lucene.queryParser;

/**
 * 查询语句解析异常
 * 
 * 继承lucene的ParseException，KQueryParser.parse解析失败时抛出，原始异常作为cause保留
 */
public class ParseException extends org.apache.lucene.queryParser.ParseException {

	private static final long serialVersionUID = 1L;

	public ParseException() {
		super();
	}

	public ParseException(String message) {
		super(message);
	}

	public ParseException(String message, Throwable cause) {
		super(message);
		// The cause is attached after construction; since super(message) sets none, initCause is
		// allowed this one time.
		initCause(cause);
	}
}
