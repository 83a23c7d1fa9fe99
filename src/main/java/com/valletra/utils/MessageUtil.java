/*
 * Looks up localized text in resource bundles through MessageUtil's class loader, using either the
 * JVM default locale or a given locale. The varargs overloads then fill {0}-style placeholders
 * with MessageFormat.
 */
package com.valletra.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class MessageUtil {

	private static ClassLoader cl = MessageUtil.class.getClassLoader();
	
	/**
	 * 
	 * @param baseName: 资源文件名和路径
	 * @param key
	 * @return 资源文件中key对应的文本
	 */
	public static String get(String baseName, String key)
	{
		// A missing bundle or key throws MissingResourceException.
		return ResourceBundle.getBundle(baseName, Locale.getDefault(), cl).getString(key);
	}
	public static String get(String baseName, String key, Object...args)
	{
		String msg = ResourceBundle.getBundle(baseName, Locale.getDefault(), cl).getString(key);
		// MessageFormat treats single quotes as escapes, so an apostrophe in the bundle text must
		// be written twice.
		return MessageFormat.format(msg , args);
	}
	
	public static String get(String base, Locale locale, String name)
	{
		return ResourceBundle.getBundle(base, locale, cl).getString(name);
	}
	public static String get(String base, Locale locale, String name, Object...args)
	{
		String msg = ResourceBundle.getBundle(base, locale, cl).getString(name);
		return MessageFormat.format(msg , args);
	}
	
	/**
	 * Prints the core bundle's "hello" entry in the default locale as a quick lookup check.
	 */
	public static void main(String[] args){
		System.out.println(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE, "hello"));
	}
}
