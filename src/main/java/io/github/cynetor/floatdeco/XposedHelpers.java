/*
 * Reflection helpers that mirror the hook framework's helper API. findClass loads a class without
 * running its static initializers, findAndHookMethod resolves an exact signature and hands the
 * method to XposedBridge.hookMethod, and the field and call helpers resolve members on the
 * object's runtime class. Every lookup walks from the given class up the superclass chain and
 * checks each class's declared members, so private members are found and a subclass member wins
 * over a superclass one of the same name. Interfaces are not searched. Each lookup failure becomes
 * an unchecked Error rather than a checked exception.
 */
package io.github.cynetor.floatdeco;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 兼容 Xposed XposedHelpers 的反射工具：查类、按签名 hook、读写字段、按实参调用方法。
 * 字段与方法沿 superclass 链查找(含 private)；找不到时抛 Error，调用方据此回退。
 */
public final class XposedHelpers {
    private XposedHelpers() {}

    public static Class<?> findClass(String className, ClassLoader cl) {
        try {
            return Class.forName(className, false, cl);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(className);
        }
    }

    /** 最后一个参数是回调，其前是参数类型；按签名找到方法后交给 XposedBridge.hookMethod。 */
    public static Method findAndHookMethod(Class<?> clazz, String methodName,
                                           Object... parameterTypesAndCallback) {
        // The last vararg is the callback and all earlier ones must be Class objects. With no
        // varargs at all, n is -1 and the next line throws ArrayIndexOutOfBoundsException.
        int n = parameterTypesAndCallback.length - 1;
        XC_MethodHook callback = (XC_MethodHook) parameterTypesAndCallback[n];
        Class<?>[] types = new Class<?>[n];
        for (int i = 0; i < n; i++) types[i] = (Class<?>) parameterTypesAndCallback[i];
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                // getDeclaredMethod needs the exact parameter types, so for onDraw(Canvas) pass
                // Canvas.class, not a subclass of it; the first class up the chain that declares
                // the method is the one hooked.
                Method m = c.getDeclaredMethod(methodName, types);
                m.setAccessible(true);
                XposedBridge.hookMethod(m, callback);
                return m;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodError(clazz.getName() + "#" + methodName);
    }

    public static Field findField(Class<?> clazz, String fieldName) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldError(clazz.getName() + "#" + fieldName);
    }

    public static Object getObjectField(Object obj, String fieldName) {
        try {
            // Uses the runtime class, so a field declared in a subclass of the static type is
            // still found; a null obj throws NullPointerException here.
            return findField(obj.getClass(), fieldName).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static int getIntField(Object obj, String fieldName) {
        try {
            // getInt also accepts byte, short and char fields by widening; any other field type
            // throws IllegalArgumentException.
            return findField(obj.getClass(), fieldName).getInt(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static void setIntField(Object obj, String fieldName, int value) {
        try {
            // setInt widens the value, so it works on int, long, float and double fields and
            // throws IllegalArgumentException on narrower ones.
            findField(obj.getClass(), fieldName).setInt(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static Object callMethod(Object obj, String methodName, Object... args) {
        return invoke(findMethodFor(obj.getClass(), methodName, args), obj, args);
    }

    public static Object callStaticMethod(Class<?> clazz, String methodName, Object... args) {
        // A null receiver only works when the matched method is static; if an instance method with
        // that name matches the arguments, invoke throws NullPointerException.
        return invoke(findMethodFor(clazz, methodName, args), null, args);
    }

    /** 第一个参数类型能接收全部实参(基本类型接收其包装类)的同名方法。 */
    private static Method findMethodFor(Class<?> clazz, String methodName, Object[] args) {
        // getDeclaredMethods returns methods in no set order, so when two overloads both accept
        // the arguments either may be chosen; a subclass is still checked before its superclass.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new NoSuchMethodError(clazz.getName() + "#" + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Object a = args[i];
            // Primitive parameters need the exact wrapper and allow no widening: an Integer
            // argument does not match a long or float parameter, so pass 1f for a float. Null
            // never matches a primitive but matches any reference type.
            if (types[i].isPrimitive()) {
                if (a == null || boxOf(types[i]) != a.getClass()) return false;
            } else if (a != null && !types[i].isInstance(a)) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> boxOf(Class<?> primitive) {
        if (primitive == int.class) return Integer.class;
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == long.class) return Long.class;
        if (primitive == float.class) return Float.class;
        if (primitive == double.class) return Double.class;
        if (primitive == byte.class) return Byte.class;
        if (primitive == short.class) return Short.class;
        // Only char is left here, since void cannot be a parameter type.
        return Character.class;
    }

    /** 被调方法自身抛出的异常原样抛出。 */
    private static Object invoke(Method m, Object obj, Object[] args) {
        try {
            return m.invoke(obj, args);
        } catch (InvocationTargetException e) {
            // Unwrapping keeps the callee's own exception type; only checked causes are wrapped in
            // a RuntimeException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }
}
