/*
 * Resolves a collection's extension objects by naming convention. Each getter builds candidate
 * simple names from the collection with getClassNames and prefixes them with the root package and
 * a fixed sub-package. It then tries each candidate in order through ClassUtil and returns the
 * first one that can be created or loaded, or null if none can. Each failed attempt's exception is
 * swallowed so the next candidate is tried. For dotted collections, the repository lookup first
 * tries a class nested in a RepositoryContainer.
 */
package com.valletra.utils;

import com.valletra.lucene.document.DocumentFactory;
import com.valletra.lucene.index.Index;
import com.valletra.lucene.search.Searcher;
import com.valletra.model.DataModel;
import com.valletra.query.SearchParameters;

/**
 * 反射对象工具类（该类反射的类列表均通过类名约定生成）
 * 如：想创建DataRepository类，只需要将该类放到约定的包下，
 * 程序会自动根据定义填写的索引名称、实体类，通过特定的规则命名包名
 *
 */
public class ExtensionableObjectUtil
{
	
	/**
	 * Sub-package segments inserted between classPath and the candidate name; the leading and
	 * trailing dots make a plain concatenation form a fully qualified name.
	 */
	private final static String CLASSPATH_DOCUMENT = ".lucene.document.";
	private final static String CLASSPATH_SEARCH = ".lucene.search.";
	private final static String CLASSPATH_QUERY = ".query.";
	private final static String CLASSPATH_REPOSITORY = ".repository.";
	private final static String CLASSPATH_MODEL = ".model.";
	
	/**
	 * 通过索引collection、classPath获取可能的DocumentFactory
	 * 如果没有生成该对象，则返回null
	 * 当collection=image时，
	 * 则通过反射创建{classPath}.lucene.document.ImageDocumentFactory对象
	 * @param collection	索引名称
	 * @param classPath		实体类根路径
	 * @return DocumentFactory
	 */
	public static DocumentFactory getDocumentFactory(String classPath, String collection, Object...repositoryIndex )
	{
		//获取可能的DocumentFactory对象名列表
		String[] classNames = getClassNames(collection, "DocumentFactory");
		
		// Candidates are tried in array order, so a package-qualified name from a dotted
		// collection wins over the bare name.
		for(String name : classNames)
		{
			//将DocumentFactory名放置到约定相对应的包名下
			String classPathName = classPath + CLASSPATH_DOCUMENT + name;
			try
			{	//通过反射执行默认的带执行参数的构造器
				// The varargs are passed on unchanged as constructor arguments, so the target
				// class needs a constructor matching them.
				return ClassUtil.createObject(DocumentFactory.class, classPathName, repositoryIndex);
			}
			catch (Exception ignore) {}
		}
		return null; //最终如果没有找到执行对象，则返回null
	}
	/**
	 * 通过索引collection、classPath获取可能的Searcher
	 * 如果没有生成该对象，则返回null
	 * 当collection=image时，
	 * 则通过反射创建{classPath}.lucene.search.ImageSearcher对象
	 * @param collection 索引名称
	 * @param classPath 实体类根路径
	 * @return Searcher
	 */
	public static Searcher getSearcher(String classPath ,String collection, Index index)
	{
		String[] classNames = getClassNames(collection, "Searcher");
		
		for(String name : classNames)
		{
			//将Searcher名放置到约定相应的包名下
			String classPathName = classPath + CLASSPATH_SEARCH + name;
			// Any exception, whether a missing class or a failing constructor, falls through to
			// the next candidate.
			try
			{
				/**
				 * 通过反射执行带Index参数化的构造器
				 */
				return ClassUtil.createObject(Searcher.class, classPathName, index);
			}
			catch (Exception ignore) {}
		}
		return null;
	}
	/**
	 * 通过索引collection、classPath获取可能的SearchParameters
	 * 如果没有生成该对象，则返回null
	 * 当collection=image时，
	 * 则通过反射创建{classPath}.query.ImageSearchParameters对象
	 * @param classPath
	 * @param collection
	 * @return SearchParameters
	 */
	public static SearchParameters getSearchParameters(String classPath ,String collection)
	{
		String[] classNames = getClassNames(collection, "SearchParameters");
		
		for(String name : classNames)
		{
			//将SearchParameters名放置到约定相应的包名下
			String classPathName = classPath + CLASSPATH_QUERY + name;
			try{ return ClassUtil.createObject(SearchParameters.class, classPathName); }
			catch (Exception ignore) {}
		}
		return null;
	}
	/**
	 * 通过索引collection、classPath获取可能的DataModel
	 * 如果没有生成该对象，则返回null
	 * 当collection=image时，
	 * 则通过反射创建{classPath}.model.ImageDataModel对象
	 * @param classPath
	 * @param collection
	 * @return DataModel
	 */
	public static DataModel getDataModel(String classPath ,String collection)
	{
		String[] classNames = getClassNames(collection, "DataModel");
		for(String name : classNames)
		{
			//将DataModel名放置到约定相应的包名下
			String classPathName = classPath + CLASSPATH_MODEL + name;
			try{ return ClassUtil.createObject(DataModel.class, classPathName); }
			catch (Exception ignore) {}
		}
		return null;
	}
	/**
	 * 通过索引collection、classPath获取可能的DataRepository类
	 * 如果没有找到该类，则返回null
	 * 当collection=image时，
	 * 则通过反射获取{classPath}.repository.ImageDataRepository类
	 * @param classPath
	 * @param collection
	 * @return DataRepository类
	 */
	@SuppressWarnings("unchecked")
	public static Class getDataRepositoryClass(String classPath ,String collection)
	{
		// For a collection such as "shop.item" this yields "ShopRepositoryContainer$Item", which
		// is tried before the plain naming scheme.
		String classNameByContainer = getClassNameByRepositoryContainer(collection);
		if(classNameByContainer != null)
		{
			// The '$' separates the nested class in its binary name.
			try{ return ClassUtil.getClass(classPath + CLASSPATH_REPOSITORY + classNameByContainer); }
			catch (Exception ignore) {}
		}
		String[] classNames = getClassNames(collection, "DataRepository");
		
		for(String name : classNames)
		{
			//将DataRepository名放置到约定相应的包名下
			String classPathName = classPath + CLASSPATH_REPOSITORY + name;
			try{ return ClassUtil.getClass(classPathName); }
			catch (Exception ignore) {}
		}
		return null;
	}
	/**
	 * 对形如a.b的collection，生成内部类名ARepositoryContainer$B；否则返回null
	 */
	private static String getClassNameByRepositoryContainer(String collection)
	{
		// Only the first two segments are used, so "a.b.c" resolves exactly like "a.b".
		if(collection.contains("."))
		{
			String[] collectionSplit = collection.split("[.]");
			// An empty segment, as in ".b", makes charAt(0) throw StringIndexOutOfBoundsException;
			// this call is outside any try, so the exception reaches the caller.
			return 	Character.toUpperCase(collectionSplit[0].charAt(0))+ collectionSplit[0].substring(1)
					+ "RepositoryContainer$"
					+ Character.toUpperCase(collectionSplit[1].charAt(0))+ collectionSplit[1].substring(1);
		}
		return null;
	}
	/**
	 * 通过索引collection、extendObjectName获取可能的扩展对象名（首字母大写 + 后缀）
	 * @param collection
	 * @param extendObjectName
	 * @return 可能的类名列表
	 */
	private static String[] getClassNames(String collection, String extendObjectName)
	{
		// The last dot splits a package path from the simple name, so "x.y.image" gives the path
		// "x.y." and the name "Image".
		int pos = collection.lastIndexOf(".");
		if(pos > -1)
		{
			String[] classNames = new String[2];
			// The path keeps its trailing dot and is lower-cased, so "Foo.image" becomes "foo.".
			String path = collection.substring(0, pos + 1).toLowerCase();
			// Capitalises the character after the last dot and appends the suffix; "a.bc" with
			// "Searcher" gives "BcSearcher". A collection ending in a dot makes charAt throw.
			classNames[1] = Character.toUpperCase(collection.charAt(pos + 1)) +
					collection.substring(pos + 2) +	extendObjectName;
			// The package-qualified candidate, for example "a.BcSearcher", goes into slot 0 so it
			// is tried first.
			classNames[0] = path + classNames[1];
			return classNames;
		}
		// An undotted collection gives a single candidate, for example "image" becomes
		// "ImageDataModel"; an empty collection makes charAt(0) throw.
		return new String[]{ Character.toUpperCase(collection.charAt(0)) +
							collection.substring(1) + extendObjectName };
	}
	
}
