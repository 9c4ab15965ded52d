/*
 * Holds process-wide SDK state in one enum instance: the Android context, the discoverer and the
 * hardware and driver modules registered by id, and the objects and units created on demand.
 * Object and unit lookups are synchronized on the instance, so concurrent callers share one
 * DQObject per id and one DQUnit per serial. setContext must run before getContext, which throws
 * otherwise. The file helpers read, write and clear cache files under given folders, logging
 * failures and returning null or false instead of throwing.
 */
package com.dralelix.sdk.core;

import android.content.Context;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's shared state: the application context, the discoverers and modules it works with,
 * the known objects and units, and the file cache.
 */
enum AppContext {

    MAIN_INSTANCE;

    private Context context;

    final List<Discoverer> discoverers = new ArrayList<>();
    final Map<Integer, HardwareModule> hardwareModules = new HashMap<>();
    /**
     * Driver modules are keyed by the id each module reports, while the Bluetooth LE module's key
     * 1 is fixed in the constructor.
     */
    final Map<Integer, UnitTransport> driverModules = new HashMap<>();

    private final Map<String, DQObject> objects = new HashMap<>();
    private final Map<String, DQUnit> units = new HashMap<>();

    AppContext() {
        // The discoverer is given CoreLogic's single instance.
        discoverers.add(new BleDiscoverer(CoreLogic.MAIN_INSTANCE));
        hardwareModules.put(1, new BluetoothLEHardwareModule());
        IODriverModule ioDriverModule = new IODriverModule();
        driverModules.put(ioDriverModule.getModuleId(), ioDriverModule);
    }

    void setContext(Context context) throws DQNullContextException {
        if (context == null)
            throw new DQNullContextException();
        this.context = context;
    }

    /**
     * Throws until setContext has received a non-null context.
     */
    Context getContext() throws DQNullContextException {
        if (context == null)
            throw new DQNullContextException();
        return context;
    }

    synchronized Collection<DQObject> getKnownObjects() {
        // Returns a copy, so callers can iterate while other threads add or remove objects.
        return new ArrayList<>(objects.values());
    }

    synchronized DQObject findObject(String objectId) {
        return objects.get(objectId);
    }

    /**
     * Lookup and insert run under one lock, so two callers with the same id get the same DQObject.
     */
    synchronized DQObject getOrCreateObject(String objectId) {
        DQObject object = objects.get(objectId);
        if (object == null) {
            object = new DQObject(objectId);
            objects.put(objectId, object);
        }
        return object;
    }

    /**
     * Forgets the object, so that the next discovery of one of its units asks for its info again.
     */
    synchronized void resetObject(String objectId) {
        objects.remove(objectId);
    }

    synchronized DQUnit findUnit(String serial) {
        return units.get(serial);
    }

    synchronized DQUnit getOrCreateUnit(String serial) {
        DQUnit unit = units.get(serial);
        if (unit == null) {
            unit = new DQUnit(serial);
            units.put(serial, unit);
        }
        return unit;
    }

    /**
     * @return the file's content, or null when it is absent or unreadable
     */
    String readFile(String dir, String name) {
        File file = new File(dir, name);
        // Returns null both for a missing path and for a directory.
        if (!file.isFile())
            return null;
        try (FileInputStream in = new FileInputStream(file)) {
            return new String(ByteUtils.readAll(in), "UTF8");
        } catch (IOException e) {
            DQLog.e("AppContext", "Cannot read " + file + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes content to dir/name, creating dir when needed; overwrite false appends to an existing file.
     */
    boolean writeFile(String dir, String name, String content, boolean overwrite) {
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            DQLog.e("AppContext", "Cannot create " + folder);
            return false;
        }
        // The append flag is the inverse of overwrite: true truncates the file, false adds to its
        // end.
        try (FileOutputStream out = new FileOutputStream(new File(folder, name), !overwrite)) {
            out.write(content.getBytes("UTF8"));
            return true;
        } catch (IOException e) {
            DQLog.e("AppContext", "Cannot write " + dir + name + ": " + e.getMessage());
            return false;
        }
    }

    boolean deleteFile(String dir, String name) {
        return new File(dir, name).delete();
    }

    /**
     * Deletes everything under dir/subPath, keeping that folder itself.
     */
    void clearCache(String dir, String subPath) {
        // listFiles gives null when the path is not a directory or cannot be listed; there is then
        // nothing to clear.
        File[] children = new File(dir, subPath).listFiles();
        if (children == null)
            return;
        for (File child : children) {
            if (child.isDirectory())
                clearCache(child.getPath(), "");
            if (!child.delete())
                DQLog.w("AppContext", "Cannot delete " + child);
        }
    }
}
