// Stand-in for WiEngine's TargetSelector: calls target's method "name(type)" with the bound
// arguments.
package com.wiyun.engine.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class TargetSelector {
	private static final Map<String, Class<?>> TYPES = Map.of("float", float.class, "long", long.class);

	private final Object mTarget;
	private final Object[] mArgs;
	private final Method mMethod;

	public TargetSelector(Object target, String selector, Object[] args) {
		mTarget = target;
		mArgs = args;
		int open = selector.indexOf('(');
		String name = selector.substring(0, open);
		String params = selector.substring(open + 1, selector.length() - 1).trim();
		String[] names = params.isEmpty() ? new String[0] : params.split(",");
		Class<?>[] types = new Class<?>[names.length];
		for (int i = 0; i < names.length; i++)
			types[i] = TYPES.get(names[i].trim());
		mMethod = find(target.getClass(), name, types, selector);
		// The targets are often package-private inner classes.
		mMethod.setAccessible(true);
	}

	private static Method find(Class<?> c, String name, Class<?>[] types, String selector) {
		for (; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(name, types);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException("no method " + selector);
	}

	public void invoke() {
		try {
			mMethod.invoke(mTarget, mArgs);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			if (t instanceof Error)
				throw (Error) t;
			throw new IllegalStateException(t);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
