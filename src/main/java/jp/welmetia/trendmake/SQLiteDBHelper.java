/*
 * Opens app_manasys.db at version 1, creating eight tables on first open from the public column
 * arrays. Those same arrays serve as query projections, and readers index into them by position.
 * Callers either build a helper per use or share the process-wide one from getInstance.
 */
package jp.welmetia.trendmake;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database. Readers take cursor columns by index, so each column list keeps the
 * order of its table.
 */
public class SQLiteDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "app_manasys.db";
    /**
     * Raising this number runs onUpgrade, which leaves the existing tables unchanged.
     */
    private static final int DB_VERSION = 1;
    /**
     * Created lazily under the class lock in getInstance and kept for the life of the process.
     */
    private static SQLiteDBHelper instance;

    /**
     * Indexes 2 to 8 are read by position in AppBaseActivity.setArticleArray, and the type column
     * is matched as text against the article kind.
     */
    public static final String[] COLUMN_LIST = {"_id", "type", "post_id", "post_title", "post_content",
            "post_use", "post_slug", "post_image", "post_date", "start", "end", "list_title", "repletion"};
    public static final String[] COLUMN_LIST_USER = {"_id", "device_token", "register_date"};
    public static final String[] COLUMN_LIST_STAMP_TABLE = {"_id", "stamp_no", "table_row", "table_column",
            "get_flag", "use_flag", "use_display", "shop_no", "register_date"};
    public static final String[] COLUMN_LIST_STAMP_POINT = {"_id", "stamp_point", "register_date"};
    public static final String[] COLUMN_LIST_ATTRIBUTE_LIST = {"_id", "attribute_base_id", "attribute_type",
            "attribute_key", "attribute_name"};
    public static final String[] COLUMN_LIST_ATTRIBUTE_SELECT_OPTION = {"_id", "attribute_key", "option_value",
            "option_name"};
    public static final String[] COLUMN_LIST_CUSTOMER_INFO = {"_id", "attribute_key", "attribute_value",
            "attribute_type", "attribute_name"};
    public static final String[] COLUMN_LIST_MEMO = {"_id", "memo_title", "memo_img_path", "memo_text",
            "memo_register_date"};

    public SQLiteDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    // Background tasks share this helper and never close it.
    public static synchronized SQLiteDBHelper getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the shared helper keeps no activity alive.
            instance = new SQLiteDBHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not yet exist. Each list must start with _id,
        // because createTable skips index 0.
        createTable(db, "tblAppManasys", COLUMN_LIST);
        createTable(db, "tblAppManasysUser", COLUMN_LIST_USER);
        createTable(db, "tblAppManasysStampTable", COLUMN_LIST_STAMP_TABLE);
        createTable(db, "tblAppManasysStampPoint", COLUMN_LIST_STAMP_POINT);
        createTable(db, "tblAppManasysAttributeList", COLUMN_LIST_ATTRIBUTE_LIST);
        createTable(db, "tblAppManasysAttributeSelectOption", COLUMN_LIST_ATTRIBUTE_SELECT_OPTION);
        createTable(db, "tblAppManasysCustomerInfo", COLUMN_LIST_CUSTOMER_INFO);
        createTable(db, "tblAppManasysMemo", COLUMN_LIST_MEMO);
    }

    // Column 0 is the row id; every other column is nullable TEXT.
    private void createTable(SQLiteDatabase db, String table, String[] columns) {
        // Example: COLUMN_LIST_STAMP_POINT yields CREATE TABLE tblAppManasysStampPoint (_id
        // INTEGER PRIMARY KEY AUTOINCREMENT, stamp_point TEXT, register_date TEXT).
        StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 1; i < columns.length; i++) {
            sql.append(", ").append(columns[i]).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
