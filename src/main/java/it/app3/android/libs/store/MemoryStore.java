/*
 * An IStore that keeps everything in memory, in four HashMaps: one for objects and one for file
 * bytes under each of the persistent and cache modes. Each public method first resolves the map
 * for the given StoreType. When no map matches, it does nothing or returns null. Nothing is
 * written to disk, so all entries live only as long as this instance.
 */
package it.app3.android.libs.store;

import java.util.HashMap;
import java.util.Map;

public class MemoryStore implements IStore {

	private final Map<String, Object> objectMapPersistent = new HashMap<String, Object>();
	private final Map<String, Object> objectMapCache = new HashMap<String, Object>();
	private final Map<String, byte[]> fileMapPersistent = new HashMap<String, byte[]>();
	private final Map<String, byte[]> fileMapCache = new HashMap<String, byte[]>();

	public Object loadObject(String key, StoreType type) {
		Map<String, Object> map = this.getObjectMapFromType(type);
		return (map != null && map.containsKey(key)) ? map.get(key) : null;
	}

	public void storeObject(String key, Object object, StoreType type) {
		Map<String, Object> map = this.getObjectMapFromType(type);
		if (map != null)
			map.put(key, object);
	}

	public void removeObject(String key, StoreType type) {
		Map<String, Object> map = this.getObjectMapFromType(type);
		if (map != null)
			map.remove(key);
	}

	/**
	 * Objects have no external map: PersistentExternal reaches default and yields null, so object
	 * calls with that type are ignored and loads return null.
	 */
	private Map<String, Object> getObjectMapFromType(StoreType type) {
		Map<String, Object> map = null;

		// A null type throws NullPointerException when the switch reads the enum.
		switch (type) {
		case Persistent:
			map = this.objectMapPersistent;
			break;
		case Cache:
			map = this.objectMapCache;
			break;
		default:
			break;
		}

		return map;
	}

	@Override
	public String getFilePath(String key, StoreType type) {
		// meaningless for this class
		return null;
	}

	@Override
	public byte[] loadFile(String key, StoreType type) {
		Map<String, byte[]> map = this.getFileMapFromType(type);
		return (map != null && map.containsKey(key)) ? map.get(key) : null;
	}

	@Override
	public void storeFile(String key, byte[] data, StoreType type) {
		Map<String, byte[]> map = this.getFileMapFromType(type);
		if (map != null)
			map.put(key, data);
	}

	@Override
	public void removeFile(String key, StoreType type) {
		Map<String, byte[]> map = this.getFileMapFromType(type);
		if (map != null)
			map.remove(key);
	}

	/**
	 * Unlike objects, files stored as PersistentExternal go into the persistent map, so one key
	 * under Persistent and under PersistentExternal is the same entry.
	 */
	private Map<String, byte[]> getFileMapFromType(StoreType type) {
		Map<String, byte[]> map = null;

		switch (type) {
		case Persistent:
		case PersistentExternal:
			map = this.fileMapPersistent;
			break;
		case Cache:
			map = this.fileMapCache;
			break;
		default:
			break;
		}

		return map;
	}

	@Override
	public void appendToFile(String key, byte[] data, StoreType type) {
		// Builds a new array rather than growing the old one. For example, 3 stored bytes plus 2
		// appended give 5 bytes, with the new bytes at offsets 3 and 4. With no stored file, data
		// is stored as is; a null data throws only when a file already exists.
		byte[] currentFile = this.loadFile(key, type);
		if (currentFile != null) {
			byte[] newFile = new byte[currentFile.length + data.length];
			System.arraycopy(currentFile, 0, newFile, 0, currentFile.length);
			System.arraycopy(data, 0, newFile, currentFile.length, data.length);
			this.storeFile(key, newFile, type);
		} else
			this.storeFile(key, data, type);
	}

	@Override
	public void removeAll(StoreType type) {
		// Clears only the maps for this type. PersistentExternal empties the shared persistent
		// file map but leaves persistent objects untouched, because it has no object map.
		Map<String, byte[]> map = getFileMapFromType(type);
		if (map != null)
			map.clear();
		Map<String, Object> objectMap = getObjectMapFromType(type);
		if (objectMap != null)
			objectMap.clear();
	}
}
