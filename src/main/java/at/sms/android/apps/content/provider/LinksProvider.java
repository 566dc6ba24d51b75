/*
 * Serves the links table as a content provider with two URI shapes, the table and a single row by
 * _id. onCreate stores the database helper and fills the static matcher and projection map, and
 * every other method depends on that having happened. query, update and delete turn an _id URI
 * into an "_id=<n>" term combined with the caller's selection; insert accepts only the table URI.
 * Changes are broadcast through the content resolver, and query cursors subscribe to their own
 * request URI.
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

/**
 * Content provider for the links table. The authority is the base_package_name string plus
 * ".LinksProvider".
 */
public class LinksProvider extends ContentProvider {

    /**
     * Codes the matcher returns; anything else is NO_MATCH and lands in the default branches that
     * throw.
     */
    private static final int LINK_ALL = 1;
    private static final int LINK_ID = 2;

    /**
     * The ".LinksProvider" suffix shared by init and LinkColumns.getBaseUri, which keeps built
     * URIs matching the registered patterns.
     */
    private static String BASE_NAME = "."
            + LinksProvider.class.getSimpleName();

    /**
     * Static, filled in init; methods called before onCreate would find it null.
     */
    private static UriMatcher uriMatcher;

    /**
     * Maps _id, text, url and browser to themselves, limiting query projections to those names; a
     * null projection returns all four.
     */
    private static HashMap<String, String> projectionMap;

    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = DatabaseHelper.getInstance(getContext());

        init();
        return true;
    }

    private void init() {
        String authority = getContext().getString(R.string.base_package_name)
                + BASE_NAME;

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, LinkColumns.TABLE_NAME,
                LINK_ALL);
        // "#" accepts only digits, so ".../links/9" is LINK_ID while ".../links/abc" is unmatched.
        uriMatcher.addURI(authority, LinkColumns.TABLE_NAME + "/#",
                LINK_ID);

        projectionMap = new HashMap<String, String>();

        for (String column : LinkColumns.PROJECTION) {
            projectionMap.put(column, column);
        }

    }

    @Override
    public String getType(Uri uri) {
        String type;
        switch (uriMatcher.match(uri)) {
        case LINK_ALL:
            type = LinkColumns.CONTENT_TYPE;
            break;
        case LINK_ID:
            type = LinkColumns.CONTENT_ITEM_TYPE;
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

        // parseId takes the last path segment, so ".../links/9" adds "_id=9", which the builder
        // ANDs with any caller selection.
        switch (uriMatcher.match(uri)) {
        case LINK_ALL:
            queryBuilder.setTables(LinkColumns.TABLE_NAME);
            queryBuilder.setProjectionMap(projectionMap);
            break;
        case LINK_ID:
            queryBuilder.setTables(LinkColumns.TABLE_NAME);
            queryBuilder.setProjectionMap(projectionMap);
            queryBuilder.appendWhere(LinkColumns._ID + "="
                    + ContentUris.parseId(uri));
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null /* groupBy */, null /* having */, sortOrder);
        // Subscribes the cursor to the request URI so writes through this provider can prompt a
        // requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long rowId;

        // Inserting at an _id URI is refused by breaking out to the exception.
        switch (uriMatcher.match(uri)) {
        case LINK_ALL:
            rowId = db.insert(LinkColumns.TABLE_NAME, null, values);
            // A failed insert returns -1, skips this block and raises the same
            // IllegalArgumentException as an unmatched URI.
            if (rowId > 0) {
                Uri res = ContentUris.withAppendedId(
                        LinkColumns.getContentUri(), rowId);
                getContext().getContentResolver().notifyChange(res, null);
                return res;
            }
            break;
        case LINK_ID:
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
        // Parenthesised caller clause for the _id case, e.g. id 9 with "browser=?" becomes "_id=9
        // AND (browser=?)".
        String addSelection = "";

        if (where != null && where.length() > 0) {
            addSelection = " AND (" + where + ")";
        }

        switch (uriMatcher.match(uri)) {
        case LINK_ALL:
            // Table-wide update with the caller's clause as given; null touches every row.
            count = db.update(LinkColumns.TABLE_NAME, values, where,
                    whereArgs);
            break;

        case LINK_ID:
            count = db.update(LinkColumns.TABLE_NAME, values,
                    LinkColumns._ID + "=" + ContentUris.parseId(uri)
                            + addSelection, whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notification goes out on the request URI even if nothing matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count;
        // Built the same way as in update and used only by the _id case.
        String addSelection = "";

        if (selection != null && selection.length() > 0) {
            addSelection = " AND (" + selection + ")";
        }

        switch (uriMatcher.match(uri)) {
        case LINK_ALL:
            count = db.delete(LinkColumns.TABLE_NAME, selection,
                    selectionArgs);
            break;
        case LINK_ID:
            count = db.delete(LinkColumns.TABLE_NAME,
                    LinkColumns._ID + "=" + ContentUris.parseId(uri)
                            + addSelection, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * TABLE_NAME stays private; the table is reached from outside only through getContentUri.
     */
    public static final class LinkColumns implements BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.contentapp.link";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.contentapp.link";

        private static final String TABLE_NAME = "links";

        public static final String TEXT = "text";
        public static final String URL = "url";
        public static final String BROWSER = "browser";

        /**
         * Feeds the provider's projectionMap, so these are the only names a query may request.
         */
        public static final String PROJECTION[] = { _ID, TEXT, URL, BROWSER };

        /**
         * Reads the authority through App's static context so callers need no provider instance;
         * it must stay in step with init.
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
    }
}
