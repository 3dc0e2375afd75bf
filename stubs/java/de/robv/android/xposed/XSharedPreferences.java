// Stand-in for the Xposed framework API (no registry here serves it): reads another package's
// named preferences file from its data folder, as the framework lets hooked apps do.
package de.robv.android.xposed;

import android.app.ActivityThread;
import android.os.Environment;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class XSharedPreferences {
    private final File file;

    public XSharedPreferences(String packageName, String prefFileName) {
        file = new File(dataDir(packageName), "shared_prefs/" + prefFileName + ".xml");
    }

    /** The package's data folder, where the platform keeps it. */
    private static File dataDir(String packageName) {
        try {
            return new File(ActivityThread.currentApplication().getPackageManager().getApplicationInfo(packageName, 0).dataDir);
        } catch (Exception e) {
            return new File(Environment.getDataDirectory(), "data/" + packageName);
        }
    }

    public File getFile() {
        return file;
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = read("boolean", key);
        return value != null ? Boolean.parseBoolean(value) : defValue;
    }

    public int getInt(String key, int defValue) {
        String value = read("int", key);
        return value != null ? Integer.parseInt(value) : defValue;
    }

    public long getLong(String key, long defValue) {
        String value = read("long", key);
        return value != null ? Long.parseLong(value) : defValue;
    }

    /** The value of the entry with that type and name, or null where the file or entry is missing. */
    private String read(String type, String key) {
        if (!file.canRead()) {
            return null;
        }
        try {
            NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName(type);
            for (int i = 0; i < entries.getLength(); i++) {
                Element entry = (Element) entries.item(i);
                if (key.equals(entry.getAttribute("name"))) {
                    return entry.getAttribute("value");
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
