/*
 * Static access point that forwards (path, id) lookups to one IndexLookup provider installed via
 * setProvider. It coerces the returned Object to an int or boolean, falling back to 0 or false.
 */
package com.selverel.libs.activities;

import com.selverel.utils.IndexLookup;

public class ActivityValues
{

    static IndexLookup provider = null;

    public static void setProvider( IndexLookup provider2 )
    {
        provider = provider2;
    }
    
    /**
     * Returns null until setProvider has been called with a non-null provider.
     */
    public static Object getValue(Object path, int id)
    {
            return provider != null ? provider.at(path, id) : null;
    }
    
    public static int getInt(Object path, int id)
    {
            final Object a = getValue(path, id);
            // An Integer is returned as is, while Float and Double are truncated toward zero (2.9
            // gives 2, -2.9 gives -2). Null, Long, String and any other type give 0.
            return (a instanceof Integer) ? ((Integer)a) : 
                           (a instanceof Float) ? ((Float)a).intValue() :
                           (a instanceof Double) ? ((Double)a).intValue() : 0;
    }
    
    public static boolean getBoolean(Object path, int id)
    {
            final Object a = getValue(path, id);
            return toBoolean( a );
    }
    
    public static boolean toBoolean( Object a )
    {
            // A Boolean is unboxed and a non-zero Integer is true. Null, zero and every other type
            // give false, e.g. 1 gives true but 1.0f gives false.
            return ( a != null ) ? ( ( a instanceof Boolean ) ? (Boolean) a : ( ( a instanceof Integer ) && ( ((Integer)a) != 0 ) ) ? true : false ) : false;
    }
}
