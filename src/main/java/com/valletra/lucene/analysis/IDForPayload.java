/*
 * Builds one Lucene token whose text is the constant field name and whose payload holds the object
 * id's bytes in the platform default charset. It also wraps that token as a one-token stream.
 */
package com.valletra.lucene.analysis;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.miscellaneous.SingleTokenTokenStream;
import org.apache.lucene.index.Payload;

public abstract class IDForPayload {
	public static final String ID_PAYLOAD_FIELD = "payload_id";

	public static Token getToken(String objId) {
		Token token = new Token(ID_PAYLOAD_FIELD, 0, ID_PAYLOAD_FIELD.length());
		token.setPayload(new Payload(objId.getBytes()));
		return token;
	}

	public static SingleTokenTokenStream getTokenStream(String objId) {
		return new SingleTokenTokenStream(getToken(objId));
	}
}
