/*
 * Exposes the item_downloads SQLite table through a content provider with four URI shapes: the
 * whole table, one row by _id, rows by item_id and rows by group_id. onCreate must run first,
 * because it fetches the database helper and builds the static URI matcher and projection map that
 * every other method reads. Each CRUD method matches the URI and turns its trailing number into a
 * WHERE term on the right column. It then runs the statement on the helper's database and notifies
 * the content resolver so cursors watching that URI hear of the change. The nested
 * ItemDownloadColumns class holds the column names, MIME types and URI builders that callers use.
 */
package at.sms.android.apps.content.provider;

import android.content.ContentProvider;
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

public class ItemDownloadsProvider extends ContentProvider {

    /**
     * Match codes returned by uriMatcher; every switch below dispatches on them, and
     * UriMatcher.NO_MATCH falls to the default branch.
     */
    private static final int ITEM_DOWNLOAD_ALL = 1;
    private static final int ITEM_DOWNLOAD_ID = 2;
    private static final int ITEM_DOWNLOAD_ITEM = 3;
    private static final int ITEM_DOWNLOAD_GROUP = 4;

    /**
     * Evaluates to ".ItemDownloadsProvider" and is appended to the base_package_name string in
     * both init and ItemDownloadColumns.getBaseUri, so URIs built by the column class match the
     * patterns registered here.
     */
    private static String BASE_NAME = "." + ItemDownloadsProvider.class.getSimpleName();

    /**
     * Static, yet rebuilt by each instance's init; it stays null until onCreate has run.
     */
    private static UriMatcher uriMatcher;

    /**
     * Identity map from each PROJECTION column to itself; SQLiteQueryBuilder uses it to reject
     * projection names not listed, and a null projection selects every listed column.
     */
    private static HashMap<String, String> projectionMap;

    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = DatabaseHelper.getInstance(getContext());

        init();
        // Setup has completed, so the provider reports it loaded.
        return true;
    }

    /**
     * The "#" wildcard matches only a numeric segment, so ".../item_downloads/item/42" reaches the
     * item pattern and cannot be taken as an _id.
     */
    private void init() {
        String authority = getContext().getString(R.string.base_package_name)
                + BASE_NAME;

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, ItemDownloadColumns.TABLE_NAME,
                ITEM_DOWNLOAD_ALL);
        uriMatcher.addURI(authority, ItemDownloadColumns.TABLE_NAME + "/#",
                ITEM_DOWNLOAD_ID);

        uriMatcher.addURI(authority, ItemDownloadColumns.TABLE_NAME + "/"
                + ItemDownloadColumns.ITEM + "/#", ITEM_DOWNLOAD_ITEM);
        uriMatcher.addURI(authority, ItemDownloadColumns.TABLE_NAME + "/"
                + ItemDownloadColumns.GROUP + "/#", ITEM_DOWNLOAD_GROUP);

        projectionMap = new HashMap<String, String>();

        for (String column : ItemDownloadColumns.PROJECTION) {
            projectionMap.put(column, column);
        }

    }

    @Override
    public String getType(Uri uri) {
        String type;
        switch (uriMatcher.match(uri)) {
        case ITEM_DOWNLOAD_ALL:
            type = ItemDownloadColumns.CONTENT_TYPE;
            break;
        case ITEM_DOWNLOAD_ID:
            type = ItemDownloadColumns.CONTENT_ITEM_TYPE;
            break;
        case ITEM_DOWNLOAD_ITEM:
            type = ItemDownloadColumns.CONTENT_ITEM_TYPE;
            break;
        case ITEM_DOWNLOAD_GROUP:
            type = ItemDownloadColumns.CONTENT_TYPE;
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // ContentUris.parseId reads the last path segment, so ".../item_downloads/group/3" adds
        // "group_id=3"; SQLiteQueryBuilder ANDs that term with the caller's selection.
        switch (uriMatcher.match(uri)) {
        case ITEM_DOWNLOAD_ALL:
            queryBuilder.setTables(ItemDownloadColumns.TABLE_NAME);
            queryBuilder.setProjectionMap(projectionMap);
            break;
        case ITEM_DOWNLOAD_ID:
            queryBuilder.setTables(ItemDownloadColumns.TABLE_NAME);
            queryBuilder.setProjectionMap(projectionMap);
            queryBuilder.appendWhere(ItemDownloadColumns._ID + "="
                    + ContentUris.parseId(uri));
            break;
        case ITEM_DOWNLOAD_ITEM:
            queryBuilder.setTables(ItemDownloadColumns.TABLE_NAME);
            queryBuilder.setProjectionMap(projectionMap);
            queryBuilder.appendWhere(ItemDownloadColumns.ITEM_ID + "="
                    + ContentUris.parseId(uri));
            break;
        case ITEM_DOWNLOAD_GROUP:
            queryBuilder.setTables(ItemDownloadColumns.TABLE_NAME);
            queryBuilder.setProjectionMap(projectionMap);
            queryBuilder.appendWhere(ItemDownloadColumns.GROUP_ID + "="
                    + ContentUris.parseId(uri));
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null /* groupBy */, null /* having */, sortOrder);
        // Registers the request URI on the cursor so the notifyChange calls in insert, update and
        // delete can signal it to requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long rowId;

        // Only the table URI accepts inserts; the three numbered shapes and unmatched URIs break
        // out to the exception below.
        switch (uriMatcher.match(uri)) {
        case ITEM_DOWNLOAD_ALL:
            rowId = db.insert(ItemDownloadColumns.TABLE_NAME, null, values);
            // SQLiteDatabase.insert returns -1 on error, so a failed insert on a valid URI also
            // reaches the IllegalArgumentException after the switch.
            if (rowId > 0) {
                // Row 12, for example, yields ".../item_downloads/12", the shape matched as
                // ITEM_DOWNLOAD_ID; observers are notified on that row URI.
                Uri res = ContentUris
                        .withAppendedId(ItemDownloadColumns.getContentUri(),
                                rowId);
                getContext().getContentResolver().notifyChange(res, null);
                return res;
            }
            break;
        case ITEM_DOWNLOAD_ID:
        case ITEM_DOWNLOAD_ITEM:
        case ITEM_DOWNLOAD_GROUP:
        default:
            break;
        }

        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count;
        // The caller's clause is wrapped in parentheses and placed after the URI's own term, so an
        // OR inside it cannot widen the match: _id 7 with "completed=?" becomes "_id=7 AND
        // (completed=?)".
        String addSelection = "";

        if (where != null && where.length() > 0) {
            addSelection = " AND (" + where + ")";
        }

        switch (uriMatcher.match(uri)) {
        // The table URI passes the clause through unchanged; a null where updates every row.
        case ITEM_DOWNLOAD_ALL:
            count = db.update(ItemDownloadColumns.TABLE_NAME, values, where,
                    whereArgs);
            break;

        case ITEM_DOWNLOAD_ID:
            count = db.update(ItemDownloadColumns.TABLE_NAME, values,
                    ItemDownloadColumns._ID + "=" + ContentUris.parseId(uri)
                            + addSelection, whereArgs);
            break;

        case ITEM_DOWNLOAD_ITEM:
            count = db.update(ItemDownloadColumns.TABLE_NAME, values,
                    ItemDownloadColumns.ITEM_ID + "=" + ContentUris.parseId(uri)
                            + addSelection, whereArgs);
            break;
        case ITEM_DOWNLOAD_GROUP:
            count = db.update(ItemDownloadColumns.TABLE_NAME, values,
                    ItemDownloadColumns.GROUP_ID + "="
                            + ContentUris.parseId(uri) + addSelection,
                    whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notifies on the request URI even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count;
        // Built as in update: the URI's column term first, then the caller's selection in
        // parentheses.
        String addSelection = "";

        if (selection != null && selection.length() > 0) {
            addSelection = " AND (" + selection + ")";
        }

        switch (uriMatcher.match(uri)) {
        // With a null selection every row of the table is deleted.
        case ITEM_DOWNLOAD_ALL:
            count = db.delete(ItemDownloadColumns.TABLE_NAME, selection,
                    selectionArgs);
            break;
        case ITEM_DOWNLOAD_ID:
            count = db.delete(ItemDownloadColumns.TABLE_NAME,
                    ItemDownloadColumns._ID + "=" + ContentUris.parseId(uri)
                            + addSelection, selectionArgs);
            break;
        case ITEM_DOWNLOAD_ITEM:
            count = db.delete(ItemDownloadColumns.TABLE_NAME,
                    ItemDownloadColumns.ITEM_ID + "=" + ContentUris.parseId(uri)
                            + addSelection, selectionArgs);
            break;
        case ITEM_DOWNLOAD_GROUP:
            count = db.delete(ItemDownloadColumns.TABLE_NAME,
                    ItemDownloadColumns.GROUP_ID + "="
                            + ContentUris.parseId(uri) + addSelection,
                    selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * TABLE_NAME, GROUP and ITEM are private, so outside code reaches these rows only through the
     * URI builders below.
     */
    public static final class ItemDownloadColumns implements BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.contentapp.itemdownload";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.contentapp.itemdownload";

        private static final String TABLE_NAME = "item_downloads";
        /**
         * Path segments, not columns: they sit between the table name and the numeric id in the
         * item and group URIs.
         */
        private static final String GROUP = "group";
        private static final String ITEM = "item";

        public static final String TIME = "time";
        public static final String ITEM_ID = "item_id";
        public static final String GROUP_ID = "group_id";
        public static final String NAME = "name";
        public static final String ARTIST = "artist";
        public static final String TYPE = "type";
        public static final String COMPLETED = "completed";
        public static final String DOWNLOAD_URL = "download_url";
        public static final String DOWNLOAD_PATH = "download_path";
        public static final String PACKAGE_NAME = "package_name";
        public static final String DETAIL_URL = "detail_url";
        public static final String SHARE_URL = "share_url";
        public static final String PREVIEW_IMAGE_URL = "preview_image_url";
        public static final String PREVIEW_IMAGE = "preview_image";
        public static final String MIME_TYPE = "mime_type";
        public static final String FAILED = "failed";

        public static final String MARKET_VERSION = "market_version";

        /**
         * Source of the provider's projectionMap; a query can request only the names listed here.
         */
        public static final String PROJECTION[] = { _ID, TIME, ITEM_ID,
                GROUP_ID, NAME, ARTIST, DOWNLOAD_URL, DOWNLOAD_PATH,
                PACKAGE_NAME, DETAIL_URL, SHARE_URL, PREVIEW_IMAGE_URL,
                PREVIEW_IMAGE, MIME_TYPE, FAILED, COMPLETED, MARKET_VERSION };

        /**
         * Reads the authority through App's static context rather than a provider instance, so
         * callers without the provider can build URIs; the result must equal the authority
         * registered in init.
         */
        private static String getBaseUri() {
            String authority = App.getContext().getString(
                    R.string.base_package_name)
                    + BASE_NAME;
            return "content://" + authority + "/" + TABLE_NAME;
        }

        public static Uri getContentUri() {
            return Uri.parse(getBaseUri());
        }

        /**
         * Returns the prefix without an id; ContentUris.withAppendedId on it gives the shape
         * matched as ITEM_DOWNLOAD_ITEM.
         */
        public static Uri getItemUri() {
            return Uri.parse(getBaseUri() + "/" + ITEM);
        }

        /**
         * With an id appended this gives the shape matched as ITEM_DOWNLOAD_GROUP, which reads,
         * updates or deletes every row with that group_id.
         */
        public static Uri getGroupUri() {
            return Uri.parse(getBaseUri() + "/" + GROUP);
        }
    }
}
