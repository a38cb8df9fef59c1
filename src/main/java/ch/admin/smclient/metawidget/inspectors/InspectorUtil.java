/*
 * Reflection helpers that search a class and all its superclasses. One finds a single declared
 * field by name; the other gathers every declared field, including private and static ones.
 */
package ch.admin.smclient.metawidget.inspectors;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class InspectorUtil {

    /**
     * Returns the first field with that name found while walking up from clazz, so a subclass
     * field hides one of the same name higher up. Returns null once the chain passes Object
     * without a match.
     */
    protected static Field getDeclaredField(Class<?> clazz, String fieldName) throws SecurityException {
        if (clazz == null) {
            return null;
        }
        try {
            return clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            clazz =  clazz.getSuperclass();
            return getDeclaredField(clazz, fieldName);
        }
        
    }


    @SuppressWarnings("unchecked")
    private static Collection<Field> getDeclaredFields(Class<?> clazz, Collection<Field> coll) {

        if (coll ==  null) {
            coll = new ArrayList<Field>();
        }
        if (clazz == null) {
            return coll;
        }
        coll.addAll(Arrays.asList(clazz.getDeclaredFields()));
         
        // Fields are added subclass first, then each superclass in turn.
        return getDeclaredFields(clazz.getSuperclass(), coll);
        
    }


    public static Collection<Field> getDeclaredFields(Class<?> clazz) {
        return getDeclaredFields(clazz, null);
    }
    
}
