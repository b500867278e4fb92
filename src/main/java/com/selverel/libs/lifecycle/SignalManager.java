/*
 * Keeps a map from key to Signal, each holding weak references to its listeners in connection
 * order. register creates a signal, and connect, connectAll and their disconnect counterparts edit
 * the listener lists. dispatch calls every still-reachable listener, with the manager's signaller
 * as sender. Because references are weak, a listener stays connected only while something else
 * holds it strongly. Dispatching, connecting or disconnecting an unregistered key throws
 * RuntimeException.
 */
package com.selverel.libs.lifecycle;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class SignalManager 
{

    public static interface Listener
    {
        void onSignal(Object sender, Comparable<?> key, Object[] args);
    }

    static class Signal
    {

        /**
         * Insertion order here is firing order; cleared references stay in place until a cleanup
         * pass.
         */
        LinkedList<WeakReference<Listener>> listeners = new LinkedList<WeakReference<Listener>>();
        Comparable<?>                            key;

        public Signal(Comparable<?> key)
        {
            this.key = key;
        }

        public void fire(Object sender, Object[] args)
        {
        	// Dead entries are only flagged during the loop; removing them inside the for-each, or
        	// connecting to this signal from a listener, would make the iterator throw
        	// ConcurrentModificationException.
        	boolean cleaned = false;
            // fire all the callbacks - expired references are removed afterwards
            for (WeakReference<Listener> ref : listeners)
            {
                Listener l = ref.get();
                if ( l != null ) { 
                	l.onSignal(sender, key, args); // called here
                } else {
                	cleaned = true;
                }
            }
            
            if (cleaned) {
            	clearDeadListeners();	
            }
        }

        // slow - can always be called
        public void clearDeadListeners()
        {
            // remove listeners cleared by GC
            removeListener(null);
        }

        /**
         * Compares with equals, so a distinct but equal listener counts as already connected.
         */
        public boolean hasListener(Listener l)
        {
            for (WeakReference<Listener> ref : listeners)
            {
                Listener existingListener = ref.get();
                if ( existingListener != null ) {
                	if (l.equals(existingListener)) {
                		return true;
                	}
                }
            }
            return false;
        }

        public void addListener(Listener l)
        {
            if ( hasListener(l) ) return;
            listeners.add(new WeakReference<Listener>(l));
        }

        // slow - can be called when you don't have any references
        public void removeListener(Listener l)
        {
        	// remove weak references that have disappeared
            Iterator<WeakReference<Listener>> it = listeners.iterator();
            while (it.hasNext())
            {
            	WeakReference<Listener> ref = it.next();
            	Listener existing = ref.get();
                if ( existing == null ) {
                    it.remove();
                } else {
                	// Null never matches here, so removeListener(null) purges only cleared
                	// references; every call purges those as well.
                	if ((l != null) && existing.equals(l)) {
                		it.remove();
                	}
                }
            }
        }
    }

    /**
     * TreeMap orders keys by compareTo, so all keys must be mutually comparable; mixing, for
     * example, String and Integer keys throws ClassCastException, and a null key throws
     * NullPointerException.
     */
    Map<Comparable<?>, Signal> signals = new TreeMap<Comparable<?>, Signal>();
    Object signaller;
    
    // legacy constructor: the signaller is taken from the first deprecated dispatch

    @Deprecated
    public SignalManager() {}
    
    public SignalManager(Object signaller)
    {
        this.signaller = signaller;
    }
    
    @Deprecated
    public void dispatch(Object signaller, Comparable<?> key, Object[] args) {
    	// The first deprecated dispatch adopts its signaller; later calls must pass the very same
    	// object, compared by identity.
    	if (this.signaller == null) {
    		this.signaller = signaller;
    	}
    	if (this.signaller != signaller) {
    		throw new RuntimeException("Strange case when different signallers use the same SignalManager. Maybe we should talk about it for such expansion");
    	}
    	
    	dispatch(key, args);
    }

    public void dispatch(Comparable<?> key, Object[] args)
    {
        Signal s = signals.get(key);
        
        if (s == null) {
            throw new RuntimeException("Signal " + key + " not found");
        }
        
        // call back everyone
        s.fire(signaller, args);
    }

    public void register(Comparable<?> key)
    {
        if (signals.containsKey(key))
            throw new RuntimeException("Signal " + key + " already exists");

        Signal s = new Signal(key);
        signals.put(key, s);
    }

    public void connect(Comparable<?> key, Listener l)
    {
        Signal s = signals.get(key);
        
        if (s == null) {
            throw new RuntimeException("Signal " + key + " not found");
        }
        
        s.addListener(l);
    }
    
    public void disconnect(Comparable<?> key, Listener l)
    {
        Signal s = signals.get(key);
        
        if (s == null) {
            throw new RuntimeException("Signal " + key + " not found");
        }
        
        s.removeListener(l);
    }
    
    public void connectAll(Listener l)
    {
        // Covers only signals registered so far; keys registered later need their own connect.
        for (Map.Entry<Comparable<?>, Signal> e : signals.entrySet()) {
            Signal s = e.getValue();
            s.addListener(l);
        }
    }
    
    public void disconnectAll(Listener l)
    {
        for (Map.Entry<Comparable<?>, Signal> e : signals.entrySet()) {
            Signal s = e.getValue();
            s.removeListener(l);
        }
            
    }
    
    // utility function to always get argument as int
    public static int toInt(Object o) {
    	// Fractional values truncate toward zero, so 2.9 gives 2 and -2.9 gives -2; null, Long and
    	// other types reach the exception.
    	if (o instanceof Integer) {
    		return (Integer)o;
    	}
    	else if (o instanceof Float) {
    		return ((Float)o).intValue();
    	}
    	else if (o instanceof Double) {
    		return ((Double)o).intValue();
    	}
    	else {
    		throw new RuntimeException("Could not convert object to int " + o);
    	}
    }
}
