/*
 * Adapts the before/after hook callback style to the libxposed chain interceptor. dispatch()
 * copies the call into a MethodHookParam and runs beforeHookedMethod. It then runs the original
 * method through the chain, unless the before step set a result, and then afterHookedMethod.
 * Finally it returns the result or rethrows the recorded throwable. Exceptions thrown by either
 * callback are logged and otherwise ignored.
 */
package io.github.cynetor.floatdeco;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Member;
import java.util.HashMap;
import java.util.List;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    Object dispatch(XposedInterface.Chain chain) throws Throwable {
        MethodHookParam param = new MethodHookParam();
        param.thisObject = chain.getThisObject();
        param.method = chain.getExecutable();
        List<Object> chainArgs = chain.getArgs();
        // The before step may edit elements of this array, and the same array is passed to
        // proceed().
        param.args = chainArgs.toArray(new Object[0]);
        try {
            beforeHookedMethod(param);
        } catch (Throwable t) {
            XposedBridge.log("before hook error: " + param.method + " -> " + t);
        }
        // Calling setResult() during the before step skips both the original method and
        // afterHookedMethod.
        if (param.returnEarly) return param.result;
        try {
            Object ret = chain.proceed(param.args);
            if (!param.afterSetResult) param.result = ret;
        } catch (Throwable t) {
            // The exception is recorded instead of thrown so that afterHookedMethod still runs;
            // that step can replace or clear it with setThrowable().
            param.throwable = t;
        }
        param.inAfter = true;
        try {
            afterHookedMethod(param);
        } catch (Throwable t) {
            XposedBridge.log("after hook error: " + param.method + " -> " + t);
        }
        // setResult() does not clear throwable, so if the original method threw, the caller still
        // gets the exception unless the after step set throwable to null.
        if (param.throwable != null) throw param.throwable;
        return param.result;
    }

    public static class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        // before 与 after 之间传递的附加数据
        private HashMap<String, Object> extras = null;
        public Object getObjectExtra(String name) {
            return extras == null ? null : extras.get(name);
        }
        public void setObjectExtra(String name, Object value) {
            if (extras == null) extras = new HashMap<String, Object>();
            extras.put(name, value);
        }
        Object result;
        Throwable throwable;
        boolean returnEarly;
        boolean inAfter;
        // after 阶段调用过 setResult
        boolean afterSetResult;

        public Object getResult() {
            return result;
        }

        /**
         * The effect depends on the phase: before the call it marks an early return, while after
         * the call it only overrides the value returned.
         */
        public void setResult(Object result) {
            this.result = result;
            if (inAfter) {
                afterSetResult = true;
            } else {
                returnEarly = true;
            }
        }

        public Throwable getThrowable() {
            return throwable;
        }

        public boolean hasThrowable() {
            return throwable != null;
        }

        public void setThrowable(Throwable throwable) {
            this.throwable = throwable;
        }
    }
}
