/*
 * Event bus that counts registrations per runtime class name and logs each change; the counts live
 * in a concurrent map keyed by class name.
 */
package com.evvalor.utilities;

import com.squareup.otto.Bus;

import java.util.concurrent.ConcurrentHashMap;

public class InstanceCountBus extends Bus {

	private final ConcurrentHashMap<String, Integer> mInstanceCounts = new ConcurrentHashMap<String, Integer>();

	@Override
	public void register(Object object) {
		super.register(object);
		// The count is bumped only after super.register returns, so a registration that throws is
		// not counted.
		mInstanceCounts.put(getName(object), getCount(object) + 1);
		XLog.x(InstanceCountBus.class, "Registered %s. Count %d", getName(object), getCount(object));
	}

	private String getName(Object object) {
		String name = "";
		// A null object maps to the empty name.
		if (object != null) {
			Class<?> klass = object.getClass();
			name = klass.getName();
		}
		return name;
	}

	public int getCount(Object object) {
		String name = getName(object);
		Integer count = mInstanceCounts.get(name);
		return (count == null) ? 0 : count;
	}

	@Override
	public void unregister(Object object) {
		super.unregister(object);
		// Floors at zero, so an extra unregister leaves 0 rather than -1.
		int count = Math.max(getCount(object) - 1, 0);
		mInstanceCounts.put(getName(object), count);
		XLog.x(InstanceCountBus.class, "Unregistered %s. Count %d", getName(object), count);
	}

}
