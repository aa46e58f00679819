package it.app3.android.libs.store;

public interface IStore {

	/**
	 * Selects where an item lives. Implementations may map several types to the same storage.
	 */
	public enum StoreType {
		/**
		 * Save in persistent mode (internal)
		 */
		Persistent,

		/**
		 * Save in persistent mode (External storage where available)
		 */
		PersistentExternal,

		/**
		 * Save in cache mode
		 */
		Cache
	}

	// Methods to store/restore objects
	public abstract Object loadObject(String key, StoreType type);

	/**
	 * Storing under an existing key replaces the previous value.
	 */
	public abstract void storeObject(String key, Object object, StoreType type);

	public abstract void removeObject(String key, StoreType type);

	// Methods to store/restore local files
	public abstract String getFilePath(String key, StoreType type);

	public abstract byte[] loadFile(String key, StoreType type);

	public abstract void storeFile(String key, byte[] data, StoreType type);

	public abstract void removeFile(String key, StoreType type);

	/**
	 * Appending to a missing key creates it with just the given data.
	 */
	public abstract void appendToFile(String key, byte[] data, StoreType type);

	// Methods to remove all items from the store
	public abstract void removeAll(StoreType type);
}
