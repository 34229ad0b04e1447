/*
 * Fans one interface call out to many listeners. The list is the InvocationHandler of a dynamic
 * proxy implementing the listener interface, so each call on the proxy is replayed on every
 * element in list order.
 */
package com.evvalor.utilities;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

public class ListenerList<Listener> extends ArrayList<Listener> implements InvocationHandler {


	private static final long serialVersionUID = -7569603754138812106L;
	private final Class<Listener> mClazz;

	public static <Listener> Listener get(Class<Listener> clazz, Listener... listeners) {
		ListenerList<Listener> list = new ListenerList<Listener>(clazz, listeners);
		return list.asListener();
	}

	public ListenerList(Class<Listener> clazz, Listener... listeners) {
		this.mClazz = clazz;
		for (Listener listener : listeners) {
			this.add(listener);
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
		Object result = null;
		for (Listener listener : this) {
			// If a listener throws, the remaining listeners are skipped and the exception is
			// rethrown to the caller as thrown by the listener.
			try {
				result = method.invoke(listener, arguments);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
		// With several listeners the last one's return value wins; an empty list returns null.
		return result;
	}

	public <T> Listener asListener() {
		// The proxy dispatches over this live list, so later adds and removes still take effect.
		return (Listener) Proxy.newProxyInstance(mClazz.getClassLoader(), new Class[] { mClazz }, this);
	}

}
