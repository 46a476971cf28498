package com.solritix.libguandujni;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers: each gives null when the class, method or field can't be reached.
 */
public class RefInvoke {

	public static Object invokeStaticMethod(String className, String methodName, Class[] pareTyple, Object[] pareVaules) {
		try {
			Method method = Class.forName(className).getMethod(methodName, pareTyple);
			return method.invoke(null, pareVaules);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Object getFieldOjbect(String className, Object obj, String filedName) {
		try {
			Field field = Class.forName(className).getDeclaredField(filedName);
			field.setAccessible(true);
			return field.get(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
