/*
 * Creates and upgrades the SQLite schema of the content app through SQLiteOpenHelper. The schema
 * has product groups, group categories, group items, item downloads, saved link preferences,
 * links, and a download_groups view. onCreate builds the current schema from the same helper
 * methods that onUpgrade uses. onUpgrade applies version steps in ascending order. getInstance
 * hands out one shared helper.
 */
package at.sms.android.apps.content.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The Class DatabaseHelper.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{

	/**
	 * The instance.
	 */
	private static DatabaseHelper instance = null;

	/**
	 * The name of the database.
	 */
	private static final String DATABASE_NAME = "contentapp.db";

	/**
	 * The database version.
	 */
	private static final int DATABASE_VERSION = 17;

	/**
	 * Gets the single instance of DatabaseHelper.
	 * 
	 * @param context
	 *            the context
	 * @return single instance of DatabaseHelper
	 */
	public static synchronized DatabaseHelper getInstance(Context context)
	{
		// The synchronized method ensures concurrent first calls build only one helper; later
		// calls return it and ignore their context.
		if (instance == null)
		{
			instance = new DatabaseHelper(context);
		}
		return instance;
	}

	/**
	 * Instantiates a new database helper.
	 * 
	 * @param context
	 *            the context
	 */
	public DatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Tables come first, then the ALTER steps that extend group_categories and item_downloads,
		// and the view last because it reads product_groups and item_downloads.
		createProductGroups(db);
		createCategoriesTable(db);
		createItemsTable(db);
		createDownloadsTable(db);
		createLinkPreferencesTable(db);
		// The create statements leave out these columns and market_version, so the ALTER calls
		// here must stay; adding those columns to the create statements would make the ALTER fail
		// on a duplicate column.
		groupCategoriesAddColumns(db);
		createDownloadGroupsView(db);
		createLinksTable(db);
		downloadsAddMarketVersionColumn(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Each block runs when the stored version is at or below its bound, in ascending order;
		// for example, upgrading from 14 adds market_version, then the newsflash columns, then
		// product_key.
		if (oldVersion <= 1 && newVersion > 1)
		{
			createLinkPreferencesTable(db);
		}
		if (oldVersion <= 2 && newVersion > 2)
		{
			groupCategoriesAddColumns(db);
		}
		if (oldVersion <= 6 && newVersion > 3)
		{
			// Dropping item_downloads discards every stored download row; the table is recreated
			// without market_version, which the later version-14 step adds back.
			dropDownloadsTable(db);
			createDownloadsTable(db);
		}
		if (oldVersion <= 7 && newVersion > 7)
		{
			createDownloadGroupsView(db);
		}
		if (oldVersion <= 8 && newVersion > 8)
		{
			// The view is dropped and recreated so that it is rebuilt from the current create
			// statement.
			dropDownloadGroupsView(db);
			createDownloadGroupsView(db);
		}
		if (oldVersion <= 9 && newVersion > 9)
		{
			dropDownloadsTable(db);
			createDownloadsTable(db);
		}
		// The view reads item_downloads, so both are dropped and then rebuilt, the table before
		// the view.
		if (oldVersion <= 12 && newVersion > 10)
		{
			dropDownloadsTable(db);
			dropDownloadGroupsView(db);
			createDownloadsTable(db);
			createDownloadGroupsView(db);
		}
		if (oldVersion <= 13 && newVersion > 13)
		{
			// The links table is new in this step, and databases created fresh get it directly in
			// onCreate.
			createLinksTable(db);
		}
		if (oldVersion <= 14 && newVersion > 14)
		{
			downloadsAddMarketVersionColumn(db);
		}
		if (oldVersion <= 15 && newVersion > 15)
		{
			// Adds the newsflash columns only for databases older than version 16; fresh databases
			// already have them from the create statements.
			updateDbNewsflash(db);
		}
		if (oldVersion <= 16 && newVersion > 16)
		{
			// Adds product_key to product_groups for databases at version 16 or below.
			updateDbProductKey(db);
		}
	}

	/**
	 * Creates the products group table.
	 * 
	 * @param db
	 *            the db
	 */
	private void createProductGroups(SQLiteDatabase db)
	{
		// @formatter:off
		db.execSQL("CREATE TABLE product_groups ("
				+ "  _id                INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "  type               INTEGER DEFAULT (0),"
				+ "  name               TEXT NOT NULL,"
				+ "  url                TEXT NOT NULL,"
				+ "  search_url         TEXT NOT NULL,"
				+ "  next_url           TEXT NOT NULL,"
				+ "  class_id           INTEGER DEFAULT (-1),"
				+ "  subtype_id         INTEGER DEFAULT (-1),"
				+ "  sortorder          INTEGER DEFAULT (0),"
				+ "  deleted            INTEGER DEFAULT (0),"
				+ "  category_id        TEXT,"
				+ "  product_key        TEXT)");
		// @formatter:on
	}

	/**
	 * Creates the categories table.
	 * 
	 * @param db
	 *            the db
	 */
	private void createCategoriesTable(SQLiteDatabase db)
	{
		// @formatter:off
		db.execSQL("CREATE TABLE group_categories ("
				+ "  _id          INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "  category_id  TEXT NOT NULL,"
				+ "  group_id     INTEGER NOT NULL,"
				+ "  type         INTEGER DEFAULT (0),"
				+ "  name         TEXT NOT NULL,"
				+ "  url          TEXT,"
				+ "  sortorder    INTEGER DEFAULT (0),"
				+ "  hidden       INTEGER DEFAULT (0))");
		// @formatter:on
	}

	/**
	 * Creates the items table.
	 * 
	 * @param db
	 *            the db
	 */
	private void createItemsTable(SQLiteDatabase db)
	{
		// @formatter:off
		db.execSQL("CREATE TABLE group_items ("
				+ "  _id                INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "  item_id            INTEGER NOT NULL,"
				+ "  group_id           INTEGER NOT NULL,"
				+ "  type               INTEGER DEFAULT (0),"
				+ "  name               TEXT NOT NULL,"
				+ "  artist             TEXT,"
				+ "  url                TEXT NOT NULL,"
				+ "  preview_image_url  TEXT,"
				+ "  preview_image      BLOB,"
				+ "  sortorder          INTEGER DEFAULT (0),"
				+ "  category_id        TEXT)");
		// @formatter:on
	}

	/**
	 * Creates the item downloads table.
	 * 
	 * @param db
	 *            the db
	 */
	private void createDownloadsTable(SQLiteDatabase db)
	{
		// @formatter:off
		db.execSQL("CREATE TABLE item_downloads ("
				+ "  _id                INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "  time               INTEGER NOT NULL,"
				+ "  item_id            INTEGER NOT NULL,"
				+ "  group_id           INTEGER DEFAULT (-1),"
				+ "  name               TEXT NOT NULL,"
				+ "  artist             TEXT,"
				+ "  download_url       TEXT NOT NULL,"
				+ "  download_path      TEXT,"
				+ "  package_name       TEXT,"
				+ "  detail_url         TEXT NOT NULL,"
				+ "  share_url          TEXT,"
				+ "  preview_image_url  TEXT,"
				+ "  preview_image      BLOB,"
				+ "  mime_type          TEXT,"
				+ "  failed             INTEGER DEFAULT (0),"
				+ "  completed          INTEGER DEFAULT (0))");
		// @formatter:on
	}

	/**
	 * Creates the links table for saved links.
	 * 
	 * @param db
	 *            the db
	 */
	private void createLinkPreferencesTable(SQLiteDatabase db)
	{
		// @formatter:off
		db.execSQL("CREATE TABLE link_preferences ("
				+ "  _id            INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "  title          TEXT,"
				+ "  text           TEXT NOT NULL,"
				+ "  link           TEXT NOT NULL)");
		// @formatter:on
	}

	/**
	 * Alters the group categories table.
	 * 
	 * @param db
	 *            the db
	 */
	private void groupCategoriesAddColumns(SQLiteDatabase db)
	{
		// @formatter:off
		db.execSQL("ALTER TABLE group_categories ADD "
				+ " main_category    INTEGER DEFAULT (0)");
		// SQLite's ALTER TABLE adds one column per statement, hence the separate calls.
		db.execSQL("ALTER TABLE group_categories ADD "
				+ " highlighted      INTEGER DEFAULT (0)");
		// @formatter:on
	}

	/**
	 * Drop the download table.
	 * 
	 * @param db
	 *            the db
	 */
	private void dropDownloadsTable(SQLiteDatabase db)
	{
		// @formatter:off
		db.execSQL("DROP TABLE IF EXISTS item_downloads");
		// @formatter:on
	}

	/**
	 * Creates the download groups view.
	 * 
	 * @param db
	 *            the db
	 */
	private void createDownloadGroupsView(SQLiteDatabase db)
	{
		// @formatter:off
		db.execSQL("CREATE VIEW download_groups AS"
				+ "     SELECT pg.*, count(d._id) as downloads, max(d.time) max"
				+ "       FROM product_groups pg"
				+ "       LEFT OUTER JOIN item_downloads d ON pg._id = d.group_id"
				+ "   GROUP BY pg._id"
				+ "     HAVING max NOT NULL OR deleted = 0"
				+ "     UNION"
				+ "     SELECT pg.*, count(d._id) as downloads, max(d.time) max"
				+ "       FROM item_downloads d"
				+ "       LEFT OUTER JOIN product_groups pg ON d.group_id = pg._id"
				+ "      WHERE d.group_id IS NULL"
				+ "   GROUP BY pg._id"
				+ "     HAVING max NOT NULL"
				+ "   ORDER BY max DESC, pg.sortorder");
		// @formatter:on
	}

	/**
	 * Drops the download groups view.
	 * 
	 * @param db
	 *            the db
	 */
	private void dropDownloadGroupsView(SQLiteDatabase db)
	{
		// @formatter:off
		db.execSQL("DROP VIEW IF EXISTS download_groups");
		// @formatter:on
	}

	/**
	 * Creates the links table.
	 * 
	 * @param db
	 *            the db
	 */
	private void createLinksTable(SQLiteDatabase db)
	{
		// @formatter:off
		db.execSQL("CREATE TABLE links ("
				+ "  _id            INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "  text           TEXT NOT NULL,"
				+ "  url            TEXT NOT NULL,"
				+ "  browser        INTEGER DEFAULT (0))");
		// @formatter:on
	}

	/**
	 * Downloads add market version column.
	 * 
	 * @param db
	 *            the db
	 */
	private void downloadsAddMarketVersionColumn(SQLiteDatabase db)
	{
		// @formatter:off
		db.execSQL("ALTER TABLE item_downloads ADD "
				+ " market_version  INTEGER DEFAULT (-1)");
		// @formatter:on
	}

	/**
	 * Adds columns that the create statements already contain, so this runs only from onUpgrade
	 * and never after onCreate, where the columns would be duplicates.
	 */
	private void updateDbNewsflash(SQLiteDatabase db)
	{
		// @formatter:off
		db.execSQL("ALTER TABLE group_items ADD "
				+ " type INTEGER DEFAULT (0)");
		db.execSQL("ALTER TABLE group_items ADD "
				+ " category_id TEXT (0)");
		db.execSQL("ALTER TABLE group_categories ADD "
				+ " type INTEGER DEFAULT (0)");
		db.execSQL("ALTER TABLE group_categories ADD "
				+ " hidden INTEGER DEFAULT (0)");
		db.execSQL("ALTER TABLE product_groups ADD "
				+ " type INTEGER DEFAULT (0)");
		db.execSQL("ALTER TABLE product_groups ADD "
				+ " category_id TEXT");
		// @formatter:on
	}

	/**
	 * product_key is already in createProductGroups, so this is applied only during upgrade.
	 */
	private void updateDbProductKey(SQLiteDatabase db)
	{
		// @formatter:off
		db.execSQL("ALTER TABLE product_groups ADD "
				+ " product_key TEXT");
		// @formatter:on
	}
}
