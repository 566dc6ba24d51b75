/*
 * Serves the link_preferences table through a content provider addressed either as the whole table
 * or as one row by _id. onCreate fetches the database helper and fills the static URI matcher and
 * projection map that getType and the CRUD methods read, so it must come first. Queries, updates
 * and deletes on an _id URI put "_id=<n>" ahead of the caller's selection, while inserts go only
 * through the table URI and return the new row's URI. Each write notifies the content resolver,
 * which the cursors from query watch through their notification URI. LinkPreferenceColumns carries
 * the column names, MIME types and base URI.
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

public class LinkPreferencesProvider extends ContentProvider {

    private static final int PREFERENCE_ALL = 1;
    private static final int PREFERENCE_ID = 2;

    /**
     * Evaluates to ".LinkPreferencesProvider"; init and LinkPreferenceColumns.getBaseUri both
     * append it to base_package_name, keeping built URIs in line with the matcher.
     */
    private static String BASE_NAME = "."
            + LinkPreferencesProvider.class.getSimpleName();

    /**
     * Static and null until onCreate; each provider instance replaces it in init.
     */
    private static UriMatcher uriMatcher;

    /**
     * Each PROJECTION column mapped to itself, so queries can name only _id, title, text and link.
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

        // NO_MATCH makes any path other than "link_preferences" or "link_preferences/<number>"
        // return -1 and reach each method's default branch.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, LinkPreferenceColumns.TABLE_NAME,
                PREFERENCE_ALL);
        uriMatcher.addURI(authority, LinkPreferenceColumns.TABLE_NAME + "/#",
                PREFERENCE_ID);

        projectionMap = new HashMap<String, String>();

        for (String column : LinkPreferenceColumns.PROJECTION) {
            projectionMap.put(column, column);
        }

    }

    @Override
    public String getType(Uri uri) {
        String type;
        switch (uriMatcher.match(uri)) {
        case PREFERENCE_ALL:
            type = LinkPreferenceColumns.CONTENT_TYPE;
            break;
        case PREFERENCE_ID:
            type = LinkPreferenceColumns.CONTENT_ITEM_TYPE;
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

        // On an _id URI the id term is ANDed with the caller's selection by SQLiteQueryBuilder, so
        // ".../link_preferences/4" returns at most that row.
        switch (uriMatcher.match(uri)) {
        case PREFERENCE_ALL:
            queryBuilder.setTables(LinkPreferenceColumns.TABLE_NAME);
            queryBuilder.setProjectionMap(projectionMap);
            break;
        case PREFERENCE_ID:
            queryBuilder.setTables(LinkPreferenceColumns.TABLE_NAME);
            queryBuilder.setProjectionMap(projectionMap);
            queryBuilder.appendWhere(LinkPreferenceColumns._ID + "="
                    + ContentUris.parseId(uri));
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null /* groupBy */, null /* having */, sortOrder);
        // Lets the notifyChange calls in the write methods tell this cursor its data changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long rowId;

        // An _id URI is not a valid insert target and breaks out to the exception.
        switch (uriMatcher.match(uri)) {
        case PREFERENCE_ALL:
            rowId = db.insert(LinkPreferenceColumns.TABLE_NAME, null, values);
            // A -1 result from SQLiteDatabase.insert skips this block and also ends in the
            // IllegalArgumentException below.
            if (rowId > 0) {
                Uri res = ContentUris.withAppendedId(
                        LinkPreferenceColumns.getContentUri(), rowId);
                getContext().getContentResolver().notifyChange(res, null);
                return res;
            }
            break;
        case PREFERENCE_ID:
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
        // Wrapped in parentheses so the caller's clause binds as one unit after the id term, e.g.
        // "_id=4 AND (title=?)".
        String addSelection = "";

        if (where != null && where.length() > 0) {
            addSelection = " AND (" + where + ")";
        }

        switch (uriMatcher.match(uri)) {
        // On the table URI the clause goes through unchanged; null updates every row.
        case PREFERENCE_ALL:
            count = db.update(LinkPreferenceColumns.TABLE_NAME, values, where,
                    whereArgs);
            break;

        case PREFERENCE_ID:
            count = db.update(LinkPreferenceColumns.TABLE_NAME, values,
                    LinkPreferenceColumns._ID + "=" + ContentUris.parseId(uri)
                            + addSelection, whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Fires on the request URI whatever the count, including zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count;
        String addSelection = "";

        if (selection != null && selection.length() > 0) {
            // Same parenthesised suffix as in update, used only for the _id case.
            addSelection = " AND (" + selection + ")";
        }

        switch (uriMatcher.match(uri)) {
        case PREFERENCE_ALL:
            // A null selection here removes every link preference.
            count = db.delete(LinkPreferenceColumns.TABLE_NAME, selection,
                    selectionArgs);
            break;
        case PREFERENCE_ID:
            count = db.delete(LinkPreferenceColumns.TABLE_NAME,
                    LinkPreferenceColumns._ID + "=" + ContentUris.parseId(uri)
                            + addSelection, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * TABLE_NAME is private, so outside code addresses this table only through getContentUri.
     */
    public static final class LinkPreferenceColumns implements BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.contentapp.linkpreference";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.contentapp.linkpreference";

        private static final String TABLE_NAME = "link_preferences";

        public static final String TITLE = "title";
        public static final String TEXT = "text";
        public static final String LINK = "link";

        /**
         * Source of the provider's projectionMap; a column missing here cannot be requested by
         * name.
         */
        public static final String PROJECTION[] = { _ID, TITLE, TEXT, LINK };

        /**
         * Uses App's static context, so the URI can be built without a provider instance; the
         * authority must match the one registered in init.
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
