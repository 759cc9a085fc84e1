/*
 * Routes logging and hook registration through the libxposed handle that attach() stores. log()
 * writes messages containing a fixed marker substring to a rotating journal file under
 * /data/system. It then writes to the framework log, or to logcat when no handle is attached. The
 * hook helpers wrap each XC_MethodHook's dispatch() as a chain interceptor and log rather than
 * throw when the handle is missing or registration fails, so attach() must run before any hook
 * call takes effect.
 */
package io.github.cynetor.floatdeco;

import android.system.Os;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class XposedBridge {
    private XposedBridge() {}

    /** 模块对当前 Xposed 框架的句柄，hook/log 都走它。 */
    static volatile XposedInterface sApi;

    /**
     * 默认类加载器(attach 时传入非 null 才更新)。
     */
    static volatile ClassLoader sDefaultClassLoader;

    /**
     * A null loader keeps the one from an earlier attach, while api is always replaced, even with
     * null.
     */
    static void attach(XposedInterface api, ClassLoader defaultLoader) {
        sApi = api;
        if (defaultLoader != null) sDefaultClassLoader = defaultLoader;
    }

    // ===== 模块运行日志落盘(/data/system/floatdeco_journal.log) =====
    // 只写含 "自由小窗OS" 的日志；文件超过 6MB 时滚动为 .old.log(只保留一份旧文件)。
    private static final long JOURNAL_MAX = 6L * 1024L * 1024L; // 6MB per file
    private static final SimpleDateFormat JOURNAL_FMT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    private static FileOutputStream sJournal = null;

    /**
     * synchronized keeps sJournal and the non-thread-safe SimpleDateFormat consistent. The size is
     * checked on every write: past 6 MB, the stream is closed, any previous .old.log is deleted,
     * the current file is renamed to it and a new file is opened in append mode. Mode 0644 lets
     * other users read the file. Any failure closes the stream and drops this message, and the
     * next call reopens it.
     */
    private static synchronized void journal(String msg) {
        if (msg == null || !msg.contains("自由小窗OS")) return;
        try {
            File f = new File("/data/system/floatdeco_journal.log");
            if (sJournal == null || f.length() > JOURNAL_MAX) {
                if (sJournal != null) {
                    try { sJournal.close(); } catch (Throwable ignored) { }
                    sJournal = null;
                }
                if (f.length() > JOURNAL_MAX) {
                    File old = new File("/data/system/floatdeco_journal.old.log");
                    if (old.exists()) old.delete();
                    f.renameTo(old);
                }
                sJournal = new FileOutputStream(f, true);
                try {
                    Os.chmod(f.getAbsolutePath(), 0644); // 日志文件设为 0644
                } catch (Throwable ignored) { }
            }
            sJournal.write((JOURNAL_FMT.format(new Date()) + " " + msg + "\n").getBytes());
            sJournal.flush();
        } catch (Throwable ignored) {
            try { if (sJournal != null) sJournal.close(); } catch (Throwable ignored2) { }
            sJournal = null;
        }
    }

    /** 模块日志：先按需落盘，再写入 Xposed 框架日志；框架不可用时写 logcat。 */
    public static void log(String msg) {
        journal(msg);
        XposedInterface api = sApi;
        if (api != null) {
            try {
                api.log(Log.INFO, "[floatdeco-hook]", msg);
                return;
            } catch (Throwable ignored) {
            }
        }
        // Reached when no handle is attached or the framework log call throws; the journal write
        // above happens in either case.
        Log.i("freewindow-hook", msg);
    }

    public static void log(Throwable t) {
        log(Log.getStackTraceString(t));
    }

    public static void log(String msg, Throwable t) {
        log(msg + "\n" + Log.getStackTraceString(t));
    }

    /**
     * 按方法名批量 hook：遍历 clazz 及其父类上该名的所有声明方法(含重载)，逐个 hookMethod()。
     * 返回成功 hook 的方法集合。
     */
    public static Set<Method> hookAllMethods(Class<?> clazz, String methodName, XC_MethodHook callback) {
        // The walk also reaches Object and includes private and static methods, so an overriding
        // method and the one it overrides are both hooked. A class whose methods cannot be listed
        // is skipped.
        Set<Method> hooked = new HashSet<>();
        if (clazz == null || methodName == null || callback == null) return hooked;
        // 沿 superclass 链向上查找同名方法
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            Method[] methods;
            try {
                methods = c.getDeclaredMethods();
            } catch (Throwable t) {
                continue;
            }
            for (Method m : methods) {
                if (!m.getName().equals(methodName)) continue;
                if (hookMethod(m, callback)) hooked.add(m);
            }
        }
        return hooked;
    }

    /**
     * Returns false, after logging, when attach() has not run or the framework rejects the hook.
     */
    public static boolean hookMethod(Method method, XC_MethodHook callback) {
        XposedInterface api = sApi;
        if (api == null) {
            log("hook skipped (api not attached): " + method);
            return false;
        }
        try {
            api.hook(method)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(callback::dispatch);
            return true;
        } catch (Throwable t) {
            log("hook failed: " + method + " -> " + t);
            return false;
        }
    }

    /**
     * Covers only clazz's own declared constructors, not those of superclasses. A failure on one
     * constructor is logged and the rest are still hooked, and a null clazz or callback returns
     * silently.
     */
    public static void hookAllConstructors(Class<?> clazz, XC_MethodHook callback) {
        XposedInterface api = sApi;
        if (api == null || clazz == null || callback == null) {
            if (api == null) log("hookAllConstructors skipped (api not attached): " + clazz);
            return;
        }
        for (Constructor<?> ctor : clazz.getDeclaredConstructors()) {
            try {
                api.hook(ctor)
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(callback::dispatch);
            } catch (Throwable t) {
                log("hook ctor failed: " + ctor + " -> " + t);
            }
        }
    }
}
