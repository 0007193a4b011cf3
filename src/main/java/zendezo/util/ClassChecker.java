/*
 * Reports whether a class name cannot be loaded by Class.forName, printing the stack trace when
 * absent.
 */
package zendezo.util;

public class ClassChecker {

    public static boolean isClassMissing(String className) {
        Class clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return clazz == null;
    }
}
