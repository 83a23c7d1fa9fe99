package com.valletra.replication.request;

import javax.servlet.ServletRequest;

public class ServletKSearchParams extends MultiMapSolrParams {

  public ServletKSearchParams(ServletRequest req) {
    super(req.getParameterMap());
  }

  /** returns the first value from the original HTTP parameter map. */
  public String get(String param) {
    String[] arr = map.get(param);
    if (arr == null) return null;
    String s = arr[0];
    if (s.length()==0) return null;
    return s;
  }

}
