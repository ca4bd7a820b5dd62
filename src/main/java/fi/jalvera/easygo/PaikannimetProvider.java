/*
 * Serves search suggestions for the system search box by turning remote place-name matches into
 * cursor rows. The URI matcher routes suggestion queries to getSuggestions, which calls
 * Paikannimet.getMatches and fills a MatrixCursor. Shortcut refresh URIs return null, and every
 * write operation throws. onCreate makes sure the shared Paikannimet instance is initialised
 * before queries arrive.
 */
package fi.jalvera.easygo;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class PaikannimetProvider extends ContentProvider {
	public static String AUTHORITY = "paikannimet";
	
	private static final int SEARCH_SUGGEST = 0;
	private static final int SHORTCUT_REFRESH = 1;
	private static final UriMatcher sURIMatcher = buildUriMatcher();
	/**
	 * Row layout filled by columnValuesOfWord; the values there must stay in this order.
	 */
	private static final String[] COLUMNS = 
		{
		"_id",								// must include this column
		SearchManager.SUGGEST_COLUMN_TEXT_1,
		SearchManager.SUGGEST_COLUMN_TEXT_2,
		"XCOORD",
		"YCOORD",
		SearchManager.SUGGEST_COLUMN_INTENT_DATA
		};

	/**
	 * The bare suggestion path and the path with a trailing query segment map to the same code,
	 * e.g. paikannimet/search_suggest_query/hel.
	 */
	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
		// to get definitions...
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
		// to refresh shortcuts...
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT_REFRESH);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SHORTCUT_REFRESH);
		return matcher;
	}

	@Override
	public boolean onCreate() {
		Resources resources = getContext().getResources();
		Paikannimet.getInstance().ensureLoaded(resources, getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Filtering and ordering come from the remote lookup, so any selection, selection
		// arguments or sort order is rejected.
		if (!TextUtils.isEmpty(selection)) {
			throw new IllegalArgumentException("selection not allowed for " + uri);
		}
		if (selectionArgs != null && selectionArgs.length != 0) {
			throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
		}
		if (!TextUtils.isEmpty(sortOrder)) {
			throw new IllegalArgumentException("sortOrder not allowed for " + uri);
		}
		switch (sURIMatcher.match(uri)) {
		case SEARCH_SUGGEST:
			String query = null;
			// The query text is the segment after the suggestion path; with only one segment it
			// stays null.
			if (uri.getPathSegments().size() > 1) {
				query = uri.getLastPathSegment().toLowerCase();
			}
			return getSuggestions(query, projection);
		case SHORTCUT_REFRESH:
			String shortcutId = null;
			if (uri.getPathSegments().size() > 1) {
				shortcutId = uri.getLastPathSegment();
			}
			return refreshShortcut(shortcutId, projection);
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	private Cursor getSuggestions(String query, String[] projection) {
		// A missing query becomes an empty string, so the remote lookup still runs.
		if (query == null) {
			query = "";
		} else {
			query = query.toLowerCase();
		}
		List<Paikannimet.Word> words = Paikannimet.getInstance().getMatches(query);

		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		// Row ids count from 0 in result order, filling the required _id column.
		long id=0;
		for (Paikannimet.Word word : words) {
			cursor.addRow(columnValuesOfWord(id++, word));
		}
		return cursor;
	}

	private Object[] columnValuesOfWord(long id, Paikannimet.Word word) {
		// Intent data packs the word and coordinates as word:x:y, e.g. Kyla:100:200.
		return new Object[] {id, word.word, word.definition, word.xcoord, word.ycoord, word.word+":"+word.xcoord+":"+word.ycoord};
	}

	/**
	 * Returns null whatever the shortcut id.
	 */
	private Cursor refreshShortcut(String shortcutId, String[] projection) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		// Uses the same matcher as query; an unmatched URI throws.
		switch (sURIMatcher.match(uri)) {
		case SEARCH_SUGGEST:
			return SearchManager.SUGGEST_MIME_TYPE;
		case SHORTCUT_REFRESH:
			return SearchManager.SHORTCUT_MIME_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The provider is read-only: insert, delete and update all throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
