/*
 * Exposes the product group table and a downloads view through a content provider whose authority
 * is the base_package_name string resource plus the class's simple name. onCreate fetches the
 * shared DatabaseHelper and builds the static URI matcher and column map. Every query, insert,
 * update, delete and getType call first matches the URI against that matcher, and an unrecognised
 * URI ends in IllegalArgumentException. Reads go through SQLiteQueryBuilder with the identity
 * column map, and writes notify the content resolver so cursors registered by query hear about
 * changes. ProductGroupColumns supplies the column names, MIME types and the URIs clients use.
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
import java.util.List;

public class ProductGroupsProvider extends ContentProvider {

    private static final int GROUP_ALL = 1;

    private static final int GROUP_ID = 2;

    private static final int GROUP_CLASS_SUBTYPE = 3;

    private static final int GROUP_DOWNLOADS = 4;

    /**
     * Suffix appended to the base_package_name resource to form the authority, so a base of P
     * gives P.ProductGroupsProvider. init and getBaseUri must build the authority the same way, or
     * the matcher will not accept the URIs clients are given.
     */
    private static String BASE_NAME = "." + ProductGroupsProvider.class.getSimpleName();

    /**
     * Static, yet rebuilt by init on each onCreate, so every URI-handling method depends on
     * onCreate having run first.
     */
    private static UriMatcher uriMatcher;

    /**
     * Identity map from each PROJECTION column to itself. SQLiteQueryBuilder translates requested
     * column names through it, and a null projection then selects every mapped column.
     */
    private static HashMap<String, String> projectionMap;

    private DatabaseHelper dbHelper;

    /**
     * Column names, MIME types and URI builders for the product_groups table, with _ID taken from
     * BaseColumns.
     */
    public static final class ProductGroupColumns implements BaseColumns {

        /**
         * MIME type for a single product group.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.contentapp.productgroup";

        /**
         * MIME type for lists of product groups.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.contentapp.productgroup";

        private static final String TABLE_NAME = "product_groups";

        /**
         * Database view read for the downloads URI, using the same column map as the table.
         */
        private static final String DOWNLOADS_VIEW_NAME = "download_groups";

        /**
         * Last path segment of the downloads URI; it must equal the literal in init's pattern
         * product_groups/download.
         */
        private static final String DOWNLOAD_GROUPS = "download";

        /**
         * Column list callers can use, and also the source of the provider's projection map, so a
         * column added here becomes queryable through the provider.
         */
        public static final String[] PROJECTION = { _ID, ProductGroupColumns.TYPE, ProductGroupColumns.NAME,
                ProductGroupColumns.URL, ProductGroupColumns.SEARCH_URL, ProductGroupColumns.NEXT_URL,
                ProductGroupColumns.CLASS_ID, ProductGroupColumns.SUBTYPE_ID, ProductGroupColumns.SORTORDER,
                ProductGroupColumns.DELETED, ProductGroupColumns.CATEGORY_ID, ProductGroupColumns.PRODUCT_KEY };

        public static final String TYPE = "type";

        public static final String NAME = "name";

        public static final String URL = "url";

        public static final String SEARCH_URL = "search_url";

        public static final String CLASS_ID = "class_id";

        public static final String SUBTYPE_ID = "subtype_id";

        public static final String SORTORDER = "sortorder";

        public static final String PRODUCT_KEY = "product_key";

        public static final String DELETED = "deleted";

        public static final String CATEGORY_ID = "category_id";

        public static final String NEXT_URL = "next_url";

        private static String getBaseUri() {
            String authority = App.getContext().getString(R.string.base_package_name)
                    + ProductGroupsProvider.BASE_NAME;
            return "content://" + authority + "/" + ProductGroupColumns.TABLE_NAME;
        }

        public static Uri getContentUri() {
            return Uri.parse(getBaseUri());
        }

        public static Uri getDownloadsUri() {
            return Uri.parse(getBaseUri() + "/" + ProductGroupColumns.DOWNLOAD_GROUPS);
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = DatabaseHelper.getInstance(getContext());
        init();
        // Setup has finished: the matcher and projection map are built, so the provider reports it
        // loaded.
        return true;
    }

    /**
     * Registers the four URI shapes and fills the projection map. Both are static, so a later
     * provider instance replaces what an earlier one built.
     */
    private void init() {
        String authority = getContext().getString(R.string.base_package_name) + BASE_NAME;
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "product_groups", GROUP_ALL);
        uriMatcher.addURI(authority, "product_groups/#", GROUP_ID);
        // Example: product_groups/12/3 matches here, and query reads 12 as class_id and 3 as
        // subtype_id.
        uriMatcher.addURI(authority, "product_groups/#/#", GROUP_CLASS_SUBTYPE);
        // The literal segment download is not numeric, so it never matches the product_groups/#
        // pattern above and reaches only this code.
        uriMatcher.addURI(authority, "product_groups/download", GROUP_DOWNLOADS);

        projectionMap = new HashMap<String, String>();
        for (String column : ProductGroupColumns.PROJECTION) {
            projectionMap.put(column, column);
        }
    }

    /**
     * Returns the directory type for the whole table and for the downloads view, and the item type
     * for a single id and for a class/subtype pair.
     */
    @Override
    public String getType(Uri uri) {
        String result = null;
        switch (uriMatcher.match(uri)) {
        case GROUP_DOWNLOADS:
            result = ProductGroupColumns.CONTENT_TYPE;
            break;
        case GROUP_ALL:
            result = ProductGroupColumns.CONTENT_TYPE;
            break;

        case GROUP_CLASS_SUBTYPE:
            result = ProductGroupColumns.CONTENT_ITEM_TYPE;
            break;

        case GROUP_ID:
            result = ProductGroupColumns.CONTENT_ITEM_TYPE;
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
        case GROUP_ALL:
            queryBuilder.setTables(ProductGroupColumns.TABLE_NAME);
            queryBuilder.setProjectionMap(projectionMap);
            break;

        case GROUP_ID:
            queryBuilder.setTables(ProductGroupColumns.TABLE_NAME);
            queryBuilder.setProjectionMap(projectionMap);
            // parseId reads the last path segment, so product_groups/7 adds _id=7 ahead of the
            // caller's selection.
            queryBuilder.appendWhere(ProductGroupColumns._ID + "=" + ContentUris.parseId(uri));
            break;

        case GROUP_CLASS_SUBTYPE:
            // The segments are product_groups, the class id and the subtype id, so indexes 1 and 2
            // hold the two values that the # patterns limit to digits.
            List<String> groupIds = uri.getPathSegments();

            queryBuilder.setTables(ProductGroupColumns.TABLE_NAME);
            queryBuilder.setProjectionMap(projectionMap);
            queryBuilder.appendWhere(ProductGroupColumns.CLASS_ID + "=" + groupIds.get(1) + " AND "
                    + ProductGroupColumns.SUBTYPE_ID + "=" + groupIds.get(2));

            break;

        case GROUP_DOWNLOADS:
            // The view is read through the same projection map, so it answers to the same column
            // names as the table.
            queryBuilder.setTables(ProductGroupColumns.DOWNLOADS_VIEW_NAME);
            queryBuilder.setProjectionMap(projectionMap);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor on the request URI, so a notifyChange on that URI or on a parent
        // such as the table URI tells it to refresh.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
        case GROUP_ALL:
            long rowId = db.insert(ProductGroupColumns.TABLE_NAME, null, values);
            if (rowId > 0) {
                Uri result = ContentUris.withAppendedId(ProductGroupColumns.getContentUri(), rowId);
                // Notifies the table URI, which reaches the new row's URI and the class/subtype and
                // downloads URIs below it as well.
                getContext().getContentResolver().notifyChange(ProductGroupColumns.getContentUri(), null);
                return result;
            }
            break;
        }

        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String addSelection = "";
        if (selection != null && selection.length() > 0) {
            addSelection = " AND (" + selection + ")";
        }

        int count;

        switch (uriMatcher.match(uri)) {

        case GROUP_ALL:
            count = db.update(ProductGroupColumns.TABLE_NAME, values, selection, selectionArgs);
            break;

        case GROUP_ID:
            String groupId = "" + ContentUris.parseId(uri);
            count = db.update(ProductGroupColumns.TABLE_NAME, values, ProductGroupColumns._ID + "=" + groupId
                    + addSelection, selectionArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies the URI that was written even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String addSelection = "";
        if (selection != null && selection.length() > 0) {
            addSelection = " AND (" + selection + ")";
        }

        int count;

        switch (uriMatcher.match(uri)) {

        case GROUP_ALL:
            count = db.delete(ProductGroupColumns.TABLE_NAME, selection, selectionArgs);
            break;

        case GROUP_ID:
            String groupId = "" + ContentUris.parseId(uri);
            count = db.delete(ProductGroupColumns.TABLE_NAME, ProductGroupColumns._ID + "=" + groupId + addSelection,
                    selectionArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
