/*
 * Reads a target package's shared-preferences XML straight from disk, without writing. The
 * constructor and reload() pick the most recently modified readable file among three per-package
 * paths for user 0. parse() fills a map with typed values, and the getters convert those values on
 * demand, falling back to defaults. The map changes only when reload() runs.
 */
package io.github.cynetor.floatdeco;

import android.os.SystemClock;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * 兼容 Xposed XSharedPreferences 的只读实现：直接读取目标包 shared_prefs 下的 XML。
 */
public final class XSharedPreferences {
    private final String packageName;
    private final String prefFileName;
    private final Map<String, Object> values = new HashMap<String, Object>();

    public XSharedPreferences(String packageName, String prefFileName) {
        this.packageName = packageName;
        this.prefFileName = prefFileName;
        reload();
    }

    public void makeWorldReadable() {
    }

    /**
     * Ties on lastModified go to the later candidate, so user_de wins over the others. If no file
     * is readable, the map stays empty and hasData() returns false.
     */
    public void reload() {
        values.clear();
        File newest = null;
        for (File file : candidateFiles()) {
            if (!file.exists() || !file.canRead()) continue;
            if (newest == null || file.lastModified() >= newest.lastModified()) {
                newest = file;
            }
        }
        if (newest != null) parse(newest);
    }

    public boolean hasData() {
        return !values.isEmpty();
    }

    /**
     * Unlike reload(), this ignores readability, and when no candidate exists it returns the
     * device-protected path even though that file is absent.
     */
    public File getFile() {
        File newest = null;
        for (File file : candidateFiles()) {
            if (!file.exists()) continue;
            if (newest == null || file.lastModified() >= newest.lastModified()) {
                newest = file;
            }
        }
        if (newest != null) return newest;
        return new File("/data/user_de/0/" + packageName + "/shared_prefs/" + prefFileName + ".xml");
    }

    /**
     * Only Boolean or String values count: "true" in any letter case gives true and other strings
     * give false, while a number such as Integer 1 gives defValue.
     */
    public boolean getBoolean(String key, boolean defValue) {
        Object value = values.get(key);
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof String) return Boolean.parseBoolean((String) value);
        return defValue;
    }

    /**
     * Non-string values are rendered with String.valueOf, so Integer 5 becomes "5"; only an absent
     * key gives defValue.
     */
    public String getString(String key, String defValue) {
        Object value = values.get(key);
        if (value instanceof String) return (String) value;
        return value != null ? String.valueOf(value) : defValue;
    }

    /**
     * Any Number is narrowed with intValue(), so Float 2.7 gives 2 and a Long above the int range
     * wraps; a string such as "abc" gives defValue.
     */
    public int getInt(String key, int defValue) {
        Object value = values.get(key);
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (Throwable ignored) {
                return defValue;
            }
        }
        return defValue;
    }

    private File[] candidateFiles() {
        String[] roots = new String[]{
            "/data/data/" + packageName + "/shared_prefs/",
            "/data/user/0/" + packageName + "/shared_prefs/",
            "/data/user_de/0/" + packageName + "/shared_prefs/"
        };
        File[] files = new File[roots.length];
        for (int i = 0; i < roots.length; i++) {
            files[i] = new File(roots[i] + prefFileName + ".xml");
        }
        return files;
    }

    /**
     * This field is shared by all instances, so the 30-second log throttle applies across the
     * whole process.
     */
    private static long sLastFailLogAt = 0L;

    /**
     * 直读配置 XML，解析入 map。返回是否解析到了数据(键值对数>0)：
     *   成功→true；文件不可读/解析抛错→false。
     * 解析异常不抛出，失败日志最多每 30 秒记一条。
     */
    private boolean parse(File file) {
        FileInputStream in = null;
        try {
            if (!file.canRead()) return false;
            in = new FileInputStream(file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "utf-8");
            String currentName = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    String name = parser.getAttributeValue(null, "name");
                    String value = parser.getAttributeValue(null, "value");
                    // Elements carrying both name and value attributes, such as int or boolean
                    // entries, are stored at once with their tag's type.
                    if (name != null && value != null) {
                        values.put(name, typedValue(tag, value));
                        currentName = null;
                    } else {
                        // A named element without a value attribute, such as a string entry, keeps
                        // its name so that the next text node becomes its value.
                        currentName = name;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if (currentName != null) {
                        String text = parser.getText();
                        if (text != null) values.put(currentName, text.trim());
                        currentName = null;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    // An element that ends with no text, such as an empty string entry, is
                    // therefore not stored; an unnamed element, such as an item inside a set, also
                    // clears the pending name.
                    currentName = null;
                }
            }
            return !values.isEmpty();
        } catch (Throwable t) {
            // 节流：30 秒内只记一条失败日志。
            long now = SystemClock.uptimeMillis();
            if (now - sLastFailLogAt > 30000L) {
                sLastFailLogAt = now;
                XposedBridge.log("XSharedPreferences read fail: " + file + " -> " + t);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Converts by tag name. Unknown tags and numbers that fail to parse stay as the raw string, so
     * int "x" is kept as "x" and getInt later returns its default.
     */
    private static Object typedValue(String tag, String raw) {
        try {
            if ("boolean".equals(tag)) return Boolean.parseBoolean(raw);
            if ("int".equals(tag)) return Integer.parseInt(raw);
            if ("long".equals(tag)) return Long.parseLong(raw);
            if ("float".equals(tag)) return Float.parseFloat(raw);
        } catch (Throwable ignored) {
        }
        return raw;
    }
}
