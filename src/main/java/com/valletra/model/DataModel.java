package com.valletra.model;

import com.valletra.result.DocumentSummary;
import com.valletra.result.DocumentSummaryField;
import com.valletra.utils.StringUtil;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.document.NumericField;

/**
 * all-in-one data model
 */
public class DataModel {

    protected String id;

    protected String title;

    protected String body;

    protected String digest;

    protected Date lastUpdatedDate;

    protected Integer indexDoc;

    protected String libType;

    protected String docType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getIndexDoc() {
        return indexDoc;
    }

    public void setIndexDoc(Integer indexDoc) {
        this.indexDoc = indexDoc;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns body unchanged, the same value getBody gives.
     */
    public String getFilteredBody() {
        return body;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(Date lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public String getLibType() {
        return libType;
    }

    public void setLibType(String libType) {
        this.libType = libType;
    }

    /**
     * Fields of the runtime class come first, then each superclass's, ending with DataModel's own.
     * On IllegalAccessException the trace is printed and the summary built so far is returned.
     */
    public DocumentSummary toDocumentSummary() {
        DocumentSummary d = new DocumentSummary();
        try {
            Class<?> selfClass = this.getClass();
            while (true) {
                Field[] selfFields = selfClass.getDeclaredFields();
                fillSummary(selfFields, d);
                // Stopping here keeps Object's fields out; the loop always reaches DataModel
                // because every receiver is a DataModel or a subclass.
                if (selfClass == DataModel.class) {
                    break;
                }
                selfClass = selfClass.getSuperclass();
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return d;
    }

    private void fillSummary(Field[] selfFields, DocumentSummary d)
            throws IllegalAccessException {
        for (Field f : selfFields) {
            f.setAccessible(true);
            Object obj = f.get(this);
            if (f.getType() == String.class) {
                // Strings pass through StringUtil.protectSpecialCharacters before being stored.
                d.addSummaryField(new DocumentSummaryField(f.getName(), StringUtil.protectSpecialCharacters((String) obj,
                        false, false)));
            } else if (f.getType() == Date.class) {
                // Dates use the default-locale date-time format; a null date stays null.
                d.addSummaryField(new DocumentSummaryField(f.getName(), obj == null ? null : SimpleDateFormat
                        .getDateTimeInstance().format((Date) obj)));
            } else {
                // Other types, such as indexDoc, are stored via toString, with null staying null.
                d.addSummaryField(new DocumentSummaryField(f.getName(), obj == null ? null : obj.toString()));
            }
        }
    }

    /**
     * Only fields whose names equal a document field name, ignoring case, are set; others keep
     * their values. A name repeated in the document ends with its last field's value.
     */
    @SuppressWarnings("deprecation")
    public void fillByDocument(Document doc) {
        try {
            Class<?> selfClass = this.getClass();
            while (true) {
                Field[] selfFields = selfClass.getDeclaredFields();
                fillSelfField(selfFields, doc);
                if (selfClass == DataModel.class) {
                    break;
                }
                selfClass = selfClass.getSuperclass();
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    private void fillSelfField(Field[] selfFields, Document doc)
            throws IllegalAccessException {
        List<Fieldable> fields = doc.getFields();
        for (Fieldable f : fields) {
            for (Field selfField : selfFields) {
                if (f.name().equalsIgnoreCase(selfField.getName())) {
                    // Matching fields of any type other than String or Date are left untouched.
                    if (selfField.getType() == String.class) {
                        selfField.setAccessible(true);
                        selfField.set(this, f.stringValue());
                        // Ends the search for this document field once a String match is set.
                        break;
                    } else if (selfField.getType() == Date.class) {
                        // A LONG NumericField holds epoch milliseconds, used directly; any other
                        // field is parsed as a DateTools string.
                        if (f instanceof NumericField && ((NumericField) f).getDataType() == NumericField.DataType.LONG) {
                            selfField.setAccessible(true);
                            Long d = (Long) ((NumericField) f).getNumericValue();
                            selfField.set(this, new Date(d));
                        } else {
                            selfField.setAccessible(true);
                            Date d;
                            try {
                                // A string not in DateTools format throws ParseException, which is
                                // printed, leaving the field's previous value.
                                d = DateTools.stringToDate(f.stringValue());
                                selfField.set(this, d);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

}
