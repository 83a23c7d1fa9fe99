package com.valletra.lucene.search;

import com.valletra.lucene.queryParser.KQueryParser;
import com.valletra.lucene.queryParser.ParseException;
import com.valletra.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseFreqQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermFreqQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

public class QueryHelper {
    private KQueryParser queryParser;

    public void setQueryParser(KQueryParser queryParser) {
        this.queryParser = queryParser;
    }

    /**
     * Unwraps a BooleanQuery holding a single MUST clause. A lone SHOULD or MUST_NOT clause is
     * kept because unwrapping it would change what matches. With several clauses, the children are
     * rewritten in place, so the input query is modified.
     */
    protected Query simplifyQuery(Query query) {
        if (query instanceof BooleanQuery) {
            BooleanQuery booleanQuery = (BooleanQuery) query;
            if (booleanQuery.clauses().size() == 1) {
                BooleanClause booleanClause = booleanQuery.clauses().get(0);
                if (booleanClause.getOccur() == BooleanClause.Occur.MUST) {
                    Query nextQuery = booleanClause.getQuery();
                    if (nextQuery instanceof BooleanQuery)
                        return simplifyQuery(nextQuery);
                    else
                        return nextQuery;
                } else {
                    return booleanQuery;
                }
            } else {
                for (BooleanClause bc : booleanQuery.clauses()) {
                    bc.setQuery(simplifyQuery(bc.getQuery()));
                }
                return booleanQuery;
            }
        } else
            return query;
    }

    /**
     * Replaces WildcardQuery clauses in place, recursing through nested BooleanQuery clauses. Only
     * a top-level wildcard yields a new object.
     */
    public Query handleWildcardQuery(Query query) {
        if (query instanceof BooleanQuery) {
            for (BooleanClause bc : ((BooleanQuery) query).getClauses()) {
                Query innerQuery = bc.getQuery();
                if (innerQuery instanceof BooleanQuery)
                    handleWildcardQuery(innerQuery);
                else if (bc.getQuery() instanceof WildcardQuery)
                    bc.setQuery(doWildcardQuery((WildcardQuery) bc.getQuery()));
            }
            return query;
        } else if (query instanceof WildcardQuery)
            return doWildcardQuery((WildcardQuery) query);
        else
            return query;
    }

    /**
     * Splits the pattern at '*', parses each piece through the query parser, and re-attaches '*'
     * on each side that touched a star. For example, "*ab*cd" gives the pieces "", "ab" and "cd",
     * which become *ab* AND *cd.
     */
    private Query doWildcardQuery(WildcardQuery wildcardQuery) {
        BooleanQuery query = new BooleanQuery();
        Term term = wildcardQuery.getTerm();
        // The parser is shared, and this sets its field so every piece is parsed into the
        // wildcard's own field.
        queryParser.setField(term.field());
        String text = term.text();
        while (text.contains("**"))
            text = text.replace("**", "*");
        boolean isLastCharPlus = (text.charAt(text.length() - 1) == '*');
        // This splits the raw text. Empty pieces left by repeated or leading stars are skipped,
        // and split() drops trailing empty pieces, so "ab*" yields only "ab".
        String[] splitText = term.text().split("[*]");
        for (int i = 0; i < splitText.length; i++) {
            String s = splitText[i];
            if ("".equals(s))
                continue;
            try {
                Query q = queryParser.parse(s);
                // The first piece never gets a leading star. If the text began with '*', piece 0
                // is empty and already skipped.
                if (i == 0) {
                    q = plusWildcard(q, false, true);
                } else if (!isLastCharPlus && i == splitText.length - 1) {
                    q = plusWildcard(q, true, false);
                } else {
                    q = plusWildcard(q, true, true);
                }
                query.add(q, BooleanClause.Occur.MUST);
            } catch (ParseException ignore) {
            }
        }
        // If every piece failed to parse, the original wildcard query is returned unchanged.
        if (query.clauses().size() > 0) {
            return simplifyQuery(query);
        } else {
            return wildcardQuery;
        }
    }

    /**
     * When the parser split a piece into several terms, stars go only on the outermost first and
     * last leaf terms. A single leaf gets both stars.
     */
    private Query plusWildcard(Query query,
                               boolean plusFirst,
                               boolean plusLast) {
        Query result;
        if (query instanceof BooleanQuery) {
            result = query;
            if (plusFirst && plusLast) {
                BooleanClause firstBC = findQueryClause((BooleanQuery) result, 1);
                BooleanClause lastBC = findQueryClause((BooleanQuery) result, 2);
                if (firstBC == lastBC) {
                    firstBC.setQuery(createWildcardQuery(firstBC.getQuery(), true, true));
                } else {
                    firstBC.setQuery(createWildcardQuery(firstBC.getQuery(), true, false));
                    lastBC.setQuery(createWildcardQuery(lastBC.getQuery(), false, true));
                }
            } else if (plusFirst) {
                BooleanClause firstBC = findQueryClause((BooleanQuery) result, 1);
                firstBC.setQuery(createWildcardQuery(firstBC.getQuery(), true, false));
            } else if (plusLast) {
                BooleanClause lastBC = findQueryClause((BooleanQuery) result, 2);
                lastBC.setQuery(createWildcardQuery(lastBC.getQuery(), false, true));
            }

        } else {
            result = createWildcardQuery(query, plusFirst, plusLast);
        }
        return result;
    }

    /**
     * Only a TermQuery is turned into a wildcard. Other query types come back unchanged, as does
     * the case where both flags are false.
     */
    private Query createWildcardQuery(Query query,
                                      boolean plusFirst,
                                      boolean plusLast) {
        if (query instanceof TermQuery) {
            Term t = ((TermQuery) query).getTerm();
            String text = null;
            if (plusFirst && plusLast) {
                text = "*" + t.text() + "*";
            } else if (plusFirst) {
                text = "*" + t.text();
            } else if (plusLast) {
                text = t.text() + "*";
            }
            if (text != null)
                return new WildcardQuery(t.createTerm(text));
        }
        return query;
    }

    /**
     * @param firstLastFlag 1 means to find first, 2 means to find last
     */
    private BooleanClause findQueryClause(BooleanQuery bq, int firstLastFlag) {
        BooleanClause clause;
        if (firstLastFlag == 1) {
            clause = bq.clauses().get(0);
        } else {
            clause = bq.clauses().get(bq.clauses().size() - 1);
        }
        if (clause.getQuery() instanceof BooleanQuery)
            clause = findQueryClause((BooleanQuery) clause.getQuery(), firstLastFlag);
        return clause;
    }

    /**
     * Collects the leaf queries on the given field into one query with their term texts. Every
     * collected query is added as MUST, whatever its original occurrence was.
     */
    public FilterQuery filterByField(Query query, String field) {
        FilterQuery filterQuery = new FilterQuery();
        executeFilter(filterQuery, query, field);
        return filterQuery;
    }

    private void executeFilter(FilterQuery eq, Query cq, String field) {
        if (cq instanceof BooleanQuery) {
            for (BooleanClause bc : ((BooleanQuery) cq).getClauses()) {
                executeFilter(eq, bc.getQuery(), field);
            }
        } else if (cq instanceof TermQuery) {
            TermQuery thisQuery = (TermQuery) cq;
            Term thisTerm = thisQuery.getTerm();
            if (thisTerm.field().equals(field)) {
                eq.add(thisQuery, thisTerm.text());
            }
        } else if (cq instanceof TermFreqQuery) {
            TermFreqQuery thisQuery = (TermFreqQuery) cq;
            Term thisTerm = thisQuery.getTerm();
            if (thisTerm.field().equals(field)) {
                eq.add(thisQuery, thisTerm.text());
            }
        } else if (cq instanceof PhraseQuery) {
            PhraseQuery thisQuery = (PhraseQuery) cq;
            // A phrase's field is taken from its first term, so the phrase must hold at least one
            // term.
            Term firstTerm = thisQuery.getTerms()[0];
            if (firstTerm.field().equals(field)) {
                // Term text is added only when the phrase was not already present, so duplicates
                // add no text.
                if (eq.addQuery(thisQuery)) {
                    StringBuilder termBuilder = new StringBuilder();
                    for (Term t : thisQuery.getTerms()) {
                        // Phrase terms are joined with no separator, e.g. "new" and "york" give
                        // "newyork".
                        termBuilder.append(t.text());
                    }
                    eq.addTermText(termBuilder.toString());
                }
            }
        } else if (cq instanceof PhraseFreqQuery) {
            PhraseFreqQuery thisQuery = (PhraseFreqQuery) cq;
            Term firstTerm = thisQuery.getTerms()[0];
            if (firstTerm.field().equals(field)) {
                if (eq.addQuery(thisQuery)) {
                    StringBuilder termBuilder = new StringBuilder();
                    for (Term t : thisQuery.getTerms()) {
                        termBuilder.append(t.text());
                    }
                    eq.addTermText(termBuilder.toString());
                }
            }
        } else if (cq instanceof WildcardQuery) {
            WildcardQuery thisQuery = (WildcardQuery) cq;
            Term thisTerm = thisQuery.getTerm();
            if (thisTerm.field().equals(field)) {
                eq.add(thisQuery, thisTerm.text());
            }
        } else if (cq instanceof PrefixQuery) {
            PrefixQuery thisQuery = (PrefixQuery) cq;
            Term thisTerm = thisQuery.getPrefix();
            if (thisTerm.field().equals(field)) {
                eq.add(thisQuery, thisTerm.text());
            }
        }
    }

    /**
     * Deduplicates queries by their string form and keeps one term text per accepted query.
     */
    public class FilterQuery {
        private List<String> duplicateCheck = new ArrayList<String>();
        private BooleanQuery bq = new BooleanQuery();
        private List<String> ttList = new ArrayList<String>();

        public boolean add(Query q, String t) {
            String textQ = q.toString();
            if (!duplicateCheck.contains(textQ)) {
                bq.add(q, BooleanClause.Occur.MUST);
                ttList.add(t);
                duplicateCheck.add(textQ);
                return true;
            }
            return false;
        }

        public boolean addQuery(Query q) {
            String textQ = q.toString();
            if (!duplicateCheck.contains(textQ)) {
                bq.add(q, BooleanClause.Occur.MUST);
                duplicateCheck.add(textQ);
                return true;
            }
            return false;
        }

        public void addTermText(String t) {
            ttList.add(t);
        }

        public int size() {
            return bq.clauses().size();
        }

        public BooleanQuery getQuery() {
            return bq;
        }

        /**
         * Returns the collected texts joined by spaces, or "" when none were collected.
         */
        public String getTerms() {
            if (ttList.size() == 0)
                return "";
            return StringUtil.join(ttList, " ");
        }
    }
}
