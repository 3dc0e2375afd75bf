// Stand-in for the Xposed framework API (no registry here serves it). Hooks are kept per method or
// constructor. No JVM lets a module hook a method as the framework does on a device, so
// invokeHooked is the framework's side: whoever plays the runtime (a hooked app's stand-in, a test,
// the example) calls a hooked method through it, and it runs the callbacks around the original.
package de.robv.android.xposed;

import android.util.Log;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    static final Map<Member, List<XC_MethodHook>> hookedMethods = new ConcurrentHashMap<>();

    private XposedBridge() {
    }

    public static void log(String text) {
        Log.i("Xposed", text);
    }

    public static void log(Throwable t) {
        Log.e("Xposed", Log.getStackTraceString(t));
    }

    public static XC_MethodHook.Unhook hookMethod(Member hookMethod, XC_MethodHook callback) {
        if (!(hookMethod instanceof Method) && !(hookMethod instanceof Constructor)) {
            throw new IllegalArgumentException("Only methods and constructors can be hooked: " + hookMethod);
        } else if (Modifier.isAbstract(hookMethod.getModifiers())) {
            throw new IllegalArgumentException("Cannot hook abstract methods: " + hookMethod);
        }
        hookedMethods.computeIfAbsent(hookMethod, m -> new CopyOnWriteArrayList<>()).add(callback);
        return callback.new Unhook(hookMethod);
    }

    public static void unhookMethod(Member hookMethod, XC_MethodHook callback) {
        List<XC_MethodHook> callbacks = hookedMethods.get(hookMethod);
        if (callbacks != null) {
            callbacks.remove(callback);
        }
    }

    public static Set<XC_MethodHook.Unhook> hookAllMethods(Class<?> hookClass, String methodName, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> unhooks = new HashSet<>();
        for (Method method : hookClass.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) {
                unhooks.add(hookMethod(method, callback));
            }
        }
        return unhooks;
    }

    public static Set<XC_MethodHook.Unhook> hookAllConstructors(Class<?> hookClass, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> unhooks = new HashSet<>();
        for (Constructor<?> constructor : hookClass.getDeclaredConstructors()) {
            unhooks.add(hookMethod(constructor, callback));
        }
        return unhooks;
    }

    /**
     * The framework's side of a call to a method or constructor: each beforeHookedMethod, then the
     * original (that very implementation, not an override) unless a callback set a result, then
     * each afterHookedMethod, all on the same param. A callback's exception is logged and passed
     * over. Returns the result, or the new object for a constructor, and throws what the original
     * threw, unchecked as the runtime does, unless a callback replaced it.
     */
    public static Object invokeHooked(Member method, Object thisObject, Object... args) {
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        List<XC_MethodHook> callbacks = new ArrayList<>(hookedMethods.getOrDefault(method, new ArrayList<>()));
        for (XC_MethodHook callback : callbacks) {
            try {
                callback.beforeHookedMethod(param);
            } catch (Throwable t) {
                log(t);
            }
        }
        if (!param.returnEarly) {
            try {
                if (method instanceof Constructor) {
                    param.thisObject = ((Constructor<?>) method).newInstance(param.args);
                } else if (Modifier.isStatic(method.getModifiers())) {
                    ((Method) method).setAccessible(true);
                    param.setResult(((Method) method).invoke(null, param.args));
                } else {
                    param.setResult(MethodHandles.privateLookupIn(method.getDeclaringClass(), MethodHandles.lookup())
                            .unreflectSpecial((Method) method, method.getDeclaringClass())
                            .bindTo(thisObject).invokeWithArguments(param.args));
                }
            } catch (java.lang.reflect.InvocationTargetException e) {
                param.setThrowable(e.getCause());
            } catch (Throwable t) {
                param.setThrowable(t);
            }
        }
        for (XC_MethodHook callback : callbacks) {
            try {
                callback.afterHookedMethod(param);
            } catch (Throwable t) {
                log(t);
            }
        }
        if (param.getThrowable() != null) {
            throw XposedBridge.<RuntimeException>rethrow(param.getThrowable());
        }
        return method instanceof Constructor ? param.thisObject : param.getResult();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
