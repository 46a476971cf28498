/*
 * Wraps reflection so that callers get null instead of an exception; the stack trace is printed.
 */
package com.solritix.libguandujni;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers: each gives null when the class, method or field can't be reached.
 */
public class RefInvoke {

	public static Object invokeStaticMethod(String className, String methodName, Class[] parameterTypes, Object[] parameterValues) {
		try {
			// getMethod finds only public methods, inherited ones included; invoking with a null
			// receiver suits static methods.
			Method method = Class.forName(className).getMethod(methodName, parameterTypes);
			return method.invoke(null, parameterValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Object getFieldObject(String className, Object obj, String fieldName) {
		try {
			// getDeclaredField finds only fields the named class declares itself; setAccessible
			// lets private ones be read; obj may be null for a static field.
			Field field = Class.forName(className).getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
