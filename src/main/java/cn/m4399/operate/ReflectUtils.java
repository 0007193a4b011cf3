/*
 * Creates objects through their first declared constructor, made accessible so that private
 * constructors work too. Failures return null instead of throwing.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ReflectUtils {
    /**
     * A null class gives null. The constructor is called with no arguments, so one that needs
     * arguments fails with IllegalArgumentException, which is caught, printed and turned into
     * null.
     */
    public static <T> T newInstance(Class<? extends T> clazz) {
        if (clazz == null) {
            return null;
        }
        try {
            final Constructor<?> gameOrderInfo = clazz.getDeclaredConstructors()[0];
            gameOrderInfo.setAccessible(true);
            return clazz.cast(gameOrderInfo.newInstance());
        } catch (InstantiationException | InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * An empty name gives null. An unknown class name prints ClassNotFoundException and gives
     * null. The final cast to clazz is outside the caught exceptions, so a ClassCastException
     * propagates.
     */
    public static <T> T newInstanceByName(String name, Class<? extends T> clazz) {
        try {
            if (TextUtils.isEmpty(name)) {
                return null;
            }
            Class<?> activityClass = Class.forName(name);
            final Constructor<?> activity = activityClass.getDeclaredConstructors()[0];
            activity.setAccessible(true);
            return clazz.cast(activity.newInstance());
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | InstantiationException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

}
