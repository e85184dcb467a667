/*
 * Handles the app's data files in a "PelveLixSchedule" folder under external app-specific storage.
 * It supplies default names and paths, normalizes paths to .json, lists, renames and deletes files
 * by bare name, and reads and writes whole files as UTF-8. Backups dump preferences as JSON text.
 * restoreInitialState wipes alarms, files, preferences and widget state, then recreates the
 * default settings file.
 */
package com.pelvelix.schedule;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

final class ConfigStore {
    static final String DEFAULT_SETTINGS_NAME = "默认设置.json";

    private ConfigStore() {}

    static File defaultDir(Context c) {
        // With no external files directory, a null parent makes this a relative path; the path is
        // returned whether or not mkdirs succeeds.
        File dir = new File(c.getExternalFilesDir(null), "PelveLixSchedule");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    static String defaultConfigName() {
        return "我的排班设置.json";
    }

    static String defaultBackupName() {
        String stamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US).format(new java.util.Date());
        return "叮当排班备份_" + stamp + ".json";
    }

    static String defaultConfigPath(Context c) {
        return new File(defaultDir(c), defaultConfigName()).getAbsolutePath();
    }

    static String defaultSettingsPath(Context c) {
        return new File(defaultDir(c), DEFAULT_SETTINGS_NAME).getAbsolutePath();
    }

    static boolean ensureDefaultSettings(Context c) {
        File settings = new File(defaultSettingsPath(c));
        // An existing file is left as is and preferences are untouched; otherwise the cycle flag
        // is switched off, defaults are written, and the write result is returned.
        if (settings.exists()) return true;
        Prefs.put(c, "cycle.enabled", "false");
        return write(settings.getAbsolutePath(), ScheduleConfig.defaults().toJson().toString());
    }

    static int clearDataFiles(Context c) {
        File[] files = defaultDir(c).listFiles();
        if (files == null) return 0;
        int deleted = 0;
        for (File file : files) {
            // Counts top-level entries only; a folder counts once, and only if all its contents
            // could be removed first.
            if (deleteRecursive(file)) deleted++;
        }
        return deleted;
    }

    static int restoreInitialState(Context c) {
        // Alarms are cancelled before preferences are cleared, because the custom alarm ids needed
        // to find them live in preferences.
        AlarmScheduler.cancelAll(c);
        int deleted = clearDataFiles(c);
        Prefs.sp(c).edit().clear().apply();
        // Written after the clear so the cycle flag reads false, not absent; ensureDefaultSettings
        // then recreates the settings file that clearDataFiles deleted.
        Prefs.put(c, "cycle.enabled", "false");
        WidgetPrefs.reset(c);
        ScheduleWidgetProvider.refresh(c);
        ensureDefaultSettings(c);
        return deleted;
    }

    private static boolean deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                // Children go first because File.delete fails on a non-empty folder; their results
                // are ignored, so the return reflects only this entry.
                for (File child : children) deleteRecursive(child);
            }
        }
        return file.delete();
    }

    static String defaultBackupPath(Context c) {
        return new File(defaultDir(c), defaultBackupName()).getAbsolutePath();
    }

    /** 纯文件名会拼到目录下；路径里已经有分隔符就当作完整路径用。 */
    static String combine(String dir, String input) {
        String value = input == null ? "" : input.trim();
        if (value.contains("/") || value.contains("\\")) return normalize(value);
        String base = dir == null ? "" : dir.trim();
        // A bare name joins the directory and gains .json, e.g. dir "/data" and "plan" give
        // "/data/plan.json".
        return normalize(new File(base, value).getAbsolutePath());
    }

    static String nameOf(String path) {
        return path == null ? "" : new File(path).getName();
    }

    static String dirOf(String path) {
        if (path == null) return "";
        File parent = new File(path).getParentFile();
        return parent == null ? "" : parent.getAbsolutePath();
    }

    static String normalize(String path) {
        String value = path == null ? "" : path.trim();
        if (value.isEmpty()) return "";
        // The suffix check ignores case: "a.JSON" stays, while "a.txt" becomes "a.txt.json".
        return value.toLowerCase(java.util.Locale.US).endsWith(".json") ? value : value + ".json";
    }

    static String[] listJsonFiles(String dirPath) {
        File dir = dirPath == null || dirPath.trim().isEmpty() ? null : new File(dirPath.trim());
        if (dir == null || !dir.isDirectory()) return new String[0];
        // Returns bare names sorted case-insensitively; a missing or blank directory gives an
        // empty array.
        String[] names = dir.list((d, n) -> n.toLowerCase(java.util.Locale.US).endsWith(".json"));
        if (names == null) return new String[0];
        java.util.Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * Same as listJsonFiles but also accepts .txt and .png files.
     */
    static String[] listDataFiles(String dirPath) {
        File dir = dirPath == null || dirPath.trim().isEmpty() ? null : new File(dirPath.trim());
        if (dir == null || !dir.isDirectory()) return new String[0];
        String[] names = dir.list((d, n) -> {
            String lower = n.toLowerCase(java.util.Locale.US);
            return lower.endsWith(".json") || lower.endsWith(".txt") || lower.endsWith(".png");
        });
        if (names == null) return new String[0];
        java.util.Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    static boolean rename(String dirPath, String oldName, String newName) {
        String dirValue = dirPath == null ? "" : dirPath.trim();
        String oldValue = oldName == null ? "" : oldName.trim();
        String newValue = newName == null ? "" : newName.trim();
        if (dirValue.isEmpty() || oldValue.isEmpty() || newValue.isEmpty()) return false;
        // A name with a separator in either position is refused, an existing target is never
        // overwritten, and only regular files are renamed.
        if (newValue.contains("/") || newValue.contains("\\")) return false;
        if (oldValue.contains("/") || oldValue.contains("\\")) return false;
        File oldFile = new File(dirValue, oldValue);
        File newFile = new File(dirValue, newValue);
        return oldFile.isFile() && !newFile.exists() && oldFile.renameTo(newFile);
    }

    static boolean delete(String dirPath, String name) {
        String dirValue = dirPath == null ? "" : dirPath.trim();
        String nameValue = name == null ? "" : name.trim();
        if (dirValue.isEmpty() || nameValue.isEmpty()) return false;
        // Only a regular file directly named inside the folder is deleted; folders are never
        // removed.
        if (nameValue.contains("/") || nameValue.contains("\\")) return false;
        File file = new File(dirValue, nameValue);
        return file.isFile() && file.delete();
    }

    static String configText(Context c) {
        return ScheduleConfig.load(c).toJson().toString();
    }

    /** Dumps all preferences as strings, leaving out the auto-backup keys. */
    static String backupText(Context c) {
        org.json.JSONObject json = new org.json.JSONObject();
        for (java.util.Map.Entry<String, ?> entry : Prefs.all(c).entrySet()) {
            if (entry.getKey().startsWith("backup.auto")) continue;
            // Each value is stored as its String.valueOf text, so boolean true becomes "true"; a
            // key that cannot be added is skipped.
            try { json.put(entry.getKey(), String.valueOf(entry.getValue())); } catch (Exception ignored) {}
        }
        return json.toString();
    }

    static boolean write(String path, String text) {
        File file = new File(path);
        File parent = file.getParentFile();
        // Missing parent folders are created first; the file is truncated and overwritten, and any
        // failure returns false.
        if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file, false);
            os.write(text.getBytes("UTF-8"));
            os.flush();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (os != null) try { os.close(); } catch (Exception ignored) {}
        }
    }

    static boolean writeBytes(String path, byte[] bytes) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file, false);
            os.write(bytes);
            os.flush();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (os != null) try { os.close(); } catch (Exception ignored) {}
        }
    }

    static String read(String path) {
        File file = new File(path);
        // Returns null for a missing path, a folder, or any read failure.
        if (!file.exists() || !file.isFile()) return null;
        FileInputStream is = null;
        try {
            // The buffer is sized to the file length and filled in a loop, since one read may
            // return fewer bytes; if the stream ends early, only the bytes read are decoded.
            byte[] buffer = new byte[(int) file.length()];
            is = new FileInputStream(file);
            int offset = 0;
            while (offset < buffer.length) {
                int read = is.read(buffer, offset, buffer.length - offset);
                if (read <= 0) break;
                offset += read;
            }
            return new String(buffer, 0, offset, "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (is != null) try { is.close(); } catch (Exception ignored) {}
        }
    }
}
