/*
 * Stores a shopping list, a favorites list and a purchase history in one SQLite database, each as
 * a table of description, scancode and amount. Read methods go through views rather than tables:
 * the views add a favorite flag by joining on favorites with matching description and scancode,
 * and they split favorites and history into rows that are or are not on the shopping list. Every
 * query and write uses the db field, which only open() assigns, so open() has to run before any
 * other method. Save methods first resolve a row id and then update that row or insert a new one.
 * Shopped items either add to history amounts or mark the matching list row as in the basket.
 */
package it.app3.android.apps.mss.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import it.app3.android.apps.mss.models.ShoplistItem;
import it.app3.android.apps.mss.models.ShoppedItem;

import java.util.ArrayList;
import java.util.List;

public class ShoplistDatabase {

	private static final String DATABASE_NAME = "shoplist.db";
	/**
	 * The helper compares this with the version stored in the database file, and a mismatch runs
	 * onUpgrade, which drops and recreates every table, so raising it discards all saved rows.
	 */
	private static final int DATABASE_VERSION = 14;
	private final Context context;
	/**
	 * Both stay null until open() runs; every query and write below dereferences db.
	 */
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	/**
	 * Define table and fields for Shoplist Items.
	 */
	public interface ShoplistItems {
		public static final String TABLE = "shoplist_items";
		/**
		 * Read methods for the shopping list query this view, not TABLE, because only the view has
		 * the computed favorite column.
		 */
		public static final String VIEW = "view_shoplist_items";
		/**
		 * BASKET is written from a Java boolean and read back by comparing it with 1, so a row
		 * counts as in the basket only when the column holds 1.
		 */
		public static final String CREATE = "CREATE TABLE " + TABLE + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ShoplistItemColumns.DESCRIPTION + " TEXT NOT NULL, "
				+ ShoplistItemColumns.SCANCODE + " TEXT NOT NULL, "
				+ ShoplistItemColumns.AMOUNT + " INTEGER, "
				+ ShoplistItemColumns.BASKET + " INTEGER, "
				+ ShoplistItemColumns.UPDATED + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";
		/**
		 * The LEFT JOIN keeps every list row: a row with a favorites entry of equal description
		 * and scancode gets favorite 1, and one with no such entry gets 0. For example, "milk"
		 * with scancode "A1" is 1 only if favorites also holds "milk" with "A1"; equal
		 * descriptions with different scancodes do not match.
		 */
		public static final String CREATE_VIEW = "CREATE VIEW " + VIEW
				+ " AS SELECT t." + BaseColumns._ID + ", t."
				+ ShoplistItemColumns.DESCRIPTION + ", t."
				+ ShoplistItemColumns.SCANCODE + ", t."
				+ ShoplistItemColumns.AMOUNT + ", t."
				+ ShoplistItemColumns.BASKET + ", (CASE WHEN f."
				+ BaseColumns._ID + " IS NULL THEN 0 ELSE 1 END) AS "
				+ ShoplistItemColumns.FAVORITE + " FROM " + TABLE
				+ " t LEFT JOIN " + FavoriteItems.TABLE + " f ON t."
				+ ShoplistItemColumns.DESCRIPTION + " = f."
				+ ShoplistItemColumns.DESCRIPTION + " AND t."
				+ ShoplistItemColumns.SCANCODE + " = f."
				+ ShoplistItemColumns.SCANCODE + " ORDER BY t."
				+ ShoplistItemColumns.DESCRIPTION;
	}

	/**
	 * Define table and fields for Favorite Items.
	 */
	public interface FavoriteItems {
		public static final String TABLE = "favorite_items";
		public static final String VIEW = "view_favorite_items";
		public static final String VIEW_INLIST = "view_inlist_favorite_items";
		public static final String VIEW_NOTINLIST = "view_notinlist_favorite_items";
		/**
		 * Unlike the shopping list table there is no BASKET column, which is why _createItem and
		 * _updateItem add BASKET only for the shopping list table.
		 */
		public static final String CREATE = "CREATE TABLE " + TABLE + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ShoplistItemColumns.DESCRIPTION + " TEXT NOT NULL, "
				+ ShoplistItemColumns.SCANCODE + " TEXT NOT NULL, "
				+ ShoplistItemColumns.AMOUNT + " INTEGER, "
				+ ShoplistItemColumns.UPDATED + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";
		/**
		 * Every row here is a favorite by definition, so the flag is the constant 1 and no join is
		 * needed.
		 */
		public static final String CREATE_VIEW = "CREATE VIEW " + VIEW
				+ " AS SELECT t." + BaseColumns._ID + ", t."
				+ ShoplistItemColumns.DESCRIPTION + ", t."
				+ ShoplistItemColumns.SCANCODE + ", t."
				+ ShoplistItemColumns.AMOUNT + ", 1 AS "
				+ ShoplistItemColumns.FAVORITE + " FROM " + TABLE
				+ " t ORDER BY t." + ShoplistItemColumns.DESCRIPTION;
		/**
		 * The LEFT JOIN followed by a non-null test on s._ID keeps only favorites that have a
		 * shopping list row with the same description and scancode.
		 */
		public static final String CREATE_VIEW_INLIST = "CREATE VIEW "
				+ VIEW_INLIST + " AS SELECT t." + BaseColumns._ID + ", t."
				+ ShoplistItemColumns.DESCRIPTION + ", t."
				+ ShoplistItemColumns.SCANCODE + ", t."
				+ ShoplistItemColumns.AMOUNT + ", 1 AS "
				+ ShoplistItemColumns.FAVORITE + " FROM " + TABLE
				+ " t LEFT JOIN " + ShoplistItems.TABLE + " s ON t."
				+ ShoplistItemColumns.DESCRIPTION + " = s."
				+ ShoplistItemColumns.DESCRIPTION + " AND t."
				+ ShoplistItemColumns.SCANCODE + " = s."
				+ ShoplistItemColumns.SCANCODE + " WHERE s." + BaseColumns._ID
				+ " IS NOT NULL ORDER BY t." + ShoplistItemColumns.DESCRIPTION;
		/**
		 * Same join as the in-list view, but the null test on s._ID keeps only favorites with no
		 * matching shopping list row.
		 */
		public static final String CREATE_VIEW_NOTINLIST = "CREATE VIEW "
				+ VIEW_NOTINLIST + " AS SELECT t." + BaseColumns._ID + ", t."
				+ ShoplistItemColumns.DESCRIPTION + ", t."
				+ ShoplistItemColumns.SCANCODE + ", t."
				+ ShoplistItemColumns.AMOUNT + ", 1 AS "
				+ ShoplistItemColumns.FAVORITE + " FROM " + TABLE
				+ " t LEFT JOIN " + ShoplistItems.TABLE + " s ON t."
				+ ShoplistItemColumns.DESCRIPTION + " = s."
				+ ShoplistItemColumns.DESCRIPTION + " AND t."
				+ ShoplistItemColumns.SCANCODE + " = s."
				+ ShoplistItemColumns.SCANCODE + " WHERE s." + BaseColumns._ID
				+ " IS NULL ORDER BY t." + ShoplistItemColumns.DESCRIPTION;
	}

	/**
	 * Define table and fields for Recently Shopped Items.
	 */
	public interface HistoryItems {
		public static final String TABLE = "history_items";
		public static final String VIEW = "view_history_items";
		public static final String VIEW_INLIST = "view_inlist_history_items";
		public static final String VIEW_NOTINLIST = "view_notinlist_history_items";
		public static final String CREATE = "CREATE TABLE " + TABLE + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ShoplistItemColumns.DESCRIPTION + " TEXT NOT NULL, "
				+ ShoplistItemColumns.SCANCODE + " TEXT NOT NULL, "
				+ ShoplistItemColumns.AMOUNT + " INTEGER, "
				+ ShoplistItemColumns.UPDATED + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP);";
		/**
		 * Computes the favorite flag the same way as the shopping list view, so history rows show
		 * whether they are also favorites.
		 */
		public static final String CREATE_VIEW = "CREATE VIEW " + VIEW
				+ " AS SELECT t." + BaseColumns._ID + ", t."
				+ ShoplistItemColumns.DESCRIPTION + ", t."
				+ ShoplistItemColumns.SCANCODE + ", t."
				+ ShoplistItemColumns.AMOUNT + ", (CASE WHEN f." + BaseColumns._ID
				+ " IS NULL THEN 0 ELSE 1 END) AS " + ShoplistItemColumns.FAVORITE
				+ " FROM " + TABLE + " t LEFT JOIN " + FavoriteItems.TABLE + " f ON t."
				+ ShoplistItemColumns.DESCRIPTION + " = f."
				+ ShoplistItemColumns.DESCRIPTION + " AND t."
				+ ShoplistItemColumns.SCANCODE + " = f."
				+ ShoplistItemColumns.SCANCODE + " ORDER BY t."
				+ ShoplistItemColumns.DESCRIPTION;
		/**
		 * Uses two joins with separate roles: s decides membership in the shopping list through
		 * the WHERE clause, while f only feeds the CASE that computes the favorite flag.
		 */
		public static final String CREATE_VIEW_INLIST = "CREATE VIEW "
				+ VIEW_INLIST + " AS SELECT t." + BaseColumns._ID + ", t."
				+ ShoplistItemColumns.DESCRIPTION + ", t."
				+ ShoplistItemColumns.SCANCODE + ", t."
				+ ShoplistItemColumns.AMOUNT + ", (CASE WHEN f." + BaseColumns._ID
				+ " IS NULL THEN 0 ELSE 1 END) AS " + ShoplistItemColumns.FAVORITE
				+ " FROM " + TABLE + " t LEFT JOIN " + ShoplistItems.TABLE + " s ON t."
				+ ShoplistItemColumns.DESCRIPTION + " = s."
				+ ShoplistItemColumns.DESCRIPTION + " AND t."
				+ ShoplistItemColumns.SCANCODE + " = s."
				+ ShoplistItemColumns.SCANCODE + " LEFT JOIN "
				+ FavoriteItems.TABLE + " f ON t."
				+ ShoplistItemColumns.DESCRIPTION + " = f."
				+ ShoplistItemColumns.DESCRIPTION + " AND t."
				+ ShoplistItemColumns.SCANCODE + " = f."
				+ ShoplistItemColumns.SCANCODE + " WHERE s." + BaseColumns._ID
				+ " IS NOT NULL ORDER BY t." + ShoplistItemColumns.DESCRIPTION;
		/**
		 * Mirrors the in-list history view, but keeps only history rows that have no shopping list
		 * row with the same description and scancode.
		 */
		public static final String CREATE_VIEW_NOTINLIST = "CREATE VIEW "
				+ VIEW_NOTINLIST + " AS SELECT t." + BaseColumns._ID + ", t."
				+ ShoplistItemColumns.DESCRIPTION + ", t."
				+ ShoplistItemColumns.SCANCODE + ", t."
				+ ShoplistItemColumns.AMOUNT + ", (CASE WHEN f." + BaseColumns._ID
				+ " IS NULL THEN 0 ELSE 1 END) AS " + ShoplistItemColumns.FAVORITE
				+ " FROM " + TABLE + " t LEFT JOIN " + ShoplistItems.TABLE + " s ON t."
				+ ShoplistItemColumns.DESCRIPTION + " = s."
				+ ShoplistItemColumns.DESCRIPTION + " AND t."
				+ ShoplistItemColumns.SCANCODE + " = s."
				+ ShoplistItemColumns.SCANCODE + " LEFT JOIN "
				+ FavoriteItems.TABLE + " f ON t."
				+ ShoplistItemColumns.DESCRIPTION + " = f."
				+ ShoplistItemColumns.DESCRIPTION + " AND t."
				+ ShoplistItemColumns.SCANCODE + " = f."
				+ ShoplistItemColumns.SCANCODE + " WHERE s." + BaseColumns._ID
				+ " IS NULL ORDER BY t." + ShoplistItemColumns.DESCRIPTION;
	}

	/**
	 * Define fields for Shoplist Items.
	 */
	private interface ShoplistItemColumns {
		/**
		 * All three tables and views share these column names, so one cursor reader and one set of
		 * write helpers serve every list.
		 */
		public static final String DESCRIPTION = "description";
		public static final String SCANCODE = "scancode";
		public static final String AMOUNT = "amount";
		public static final String BASKET = "basket";
		public static final String FAVORITE = "favorite";
		public static final String UPDATED = "updated";
	}

	/** Inner Helper class for managing DB creation and version management. */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * SQLiteOpenHelper calls onCreate when the database file does not exist yet, and onUpgrade
		 * when the stored version is older than DATABASE_VERSION.
		 */
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The tables are created before the views that select from them, and this sequence has
			// to match the create half of onUpgrade.
			db.execSQL(ShoplistItems.CREATE);
			db.execSQL(FavoriteItems.CREATE);
			db.execSQL(HistoryItems.CREATE);
			db.execSQL(ShoplistItems.CREATE_VIEW);
			db.execSQL(FavoriteItems.CREATE_VIEW);
			db.execSQL(FavoriteItems.CREATE_VIEW_INLIST);
			db.execSQL(FavoriteItems.CREATE_VIEW_NOTINLIST);
			db.execSQL(HistoryItems.CREATE_VIEW);
			db.execSQL(HistoryItems.CREATE_VIEW_INLIST);
			db.execSQL(HistoryItems.CREATE_VIEW_NOTINLIST);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The old version is ignored: every table and view is dropped, whatever its contents,
			// and the schema is rebuilt with the same statements as onCreate.
			db.execSQL("DROP TABLE IF EXISTS " + ShoplistItems.TABLE + ";");
			db.execSQL("DROP TABLE IF EXISTS " + FavoriteItems.TABLE + ";");
			db.execSQL("DROP TABLE IF EXISTS " + HistoryItems.TABLE + ";");
			db.execSQL("DROP VIEW IF EXISTS " + ShoplistItems.VIEW + ";");
			db.execSQL("DROP VIEW IF EXISTS " + FavoriteItems.VIEW + ";");
			db.execSQL("DROP VIEW IF EXISTS " + FavoriteItems.VIEW_INLIST
					+ ";");
			db.execSQL("DROP VIEW IF EXISTS " + FavoriteItems.VIEW_NOTINLIST
					+ ";");
			db.execSQL("DROP VIEW IF EXISTS " + HistoryItems.VIEW + ";");
			db.execSQL("DROP VIEW IF EXISTS " + HistoryItems.VIEW_INLIST + ";");
			db.execSQL("DROP VIEW IF EXISTS " + HistoryItems.VIEW_NOTINLIST
					+ ";");
			db.execSQL(ShoplistItems.CREATE);
			db.execSQL(FavoriteItems.CREATE);
			db.execSQL(HistoryItems.CREATE);
			db.execSQL(ShoplistItems.CREATE_VIEW);
			db.execSQL(FavoriteItems.CREATE_VIEW);
			db.execSQL(FavoriteItems.CREATE_VIEW_INLIST);
			db.execSQL(FavoriteItems.CREATE_VIEW_NOTINLIST);
			db.execSQL(HistoryItems.CREATE_VIEW);
			db.execSQL(HistoryItems.CREATE_VIEW_INLIST);
			db.execSQL(HistoryItems.CREATE_VIEW_NOTINLIST);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param context the Context within which to work
	 */
	public ShoplistDatabase(Context context) {
		this.context = context;
	}

	/**
	 * Open the shoplist database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public ShoplistDatabase open() throws SQLException {
		// Each call builds a new helper. getWritableDatabase runs onCreate or onUpgrade when
		// needed and throws if the database cannot be opened.
		dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Only checks whether open() has assigned db.
	 */
	public boolean isOpen() {
		if (db != null)
			return true;
		return false;
	}

	/** Close the shoplist database. */
	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns list rows sorted by description, with favorite and basket flags filled in. The
	 * helper closes the cursor.
	 */
	public List<ShoplistItem> fetchAllShoplistItems() {
		Cursor c = db.query(ShoplistItems.VIEW, new String[] {
				BaseColumns._ID, ShoplistItemColumns.DESCRIPTION,
				ShoplistItemColumns.SCANCODE, ShoplistItemColumns.AMOUNT,
				ShoplistItemColumns.FAVORITE, ShoplistItemColumns.BASKET }, null,
				null, null, null, null, null);
		return createShoplistItemListFromCursor(c);
	}

	public void saveShoplistItemInShoplist(ShoplistItem item) {
		saveShoplistItemInTable(ShoplistItems.TABLE, item);
	}

	public void deleteShoplistItemFromShoplist(ShoplistItem item) {
		deleteShoplistItemFromTable(ShoplistItems.TABLE, item);
	}

	/**
	 * Delete all instances of the shoplist_items table from the DB. Use with
	 * care!
	 * */
	public void deleteAllItemsFromShoplist() {
		_deleteAllItems(ShoplistItems.TABLE);
	}

	/**
	 * Counts list rows whose BASKET column equals 1. Rows written with inBasket false, or with no
	 * BASKET value, are not counted.
	 */
	public int countShoplistItemsInBasket() {
		Cursor c = db.query(ShoplistItems.VIEW, 
				new String[] { BaseColumns._ID }, 
				ShoplistItemColumns.BASKET + "=1",
				null, null, null, null, null);
		int count = 0;
		if (c != null) {
			count = c.getCount(); 
			c.close();
		}
		
		return count;
	}
	
	/**
	 * The favorite queries project no BASKET column, so the reader leaves each item's basket state
	 * at the ShoplistItem default.
	 */
	public List<ShoplistItem> fetchAllFavoriteItems() {
		Cursor c = db.query(FavoriteItems.VIEW, new String[] {
				BaseColumns._ID, ShoplistItemColumns.DESCRIPTION,
				ShoplistItemColumns.SCANCODE, ShoplistItemColumns.AMOUNT,
				ShoplistItemColumns.FAVORITE }, null, null, null, null, null,
				null);
		return createShoplistItemListFromCursor(c);
	}

	/**
	 * Returns favorites that are also on the shopping list, matched on both description and
	 * scancode.
	 */
	public List<ShoplistItem> fetchAllFavoriteItemsInShoplist() {
		Cursor c = db.query(FavoriteItems.VIEW_INLIST, new String[] {
				BaseColumns._ID, ShoplistItemColumns.DESCRIPTION,
				ShoplistItemColumns.SCANCODE, ShoplistItemColumns.AMOUNT,
				ShoplistItemColumns.FAVORITE }, null, null, null, null, null,
				null);
		return createShoplistItemListFromCursor(c);
	}

	/**
	 * Returns favorites that are not on the shopping list, for example to offer them as additions.
	 */
	public List<ShoplistItem> fetchAllFavoriteItemsNotInShoplist() {
		Cursor c = db.query(FavoriteItems.VIEW_NOTINLIST, new String[] {
				BaseColumns._ID, ShoplistItemColumns.DESCRIPTION,
				ShoplistItemColumns.SCANCODE, ShoplistItemColumns.AMOUNT,
				ShoplistItemColumns.FAVORITE }, null, null, null, null, null,
				null);
		return createShoplistItemListFromCursor(c);
	}

	public void saveShoplistItemInFavorite(ShoplistItem item) {
		saveShoplistItemInTable(FavoriteItems.TABLE, item);
	}

	public void deleteShoplistItemFromFavorite(ShoplistItem item) {
		deleteShoplistItemFromTable(FavoriteItems.TABLE, item);
	}

	/**
	 * Delete all instances of the favorite_items table from the DB. Use with
	 * care!
	 * */
	public void deleteAllItemsFromFavorite() {
		_deleteAllItems(FavoriteItems.TABLE);
	}

	/**
	 * History rows carry the accumulated amount and a favorite flag computed from the favorites
	 * table.
	 */
	public List<ShoplistItem> fetchAllHistoryItems() {
		Cursor c = db.query(HistoryItems.VIEW, new String[] {
				BaseColumns._ID, ShoplistItemColumns.DESCRIPTION,
				ShoplistItemColumns.SCANCODE, ShoplistItemColumns.AMOUNT,
				ShoplistItemColumns.FAVORITE }, null, null, null, null, null,
				null);
		return createShoplistItemListFromCursor(c);
	}

	/**
	 * History items that are already on the shopping list.
	 */
	public List<ShoplistItem> fetchAllHistoryItemsInShoplist() {
		Cursor c = db.query(HistoryItems.VIEW_INLIST, new String[] {
				BaseColumns._ID, ShoplistItemColumns.DESCRIPTION,
				ShoplistItemColumns.SCANCODE, ShoplistItemColumns.AMOUNT,
				ShoplistItemColumns.FAVORITE }, null, null, null, null, null,
				null);
		return createShoplistItemListFromCursor(c);
	}

	/**
	 * History items that are not yet on the shopping list.
	 */
	public List<ShoplistItem> fetchAllHistoryItemsNotInShoplist() {
		Cursor c = db.query(HistoryItems.VIEW_NOTINLIST, new String[] {
				BaseColumns._ID, ShoplistItemColumns.DESCRIPTION,
				ShoplistItemColumns.SCANCODE, ShoplistItemColumns.AMOUNT,
				ShoplistItemColumns.FAVORITE }, null, null, null, null, null,
				null);
		return createShoplistItemListFromCursor(c);
	}

	/**
	 * Overwrites the stored amount with the item's element count;
	 * incrementAmountForShoppedItemInHistory adds to it instead.
	 */
	public void saveShoppedItemInHistory(ShoppedItem item) {
		saveShoppedItemInTable(HistoryItems.TABLE, item);
	}

	/**
	 * Delete all instances of the history_items table from the DB. Use with
	 * care!
	 * */
	public void deleteAllItemsFromHistory() {
		_deleteAllItems(HistoryItems.TABLE);
	}
	
	/**
	 * Id 0 means no row was found, because AUTOINCREMENT ids start at 1. For example, a stored
	 * amount of 3 and a shopped item with 2 elements gives a new amount of 5, while an item with
	 * no existing row is inserted with amount 2.
	 */
	public void incrementAmountForShoppedItemInHistory(ShoppedItem item) {
		long amount = 0;
		long id = findIdForShoppedItemInTable(HistoryItems.TABLE, item);
		if (id == 0) {
			// Item not found, create it
			_createItem(HistoryItems.TABLE, item.getDescription(), item.getScanCode(), 
					item.getElementsNumber(), false);
		}
		else {
			// Update Amount
			Cursor c = db.query(HistoryItems.TABLE, new String[] {ShoplistItemColumns.AMOUNT}, 
					BaseColumns._ID + "=" + id , null, null, null, null, null);
			// If the row cannot be read, amount stays 0 and the update writes only the shopped
			// element count.
			if (c != null) {
				if (c.moveToFirst()) {
					amount = c.getLong(0);
				}
				c.close();
			}
			_updateItem(HistoryItems.TABLE, id, item.getDescription(), item.getScanCode(), 
					amount + item.getElementsNumber(), false);
		}
	}
	
	/**
	 * Only the first list row whose scancode equals the shopped item's scancode is considered;
	 * description is not used for this match.
	 */
	public void saveShoppedItemInBasket(ShoppedItem item) {
		ShoplistItem listItem = null;
		
		Cursor c = db.query(ShoplistItems.VIEW, 
				new String[] { BaseColumns._ID, ShoplistItemColumns.DESCRIPTION, 
					ShoplistItemColumns.SCANCODE, ShoplistItemColumns.AMOUNT, 
					ShoplistItemColumns.FAVORITE, ShoplistItemColumns.BASKET }, 
					ShoplistItemColumns.SCANCODE + "=?", 
					new String[] { String.valueOf(item.getScanCode()) }, null, null, null, null);
		
		// For example, if the list wants 3 and 2 were bought, nothing changes; buying 3 or more
		// marks the row as in the basket.
		if (c != null) {
			if (c.moveToFirst()) {
				listItem = createShoplistItemFromCursor(c);
			}
			c.close();
		}
		// We put the item in the basket only if the amount of bought items is >= the amount 
		// wanted in the shoplist for that item.
		if (listItem != null && item.getElementsNumber() >= listItem.getAmount()) {
			// Put item in basket
			listItem.setInBasket(true);
			// listItem carries the id read from the view, so the save updates that row instead of
			// looking it up or inserting a new one.
			saveShoplistItemInTable(ShoplistItems.TABLE, listItem);
		}
	}

	/**
	 * Column 0 is always _ID because each projection passed here lists _ID first. The amount is
	 * narrowed from long to int.
	 */
	private ShoplistItem createShoplistItemFromCursor(Cursor c) {
		ShoplistItem item = new ShoplistItem();
		item.setId(c.getLong(0));
		item.setDescription(c.getString(c.getColumnIndex(ShoplistItemColumns.DESCRIPTION)));
		item.setScancode(c.getString(c.getColumnIndex(ShoplistItemColumns.SCANCODE)));
		item.setAmount((int) c.getLong(c.getColumnIndex(ShoplistItemColumns.AMOUNT)));
		// getColumnIndex returns -1 when the query did not project the column, so FAVORITE and
		// BASKET are optional and are only set when present.
		int favoriteIdx = c.getColumnIndex(ShoplistItemColumns.FAVORITE);
		if (favoriteIdx != -1)
			item.setFavorite(c.getLong(favoriteIdx) == 1);
		int basketIdx = c.getColumnIndex(ShoplistItemColumns.BASKET);
		if (basketIdx != -1)
			item.setInBasket(c.getLong(basketIdx) == 1);
		return item;
	}
	
	/**
	 * Returns an empty list when the cursor has no rows; the cursor is closed once all rows are
	 * read.
	 */
	private List<ShoplistItem> createShoplistItemListFromCursor(Cursor c) {
		List<ShoplistItem> itemList = new ArrayList<ShoplistItem>();
		while(c != null && c.moveToNext()) {
			itemList.add(createShoplistItemFromCursor(c));
		}
		c.close();
		return itemList;
	}

	/**
	 * A non-empty scancode takes priority over the description. If both are null or empty, no
	 * query runs and 0 is returned, which makes callers insert a new row or skip a delete.
	 */
	private long findIdForShoplistItemInTable(String table, ShoplistItem item) {
		long id = 0;
		Cursor c = null;
		if (item.getScancode() != null && item.getScancode().length() > 0) {
			c = _fetchItemIdForFilter(table, 
					ShoplistItemColumns.SCANCODE + "=?", new String[] { item.getScancode() });
		}
		else if (item.getDescription() != null && item.getDescription().length() > 0) {
			c = _fetchItemIdForFilter(table, 
					ShoplistItemColumns.DESCRIPTION + "=?", new String[] { item.getDescription() });
		}
		if (c != null) {
			if (c.moveToFirst()) {
				id = c.getLong(0);
			}
			c.close();
		}
		return id;
	}
	
	/**
	 * A non-zero id on the item is used directly and the lookup runs only when the id is 0. For
	 * example, an unsaved item whose scancode already exists in the table updates that row instead
	 * of adding a duplicate.
	 */
	private void saveShoplistItemInTable(String table, ShoplistItem item) {
		long id = 0;
		if (item.getId() != 0)
			id = item.getId();
		else 
			id = findIdForShoplistItemInTable(table, item);
		if (id != 0) {
			// If item with same description or scancode is found, use it
			_updateItem(table, id, item.getDescription(), item.getScancode(), item.getAmount(),
					item.isInBasket());
		} else {
			// Create a new Item
			_createItem(table, item.getDescription(), item.getScancode(), item
					.getAmount(), item.isInBasket());
		}
	}

	/**
	 * Nothing is deleted when the item has no id and no row matches its scancode or description.
	 */
	private void deleteShoplistItemFromTable(String table, ShoplistItem item) {
		long id = 0;
		if (item.getId() != 0)
			id = item.getId();
		else
			id = findIdForShoplistItemInTable(table, item);
		if (id != 0) {
			_deleteItem(table, id);
		}
	}
	
	/**
	 * Uses the same scancode-then-description rule as findIdForShoplistItemInTable, applied to the
	 * shopped item's getters.
	 */
	private long findIdForShoppedItemInTable(String table, ShoppedItem item) {
		long id = 0;
		Cursor c = null;
		if (item.getScanCode() != null && item.getScanCode().length() > 0) {
			c = _fetchItemIdForFilter(table, 
					ShoplistItemColumns.SCANCODE + "=?", new String[] { item.getScanCode() });
		}
		else if (item.getDescription() != null && item.getDescription().length() > 0) {
			c = _fetchItemIdForFilter(table, 
					ShoplistItemColumns.DESCRIPTION + "=?", new String[] { item.getDescription() });
		}
		if (c != null) {
			if (c.moveToFirst()) {
				id = c.getLong(0);
			}
			c.close();
		}
		return id;
	}

	/**
	 * History rows are never marked as in the basket, so inBasket is always false; _createItem and
	 * _updateItem also ignore it for tables other than the shopping list.
	 */
	private void saveShoppedItemInTable(String table, ShoppedItem item) {
		long id = findIdForShoppedItemInTable(table, item);
		if (id != 0) {
			// If item with same description or scancode is found, use it
			_updateItem(table, id, item.getDescription(), item.getScanCode(), item.getElementsNumber(),
					false);
		} else {
			// Create a new Item
			_createItem(table, item.getDescription(), item.getScanCode(), item
					.getElementsNumber(), false);
		}
	}

	/**
	 * Returns the new row id, or -1 if SQLiteDatabase.insert fails. UPDATED is left to its
	 * CURRENT_TIMESTAMP default.
	 */
	private long _createItem(String table, String description, String scancode,
			long amount, boolean inBasket) {
		ContentValues values = new ContentValues();
		values.put(ShoplistItemColumns.DESCRIPTION, description);
		values.put(ShoplistItemColumns.SCANCODE, scancode);
		values.put(ShoplistItemColumns.AMOUNT, amount);
		if (ShoplistItems.TABLE.equals(table))
			values.put(ShoplistItemColumns.BASKET, inBasket);
		return db.insert(table, null, values);
	}

	/**
	 * UPDATED is not written, so it keeps the time of insertion. Returns true when at least one
	 * row with that id was changed.
	 */
	private boolean _updateItem(String table, long rowId, String description,
			String scancode, long amount, boolean inBasket) {
		ContentValues values = new ContentValues();
		values.put(ShoplistItemColumns.DESCRIPTION, description);
		values.put(ShoplistItemColumns.SCANCODE, scancode);
		values.put(ShoplistItemColumns.AMOUNT, amount);
		if (ShoplistItems.TABLE.equals(table))
			values.put(ShoplistItemColumns.BASKET, inBasket);
		return db.update(table, values, BaseColumns._ID + "=" + rowId, null) > 0;
	}

	private boolean _deleteItem(String table, long rowId) {
		return db.delete(table, BaseColumns._ID + "=" + rowId, null) > 0;
	}

	/**
	 * A null where clause deletes every row in the table; returns true only if at least one row
	 * was removed.
	 */
	private boolean _deleteAllItems(String table) {
		return db.delete(table, null, null) > 0;
	}

	/**
	 * Projects only _ID, so callers read the first match from column 0.
	 */
	private Cursor _fetchItemIdForFilter(String table, String filter, String[] filterArgs) {
		return db.query(table, new String[] { BaseColumns._ID }, filter, filterArgs,
				null, null, null, null);
	}

}
