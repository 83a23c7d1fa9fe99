/*
 * Wraps an HTTP servlet request as a search request whose original and current parameters both
 * come from the servlet's parameter map.
 */
package com.valletra.replication.request;

import javax.servlet.http.HttpServletRequest;

public class KSearchServletRequest extends KSearchRequestBase {

	public KSearchServletRequest(HttpServletRequest req) {
		super(new ServletKSearchParams(req));
	}
}
