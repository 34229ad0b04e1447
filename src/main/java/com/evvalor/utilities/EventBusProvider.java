/*
 * Keeps a static map of named InstanceCountBus objects and routes register, unregister and post
 * calls for them onto the UI thread. get creates a bus on first use, so any name is valid. Calls
 * made off the UI thread are handed to Threads.runOnUiThread and applied there. remove drops a bus
 * from the map, and the next get for that name starts a fresh one.
 */
package com.evvalor.utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides named event buses. Registering, unregistering and posting happen on the UI thread.
 */
public class EventBusProvider
{
    public static final boolean DEBUG = false;
    /**
     * Holds one bus per name for as long as the class is loaded, unless it is removed.
     */
    private static Map<String, InstanceCountBus> sEventBuses = new HashMap<>();

    /**
     * Get an Event Bus
     *
     * @param busName String of the Bus name
     *
     * @return The EventBus associated with the name
     */
    public static InstanceCountBus get(String busName)
    {
        // Check-then-put: the first request for a name creates its bus, and later requests get the
        // same instance.
        if (!sEventBuses.containsKey(busName))
        {
            sEventBuses.put(busName, new InstanceCountBus());
        }
        return sEventBuses.get(busName);
    }

    public static boolean remove(String busName)
    {
        // True only if a bus existed under the name. Callers holding the old bus keep it, but get
        // hands out a new empty one afterwards.
        return sEventBuses.remove(busName) != null;
    }

    /**
     * Registers the object with bus on UI thread if request from background thread.
     *
     * @param busName Name of bus to register
     * @param object Object to registered to bus
     */
    public static void register(final String busName, final Object object)
    {
        if (Threads.onUiThread())
        {
            get(busName).register(object);
            debugLog("%s instance registered with %s from UI thread", object.getClass(), busName);
        }
        else
        {
            Threads.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    get(busName).register(object);
                }
            });
            // Logged at handoff, before the queued registration has run.
            debugLog("%s instance registered with %s from non-UI thread", object.getClass(), busName);
        }
    }

    public static synchronized boolean registerOnce(final String busName, final Object object)
    {
        // Off the UI thread the whole method is re-run there, and true is returned at once without
        // checking the count, so true does not mean the object was newly registered.
        if (!Threads.onUiThread())
        {
            Threads.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    registerOnce(busName, object);
                }
            });
            return true;
        }
        final InstanceCountBus instanceCountBus = get(busName);
        // A non-zero count means this object is already registered, so false is returned and the
        // bus is left unchanged.
        if (instanceCountBus.getCount(object) == 0)
        {
            // Already on the UI thread here, so register applies at once.
            register(busName, object);
            return true;
        }
        else
        {
            return false;
        }
    }

    public static void unregister(final String busName, final Object object)
    {
        if (Threads.onUiThread())
        {
            get(busName).unregister(object);
            debugLog("%s instance unregistered with %s from UI thread", object.getClass(), busName);
        }
        else
        {
            Threads.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    get(busName).unregister(object);
                }
            });
            debugLog("%s instance unregistered with %s from non-UI thread", object.getClass(), busName);
        }
    }

    public static void post(final String busName, final Object event)
    {
        if (Threads.onUiThread())
        {
            get(busName).post(event);
            debugLog("%s instance posted to %s from UI thread", event.getClass(), busName);
        }
        else
        {
            Threads.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    get(busName).post(event);
                }
            });
            debugLog("%s instance posted with %s from non-UI thread", event.getClass(), busName);
        }
    }

    private static void debugLog(final String log, final Object... args)
    {
    }
}
