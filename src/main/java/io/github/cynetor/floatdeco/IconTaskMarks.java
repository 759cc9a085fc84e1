/*
 * Records one task as an icon-page task, stamped with the current time, and answers whether a task
 * is still marked within a 30-minute window. mark writes "taskId,timestamp" into a single system
 * property and also merges the task into a file of taskId=timestamp lines, dropping entries past
 * the window. activeTaskId, hasActiveMark, describe and isMarked read only the property, never the
 * file. Property access goes through SystemProperties methods resolved once by reflection.
 * isMarked additionally caches the parsed property for 400 ms.
 */
package io.github.cynetor.floatdeco;

import java.io.File;
import java.lang.reflect.Method;

/**
 * 标记某个 Task 为图标页任务。
 *
 * <p>双重存储：{@code sys.floatdeco.icon_task}（跨进程快路径）+ {@code /data/system/floatdeco_icon_tasks.txt}
 * （taskId=时间戳 列表，写入时清除超过 TTL 的条目）。</p>
 */
final class IconTaskMarks {

    private static final String TAG = "[图标页]";
    private static final String FILE = "/data/system/floatdeco_icon_tasks.txt";
    /** 跨进程信号：单值 key，覆盖写，值为 "taskId,时间戳"。 */
    private static final String PROP = "sys.floatdeco.icon_task";
    /** 信号 TTL：超过此时间视为过期。 */
    private static final long TTL_MS = 30L * 60 * 1000;

    private IconTaskMarks() {}

    /** 标记 [taskId] 为图标页任务（持久化）。 */
    static void mark(int taskId) {
        // Negative ids are ignored, which keeps -1 free to mean no mark in activeTaskId.
        if (taskId < 0) return;
        long now = System.currentTimeMillis();
        // For example, task 42 marked at time 1000 writes "42,1000", overwriting any earlier mark.
        String v = taskId + "," + now;
        // 1) 单值 sys prop（快路径，跨进程同步）；写完后回读确认，看是否可用
        boolean propOk;
        try {
            setProp(PROP, v);
            // setProp swallows its own errors, so comparing the read-back value is the only check
            // that the write took effect.
            propOk = v.equals(getProp(PROP));
        } catch (Throwable t) {
            propOk = false;
            XposedBridge.log(TAG + " setProp failed: " + t);
        }
        // 2) 文件记录：合并已有条目，去掉过期的后整体重写
        try {
            File f = new File(FILE);
            java.util.Map<Integer, Long> m = readAll(f);
            // The current task gets now before the sweep, so it always survives it. An existing
            // entry for the same id just gets the new time.
            m.put(taskId, now);
            for (java.util.Iterator<java.util.Map.Entry<Integer, Long>> it = m.entrySet().iterator(); it.hasNext(); ) {
                // With now = 2,000,000, an entry stamped 100,000 is 1,900,000 ms old, which
                // exceeds 1,800,000, so it is removed.
                if (now - it.next().getValue() > TTL_MS) it.remove();
            }
            StringBuilder sb = new StringBuilder();
            for (java.util.Map.Entry<Integer, Long> e : m.entrySet()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
            // false opens in overwrite mode, so the file holds exactly the merged and swept map.
            java.io.FileWriter w = new java.io.FileWriter(f, false);
            try { w.write(sb.toString()); } finally { w.close(); }
            // Makes the file readable by all users, not only the owner.
            f.setReadable(true, false);
        } catch (Throwable t) {
            XposedBridge.log(TAG + " mark file failed: " + t);
        }
        XposedBridge.log(TAG + " mark taskId=" + taskId
                + " propOk=" + propOk + " readback=" + getProp(PROP));
    }

    static boolean hasActiveMark() { return activeTaskId() >= 0; }

    /** 当前已标记的 taskId（在 TTL 内）；无则 -1。 */
    static int activeTaskId() {
        try {
            String v = getProp(PROP);
            if (v == null || v.isEmpty()) return -1;
            int comma = v.indexOf(',');
            // comma <= 0 rejects a value with no comma or an empty id. Unparsable numbers land in
            // the catch and also return -1.
            if (comma <= 0) return -1;
            int taskId = Integer.parseInt(v.substring(0, comma).trim());
            long ts = Long.parseLong(v.substring(comma + 1).trim());
            // An age exactly equal to TTL_MS still counts as active.
            return (System.currentTimeMillis() - ts) <= TTL_MS ? taskId : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    /** 诊断：返回当前属性值 + 解析结果。 */
    static String describe() {
        String v = getProp(PROP);
        return "prop=" + (v == null ? "null" : v) + " active=" + activeTaskId();
    }

    /** 属性读取缓存：400ms 内复用上次解析结果。 */
    private static volatile long sPropAt;
    /**
     * sPropAt starts at 0, so the first isMarked call always reads the property.
     */
    private static volatile int sPropTaskId = -1;
    private static volatile long sPropTs;

    /** 检查 [taskId] 是否为属性中记录且未过期的标记。*/
    static synchronized boolean isMarked(int taskId) {
        if (taskId < 0) return false;
        long now = System.currentTimeMillis();
        // Within 400 ms of the last read the cached pair is reused. Otherwise it is reset to -1/0
        // before parsing, so a missing or malformed property matches no task.
        if (now - sPropAt > 400) {
            sPropAt = now;
            sPropTaskId = -1;
            sPropTs = 0;
            try {
                String v = getProp(PROP);
                if (v != null && !v.isEmpty()) {
                    int comma = v.indexOf(',');
                    if (comma > 0) {
                        sPropTaskId = Integer.parseInt(v.substring(0, comma).trim());
                        sPropTs = Long.parseLong(v.substring(comma + 1).trim());
                    }
                }
            } catch (Throwable ignore) {}
        }
        // The age is computed from the current time even on a cache hit, so a cached mark can
        // still expire.
        return sPropTaskId == taskId && (now - sPropTs) <= TTL_MS;
    }

    // ─── sys.props 读写：通过反射 SystemProperties.set/get，缓存 Method ───
    private static void setProp(String key, String value) {
        try {
            Method m = systemPropertiesSet();
            if (m != null) m.invoke(null, key, value);
        } catch (Throwable ignore) {}
    }
    private static String getProp(String key) {
        try {
            Method g = systemPropertiesGet();
            if (g == null) return null;
            Object v = g.invoke(null, key);
            return v instanceof String ? (String) v : null;
        } catch (Throwable t) { return null; }
    }

    private static Method sSetMethod, sGetMethod;
    /**
     * Set after the first attempt whether or not lookup succeeded. Later calls do not retry:
     * setProp then does nothing and getProp returns null.
     */
    private static boolean sMethodsResolved;
    private static synchronized Method systemPropertiesSet() {
        if (!sMethodsResolved) resolveSystemProperties();
        return sSetMethod;
    }
    private static synchronized Method systemPropertiesGet() {
        if (!sMethodsResolved) resolveSystemProperties();
        return sGetMethod;
    }
    private static void resolveSystemProperties() {
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            sSetMethod = sp.getMethod("set", String.class, String.class);
            sGetMethod = sp.getMethod("get", String.class);
        } catch (Throwable ignore) {}
        sMethodsResolved = true;
    }

    /**
     * Malformed lines are skipped one by one. A read error returns whatever was parsed before it,
     * and a repeated taskId keeps the last line's time.
     */
    private static java.util.Map<Integer, Long> readAll(File f) {
        java.util.Map<Integer, Long> out = new java.util.LinkedHashMap<Integer, Long>();
        if (f == null || !f.exists()) return out;
        java.io.BufferedReader r = null;
        try {
            r = new java.io.BufferedReader(new java.io.FileReader(f));
            String line;
            while ((line = r.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq <= 0) continue;
                try {
                    int taskId = Integer.parseInt(line.substring(0, eq).trim());
                    long ts = Long.parseLong(line.substring(eq + 1).trim());
                    out.put(taskId, ts);
                } catch (Throwable ignore) {}
            }
        } catch (Throwable ignore) {
        } finally {
            if (r != null) try { r.close(); } catch (Throwable ignore) {}
        }
        return out;
    }
}
