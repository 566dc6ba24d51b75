/*
 * Serves the group_items table of the shared DatabaseHelper database through three URI shapes: the
 * whole table, one row by _id, and all rows of one group_id. onCreate fills the static UriMatcher
 * and projection map that query, getType and the write methods all rely on, so matching fails
 * before it runs. The nested column class builds URIs from the same authority that init registers.
 * Writes notify the request URI or the new row URI, so cursors registered by query can refresh.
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

public class GroupItemsProvider extends ContentProvider {
  /**
   * Appended to the base_package_name string to form the authority, for example B +
   * ".GroupItemsProvider"; init and getBaseUri must agree on it.
   */
  private static String BASE_NAME = "." + GroupItemsProvider.class.getSimpleName();

  private DatabaseHelper dbHelper;

  /**
   * Match codes from uriMatcher; anything unmatched gives NO_MATCH and leads to
   * IllegalArgumentException.
   */
  private static final int ITEM_ALL = 1;
  private static final int ITEM_ID = 2;
  private static final int ITEM_GROUP = 3;

  /**
   * Static fields that each onCreate rebuilds, so every instance of this class uses the last ones
   * built.
   */
  private static UriMatcher uriMatcher;
  private static HashMap<String, String> projectionMap;

  public static final class GroupItemColumns implements BaseColumns {
    public static final String ITEM_ID = "item_id";
    public static final String TYPE = "type";
    public static final String NAME = "name";
    public static final String URL = "url";
    public static final String ARTIST = "artist";

    public static final String PREVIEW_IMAGE_URL = "preview_image_url";
    public static final String PREVIEW_IMAGE = "preview_image";

    public static final String SORTORDER = "sortorder";

    /**
     * CATEGORY_ID is not in PROJECTION, so query cannot return it while the projection map is set.
     */
    public static final String CATEGORY_ID = "category_id";
    public static final String GROUP_ID = "group_id";

    private static final String TABLE_NAME = "group_items";

    /**
     * Path segment for the per-group URI shape, not a column.
     */
    private static final String GROUP = "group";

    /**
     * This array also fills projectionMap, so query accepts only these columns.
     */
    public static final String[] PROJECTION = { _ID, ITEM_ID, TYPE, GROUP_ID, NAME, ARTIST, URL,
        PREVIEW_IMAGE_URL, PREVIEW_IMAGE, SORTORDER };

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.contentapp.groupitem";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.contentapp.groupitem";

    /**
     * Depends on App.getContext, so it is usable only once the application context is available.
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
     * withAppendedId(getGroupUri(), 3) gives .../group_items/group/3.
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

    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI(authority, GroupItemColumns.TABLE_NAME, ITEM_ALL);
    // "#" matches numeric segments only, so the literal "group" segment cannot be taken for a row
    // id.
    uriMatcher.addURI(authority, GroupItemColumns.TABLE_NAME + "/#", ITEM_ID);
    uriMatcher.addURI(authority, GroupItemColumns.TABLE_NAME + "/" + GroupItemColumns.GROUP + "/#", ITEM_GROUP);

    // Identity map: requested columns not listed here make SQLiteQueryBuilder throw, and a null
    // projection selects all listed columns.
    projectionMap = new HashMap<String, String>();
    for (String column : GroupItemColumns.PROJECTION) {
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
    // directory type.
    switch (uriMatcher.match(uri)) {
    case ITEM_ALL:
      mimetype = GroupItemColumns.CONTENT_TYPE;
      break;
    case ITEM_ID:
      mimetype = GroupItemColumns.CONTENT_ITEM_TYPE;
      break;
    case ITEM_GROUP:
      mimetype = GroupItemColumns.CONTENT_TYPE;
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
    case ITEM_ALL:
      qb.setTables(GroupItemColumns.TABLE_NAME);
      qb.setProjectionMap(projectionMap);
      break;
    case ITEM_ID:
      qb.setTables(GroupItemColumns.TABLE_NAME);
      qb.setProjectionMap(projectionMap);
      qb.appendWhere(GroupItemColumns._ID + "=" + ContentUris.parseId(uri));
      break;
    case ITEM_GROUP:
      qb.setTables(GroupItemColumns.TABLE_NAME);
      qb.setProjectionMap(projectionMap);
      // parseId reads the last segment, so .../group_items/group/3 restricts the query to
      // "group_id=3", ANDed with any caller selection.
      qb.appendWhere(GroupItemColumns.GROUP_ID + "=" + ContentUris.parseId(uri));
      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // get the database and run the query
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    // No GROUP BY or HAVING; the caller's selection, arguments and sort order go straight to
    // SQLite.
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
    // Inserts are accepted only on the whole-table URI; other URIs end at the exception below.
    case ITEM_ALL:
      long rowId = db.insert(GroupItemColumns.TABLE_NAME, null, values);
      // A failed insert returns -1 and also reaches the Unknown URI exception.
      if (rowId > 0) {
        // The change is reported on the new row URI built from getContentUri, not on the uri
        // argument.
        Uri rowUri = ContentUris.withAppendedId(GroupItemColumns.getContentUri(), rowId);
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
    // The caller's selection is parenthesised so an OR in it cannot widen the id or group
    // condition, for example "_id=5 AND (sortorder>2)".
    if (selection != null && selection.length() > 0) {
      extraWhere = " AND (" + selection + ")";
    }

    switch (uriMatcher.match(uri)) {
    case ITEM_ALL:
      // On the whole-table URI the selection is used unchanged; null updates every row.
      count = db.update(GroupItemColumns.TABLE_NAME, values, selection, selectionArgs);
      break;
    case ITEM_ID:
      count = db.update(GroupItemColumns.TABLE_NAME, values, GroupItemColumns._ID + "=" + ContentUris.parseId(uri)
          + extraWhere, selectionArgs);
      break;
    case ITEM_GROUP:
      count = db.update(GroupItemColumns.TABLE_NAME, values, GroupItemColumns.GROUP_ID + "=" + ContentUris.parseId(uri)
          + extraWhere, selectionArgs);
      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // Observers are notified whether or not any row changed.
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
    case ITEM_ALL:
      // A null selection here deletes every row in the table.
      count = db.delete(GroupItemColumns.TABLE_NAME, selection, selectionArgs);
      break;
    case ITEM_ID:
      count = db.delete(GroupItemColumns.TABLE_NAME, GroupItemColumns._ID + "=" + ContentUris.parseId(uri) + extraWhere,
          selectionArgs);
      break;
    case ITEM_GROUP:
      count = db.delete(GroupItemColumns.TABLE_NAME,
          GroupItemColumns.GROUP_ID + "=" + ContentUris.parseId(uri) + extraWhere, selectionArgs);
      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }
}
