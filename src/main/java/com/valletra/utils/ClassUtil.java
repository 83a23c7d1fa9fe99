package com.valletra.utils;

import java.lang.reflect.Field;

import org.apache.commons.lang.reflect.ConstructorUtils;

/**
 * 反射工具类
 */
public class ClassUtil {

	/**
	 * 根据类名获取类
	 * 
	 * @param name 类的全名
	 * @return 类
	 * @throws ClassNotFoundException 找不到该类时
	 */
	public static Class getClass(String name) throws ClassNotFoundException {
		return Class.forName(name);
	}

	/**
	 * 根据类名反射创建对象，使用与参数相匹配的public构造器
	 * 
	 * @param type 对象需要满足的类型
	 * @param name 类的全名
	 * @param args 构造器参数
	 * @return 创建的对象
	 * @throws ReflectiveOperationException 找不到类、找不到匹配的构造器或创建失败时
	 * @throws ClassCastException 该类不是type的子类时
	 */
	public static <T> T createObject(Class<T> type, String name, Object... args)
			throws ReflectiveOperationException {
		Class<?> clazz = getClass(name);
		if (!type.isAssignableFrom(clazz)) {
			throw new ClassCastException(name + " is not a " + type.getName());
		}
		return type.cast(ConstructorUtils.invokeConstructor(clazz, args));
	}

	/**
	 * 获取类（包括其父类）中声明的字段
	 * 
	 * @param clazz 类
	 * @param name 字段名
	 * @return 字段，找不到时返回null
	 */
	public static Field getField(Class clazz, String name) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException ignore) {
			}
		}
		return null;
	}
}
