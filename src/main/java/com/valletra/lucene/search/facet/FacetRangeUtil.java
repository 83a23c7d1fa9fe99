/*
 * Parses a textual range such as "[10 TO 20]" or "(* TO 100]" into a FacetRange for the requested
 * data type. createRange first hands the string to fillAndGet, which records the raw string and
 * the bracket inclusion flags on the new range and splits out the two bounds. createRange then
 * converts each bound that is not "*" into the matching Java type. A malformed string or a bound
 * that cannot be parsed yields null rather than a partly filled range.
 */
package com.valletra.lucene.search.facet;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

public class FacetRangeUtil {
	private static Logger logger = Logger.getLogger(FacetRangeUtil.class);

	/**
	 * A bound equal to "*" is left unset, so the range is open on that side; a type that matches
	 * no branch, including null, returns a range that carries only the raw string and the
	 * inclusion flags.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static FacetRange createRange(String rangeString,
			FacetRange.FacetDataType type) {
		FacetRange range = new FacetRange();
		String[] splitRange = fillAndGet(range, rangeString);
		if(splitRange == null) return null;
		
		if (type == FacetRange.FacetDataType.String) {
			if (!"*".equals(splitRange[0])) {
				range.setStart(splitRange[0]);
			}
			if (!"*".equals(splitRange[1])) {
				range.setEnd(splitRange[1]);
			}
		} else if (type == FacetRange.FacetDataType.Integer) {
			// A bound that fails to convert, for example "1.5" read as an Integer, discards the
			// whole range and returns null.
			try {
				if (!"*".equals(splitRange[0])) {
					range.setStart(Integer.valueOf(splitRange[0]));
				}
				if (!"*".equals(splitRange[1])) {
					range.setEnd(Integer.valueOf(splitRange[1]));
				}
			} catch (NumberFormatException e) {
				return null;
			}
		} else if (type == FacetRange.FacetDataType.Long) {
			try {
				if (!"*".equals(splitRange[0])) {
					range.setStart(Long.valueOf(splitRange[0]));
				}
				if (!"*".equals(splitRange[1])) {
					range.setEnd(Long.valueOf(splitRange[1]));
				}
			} catch (NumberFormatException e) {
				return null;
			}
		} else if (type == FacetRange.FacetDataType.Double) {
			try {
				if (!"*".equals(splitRange[0])) {
					range.setStart(Double.valueOf(splitRange[0]));
				}
				if (!"*".equals(splitRange[1])) {
					range.setEnd(Double.valueOf(splitRange[1]));
				}
			} catch (NumberFormatException e) {
				return null;
			}
		} else if (type == FacetRange.FacetDataType.Float) {
			try {
				if (!"*".equals(splitRange[0])) {
					range.setStart(Float.valueOf(splitRange[0]));
				}
				if (!"*".equals(splitRange[1])) {
					range.setEnd(Float.valueOf(splitRange[1]));
				}
			} catch (NumberFormatException e) {
				return null;
			}
		} else if (type == FacetRange.FacetDataType.Date) {
			// Both bounds are read with the yyyyMMdd pattern, and a ParseException on either one
			// returns null.
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd"); // SimpleDateFormat 非线程安全：每次调用新建
			try {
				if (!"*".equals(splitRange[0])) {
					range.setStart(dateFormat.parse(splitRange[0]));
				}
				if (!"*".equals(splitRange[1])) {
					range.setEnd(dateFormat.parse(splitRange[1]));
				}
			} catch (ParseException e) {
				return null;
			}
		}
		return range;
	}

	/**
	 * Parses a range such as "[a TO b]" or "(a TO *)", sets the bracket
	 * inclusion flags on the range and returns the two bounds.
	 */
	@SuppressWarnings("rawtypes")
	private static String[] fillAndGet(FacetRange range,
			String rangeString) {
		if (rangeString == null || rangeString.length() == 0) {
			logger.warn("RangeString is null or empty");
			return null;
		}
		range.setRangeString(rangeString);
		// The length is at least 1 here, so both charAt calls are in range; a one-character string
		// uses the same character as both brackets and cannot pass both checks.
		char bracketStart = rangeString.charAt(0);
		if (bracketStart == '[') {
			range.setInclusionStart(true);
		} else if (bracketStart == '(') {
			range.setInclusionStart(false);
		} else {
			logger.warn("RangeString is not in the correct format");
			return null;
		}
		char bracketEnd = rangeString.charAt(rangeString.length() - 1);
		if (bracketEnd == ']') {
			range.setInclusionEnd(true);
		} else if (bracketEnd == ')') {
			range.setInclusionEnd(false);
		} else {
			logger.warn("RangeString is not in the correct format");
			return null;
		}
		// Strips the brackets, so "[10 TO 20]" becomes "10 TO 20".
		rangeString = rangeString.substring(1, rangeString.length() - 1);
		String[] splitRange = new String[2];
		// The first "TO" splits the bounds: in "10 TO 20" the index is 3, the start is
		// substring(0, 2) = "10" (the character just before "TO" is dropped) and the end is " 20"
		// trimmed to "20"; a start bound that itself contains "TO" would split at that earlier
		// spot.
		int index = rangeString.indexOf("TO");
		if (index > -1) {
			splitRange[0] = rangeString.substring(0, index - 1).trim();
			splitRange[1] = rangeString.substring(index + 2).trim();
		} else {
			logger.warn("RangeString is not in the correct format");
			return null;
		}
		return splitRange;
	}
}
