/*
 * Serves the group_categories table of the shared DatabaseHelper database through three URI
 * shapes: the whole table, one row by _id, and all rows of one group_id. onCreate builds the
 * static UriMatcher and projection map that every other method reads, so it has to run before any
 * query or write. The nested column class builds URIs with the same authority that init registers,
 * which keeps the URIs callers build and the URIs the provider matches in step. Every update and
 * delete notifies the request URI, and each insert notifies the new row URI, so cursors registered
 * by query can reload.
 */
package at.sms.android.apps.content.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.util.DatabaseHelper;

import java.util.HashMap;

public class GroupCategoriesProvider extends ContentProvider {
  /**
   * The authority is the base_package_name string plus this suffix, for example B +
   * ".GroupCategoriesProvider". Both init and getBaseUri use it, so changing it changes the URIs
   * on both sides.
   */
  private static String BASE_NAME = "." + GroupCategoriesProvider.class.getSimpleName();

  private DatabaseHelper dbHelper;

  /**
   * Codes returned by uriMatcher.match; anything else comes back as NO_MATCH and the methods below
   * throw IllegalArgumentException.
   */
  private static final int CATEGORY_ALL = 1;
  private static final int CATEGORY_ID = 2;
  private static final int CATEGORY_GROUP = 3;

  /**
   * Static but set again by each onCreate, so every instance of this class shares the last matcher
   * and map that were built.
   */
  private static UriMatcher uriMatcher;
  private static HashMap<String, String> projectionMap;

  public static final class GroupCategoryColumns implements BaseColumns {
    public static final String TYPE = "type";
    public static final String NAME = "name";
    public static final String URL = "url";
    public static final String HIGHLIGHTED = "highlighted";

    public static final String SORTORDER = "sortorder";

    public static final String MAIN_CATEGORY = "main_category";

    public static final String GROUP_ID = "group_id";
    public static final String CATEGORY_ID = "category_id";

    public static final String HIDDEN = "hidden";

    private static final String TABLE_NAME = "group_categories";

    /**
     * Path segment for the per-group URI shape; it is not a column.
     */
    private static final String GROUP = "group";

    /**
     * This array also fills projectionMap, so a column missing here cannot be requested through
     * query.
     */
    public static final String[] PROJECTION = { _ID, CATEGORY_ID, GROUP_ID, TYPE, NAME, URL, SORTORDER, MAIN_CATEGORY,
      HIGHLIGHTED, HIDDEN };

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.contentapp.groupcategory";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.contentapp.groupcategory";

    /**
     * Reads App.getContext, so it works only after the application context is available.
     */
    private static String getBaseUri() {
      // the authority is the base package name plus the provider name
      String authority = App.getContext().getString(R.string.base_package_name) + BASE_NAME;

      return "content://" + authority + "/" + TABLE_NAME;
    }

    public static Uri getContentUri() {
      return Uri.parse(getBaseUri());
    }

    /**
     * Returns the URI without an id; callers append the group id, for example
     * withAppendedId(getGroupUri(), 7) gives .../group_categories/group/7.
     */
    public static Uri getGroupUri() {
      return Uri.parse(getBaseUri() + "/" + GROUP);
    }
  }

  @Override
  public boolean onCreate() {
    dbHelper = DatabaseHelper.getInstance(getContext());

    init();

    // Setup has completed, so the provider reports it loaded.
    return true;
  }

  private void init() {
    // the authority is the base package name plus the provider name
    String authority = this.getContext().getString(R.string.base_package_name) + BASE_NAME;

    // "#" matches only a numeric segment, so .../group_categories/group/7 cannot match the
    // single-row pattern, because "group" is not a number.
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI(authority, GroupCategoryColumns.TABLE_NAME, CATEGORY_ALL);
    uriMatcher.addURI(authority, GroupCategoryColumns.TABLE_NAME + "/#", CATEGORY_ID);
    uriMatcher.addURI(authority, GroupCategoryColumns.TABLE_NAME + "/" + GroupCategoryColumns.GROUP + "/#",
        CATEGORY_GROUP);

    // Identity map: with it set, SQLiteQueryBuilder rejects requested columns that are not listed
    // and uses all listed columns when the projection is null.
    projectionMap = new HashMap<String, String>();
    for (String column : GroupCategoryColumns.PROJECTION) {
      projectionMap.put(column, column);
    }
  }

  /**
   * Returns the MIME based on the request Uri
   * 
   * @param uri
   *          the Uri for the SQLiteDatabase request
   * @return a String containing the MIME
   */
  @Override
  public String getType(Uri uri) {
    String mimetype;

    // Single-row URIs report the item MIME type, while whole-table and per-group URIs report the
    // directory type, since they can return many rows.
    switch (uriMatcher.match(uri)) {
    case CATEGORY_ALL:
      mimetype = GroupCategoryColumns.CONTENT_TYPE;
      break;
    case CATEGORY_ID:
      mimetype = GroupCategoryColumns.CONTENT_ITEM_TYPE;
      break;
    case CATEGORY_GROUP:
      mimetype = GroupCategoryColumns.CONTENT_TYPE;
      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    return mimetype;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    String groupBy = null;

    switch (uriMatcher.match(uri)) {
    case CATEGORY_ALL:
      qb.setTables(GroupCategoryColumns.TABLE_NAME);
      qb.setProjectionMap(projectionMap);
      break;
    case CATEGORY_ID:
      qb.setTables(GroupCategoryColumns.TABLE_NAME);
      qb.setProjectionMap(projectionMap);
      // parseId reads the last path segment, so .../group_categories/12 adds "_id=12", and the
      // builder ANDs it with any caller selection.
      qb.appendWhere(GroupCategoryColumns._ID + "=" + ContentUris.parseId(uri));
      break;
    case CATEGORY_GROUP:
      qb.setTables(GroupCategoryColumns.TABLE_NAME);
      qb.setProjectionMap(projectionMap);
      qb.appendWhere(GroupCategoryColumns.GROUP_ID + "=" + ContentUris.parseId(uri));
      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // get the database and run the query
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    // No GROUP BY and no HAVING clause; selection, its arguments and the sort order pass straight
    // through to SQLite.
    Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);

    // tell the cursor what Uri to watch, so it knows when its source data
    // changes
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();

    switch (uriMatcher.match(uri)) {
    case CATEGORY_ALL:
      // Only the whole-table URI accepts inserts; single-row and per-group URIs fall to the
      // exception below.
      long rowId = db.insert(GroupCategoryColumns.TABLE_NAME, null, values);
      // SQLite returns -1 when the insert fails, and that also ends at the Unknown URI exception
      // rather than returning null.
      if (rowId > 0) {
        // The notified URI is built from getContentUri plus the new id, not from the uri argument.
        Uri rowUri = ContentUris.withAppendedId(GroupCategoryColumns.getContentUri(), rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
      }
      break;
    default:
      break;
    }

    throw new IllegalArgumentException("Unknown URI " + uri);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int count;
    String extraWhere = "";
    // The caller's selection is wrapped in parentheses so an OR inside it cannot widen the id or
    // group condition. For example, .../group/7 with "hidden=1" gives "group_id=7 AND (hidden=1)".
    if (selection != null && selection.length() > 0) {
      extraWhere = " AND (" + selection + ")";
    }

    switch (uriMatcher.match(uri)) {
    case CATEGORY_ALL:
      // The whole-table URI uses the selection as is; a null selection updates every row.
      count = db.update(GroupCategoryColumns.TABLE_NAME, values, selection, selectionArgs);
      break;
    case CATEGORY_ID:
      count = db.update(GroupCategoryColumns.TABLE_NAME, values, GroupCategoryColumns._ID + "=" + ContentUris.parseId(uri)
          + extraWhere, selectionArgs);
      break;
    case CATEGORY_GROUP:
      count = db.update(GroupCategoryColumns.TABLE_NAME, values, GroupCategoryColumns.GROUP_ID + "="
          + ContentUris.parseId(uri) + extraWhere, selectionArgs);
      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // Observers are notified even when no row changed.
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int count;
    String extraWhere = "";
    if (selection != null && selection.length() > 0) {
      extraWhere = " AND (" + selection + ")";
    }

    switch (uriMatcher.match(uri)) {
    case CATEGORY_ALL:
      // A null selection on the whole-table URI deletes every row.
      count = db.delete(GroupCategoryColumns.TABLE_NAME, selection, selectionArgs);
      break;
    case CATEGORY_ID:
      count = db.delete(GroupCategoryColumns.TABLE_NAME,
          GroupCategoryColumns._ID + "=" + ContentUris.parseId(uri) + extraWhere, selectionArgs);
      break;
    case CATEGORY_GROUP:
      count = db.delete(GroupCategoryColumns.TABLE_NAME,
          GroupCategoryColumns.GROUP_ID + "=" + ContentUris.parseId(uri) + extraWhere, selectionArgs);
      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // The notification uses the request URI, so observers of a single row are reached only if they
    // registered with notifyForDescendants or on that same URI.
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }
}
