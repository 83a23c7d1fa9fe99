/*
 * Shared constants: a year.month.day date format, the classpath root's file path, and the core
 * message bundle's base name.
 */
package com.valletra.utils;

import java.text.SimpleDateFormat;

public class Consts
{
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd");
	public static final String CLASS_PATH	= Consts.class.getResource("/").getFile();
	
	public static final String RESOURCE_BUNDLE_BASE_CORE = "com.valletra.core.i18n.messages";
}
