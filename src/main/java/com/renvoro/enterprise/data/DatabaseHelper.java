/*
 * Defines the SQLite schema for the local store and hands out one shared SQLiteOpenHelper over it.
 * The store holds configuration, assigned and enforced policies with their properties, software, a
 * transaction log, and actions with their properties. Each CREATE statement is built once with
 * String.format from the package-visible table and column constants. Android calls onConfigure on
 * every open to turn on foreign keys, then calls onCreate for a new file or onUpgrade when the
 * stored version is below mDatabaseVersion.
 */
package com.renvoro.enterprise.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvoro.enterprise.utils.Logger;

import java.io.File;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static Logger mLogger = Logger.getLogger(DatabaseHelper.class);

    static final String mDatabaseName = "Avalanche.db";
    /**
     * Raising this makes Android call onUpgrade for existing files; onUpgrade only knows the step
     * from 1 to 2.
     */
    static final int mDatabaseVersion = 2;
    /**
     * Set once by getInstance and then shared by every caller.
     */
    private static DatabaseHelper mInstance;
    /**
     * Taken from whichever context the first getInstance call passed; used only to locate the
     * database file.
     */
    private Context mContext;

    // SQLite database support
    static final String TABLE_NAME_ASSIGNED_POLICIES = "assigned_policy";
    static final String TABLE_NAME_ASSIGNED_POLICIES_PROPERTIES = "assigned_policy_property";
    static final String TABLE_NAME_ENFORCED_POLICIES = "enforced_policy";
    static final String TABLE_NAME_ENFORCED_POLICIES_PROPERTIES = "enforced_policy_property";
    static final String TABLE_NAME_CONFIG = "configuration";
    static final String TABLE_NAME_SOFTWARE = "software";
    static final String TABLE_NAME_TRANSACTION_LOG = "transaction_log";
    static final String TABLE_NAME_ACTIONS = "actions";
    static final String TABLE_NAME_ACTION_PROPERTIES = "action_properties";

    // Common search fields
    static final String KEY_NAME = "name";
    static final String KEY_VALUE = "value";
    static final String KEY_TIMESTAMP = "timestamp";
    static final String KEY_DESCRIPTION = "description";

    // PRIMARY KEY for all tables is row id
    static final String KEY_ROWID = "_id";

    // host to device transaction log keys
    static final String KEY_TRANS_ACTION = "action";
    static final String KEY_TRANS_DETAILS = "details";
    static final String KEY_TRANS_RESULT = "result";

    // software table keys
    static final String KEY_PACKAGENAME = "package_name";
    static final String KEY_APPNAME = "app_name";
    static final String KEY_VERSION = "version";
    static final String KEY_SIZE = "size";
    static final String KEY_STATUS = "status";

    // policy table keys
    static final String KEY_REVISION = "revision";
    static final String KEY_PAYLOAD_IID = "payload_iid";
    static final String KEY_PRIORITY = "priority";

    // ACTION table keys
    static final String KEY_TYPE = "type";
    static final String KEY_CATALOG_ID = "catalog_id";
    static final String KEY_START_TIME = "start_time";

    static final String KEY_POLICY_ID = "policy_id";
    static final String KEY_ACTION_ID = "action_id";

    /**
     * Arguments fill the %s slots in order, so the column list must line up with the type list;
     * for example, KEY_PRIORITY fills the sixth slot and becomes an INTEGER column. The row id is
     * a plain INTEGER PRIMARY KEY without AUTOINCREMENT, so callers may supply their own ids.
     */
    private static final String CREATE_TABLE_ASSIGNED_POLICIES = String.format(Locale.US,
            "CREATE TABLE %s  ( "
                    + "%s INTEGER PRIMARY KEY, "
                    + "%s TEXT NOT NULL, "
                    + "%s TEXT NOT NULL, "
                    + "%s INTEGER, "
                    + "%s TEXT, "
                    + "%s INTEGER, "
                    + "%s TEXT NOT NULL );",

            TABLE_NAME_ASSIGNED_POLICIES,
            KEY_ROWID,
            KEY_NAME,
            KEY_DESCRIPTION,
            KEY_REVISION,
            KEY_PAYLOAD_IID,
            KEY_PRIORITY,
            KEY_TIMESTAMP
    );

    /**
     * Each property row points at its policy through policy_id. ON DELETE CASCADE removes the
     * properties when their policy row is deleted, which only takes effect because onConfigure
     * enables foreign keys.
     */
    private static final String CREATE_TABLE_ASSIGNED_POLICIES_PROPERTIES = String.format(Locale.US,
            "CREATE TABLE %s  ( "
                    + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "%s TEXT NOT NULL, "
                    + "%s TEXT, "
                    + "%s INTEGER, "
                    + "FOREIGN KEY( %s ) REFERENCES %s ( %s ) ON DELETE CASCADE );",

            TABLE_NAME_ASSIGNED_POLICIES_PROPERTIES,
            KEY_ROWID,
            KEY_NAME,
            KEY_VALUE,
            KEY_POLICY_ID,
            KEY_POLICY_ID,
            TABLE_NAME_ASSIGNED_POLICIES,
            KEY_ROWID
    );

    /**
     * Same shape as the assigned policy table, but with no priority column.
     */
    private static final String CREATE_TABLE_ENFORCED_POLICIES = String.format(Locale.US,
            "CREATE TABLE %s  ( "
                    + "%s INTEGER PRIMARY KEY, "
                    + "%s TEXT NOT NULL, "
                    + "%s TEXT NOT NULL, "
                    + "%s INTEGER, "
                    + "%s TEXT, "
                    + "%s TEXT NOT NULL );",

            TABLE_NAME_ENFORCED_POLICIES,
            KEY_ROWID,
            KEY_NAME,
            KEY_DESCRIPTION,
            KEY_REVISION,
            KEY_PAYLOAD_IID,
            KEY_TIMESTAMP
    );

    /**
     * Like the assigned property table, plus a per-property status, and cascading from enforced
     * policies.
     */
    private static final String CREATE_TABLE_ENFORCED_POLICIES_PROPERTIES = String.format(Locale.US,
            "CREATE TABLE %s  ( "
                    + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "%s TEXT NOT NULL, "
                    + "%s TEXT, "
                    + "%s INTEGER, "
                    + "%s INTEGER, "
                    + "FOREIGN KEY( %s ) REFERENCES %s ( %s ) ON DELETE CASCADE );",

            TABLE_NAME_ENFORCED_POLICIES_PROPERTIES,
            KEY_ROWID,
            KEY_NAME,
            KEY_VALUE,
            KEY_POLICY_ID,
            KEY_STATUS,
            KEY_POLICY_ID,
            TABLE_NAME_ENFORCED_POLICIES,
            KEY_ROWID
    );

    /**
     * There is no UNIQUE constraint on name, so the table itself allows more than one row per
     * name.
     */
    private static final String CREATE_TABLE_CONFIG = String.format(Locale.US,
            "CREATE TABLE %s  ( "
                    + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "%s TEXT NOT NULL, "
                    + "%s TEXT, "
                    + "%s TEXT NOT NULL );",

            TABLE_NAME_CONFIG,
            KEY_ROWID,
            KEY_NAME,
            KEY_VALUE,
            KEY_TIMESTAMP
    );

    private static final String CREATE_TABLE_SOFTWARE = String.format(Locale.US,
            "CREATE TABLE %s  ( "
                    + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "%s TEXT NOT NULL, "
                    + "%s TEXT NOT NULL, "
                    + "%s TEXT NOT NULL, "
                    + "%s INTEGER NOT NULL );",

            TABLE_NAME_SOFTWARE,
            KEY_ROWID,
            KEY_PACKAGENAME,
            KEY_APPNAME,
            KEY_VERSION,
            KEY_SIZE
    );

    private static final String CREATE_TABLE_TRANSACTION_LOG = String.format(Locale.US,
            "CREATE TABLE %s  ( "
                    + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "%s TEXT NOT NULL, "
                    + "%s TEXT, "
                    + "%s TEXT, "
                    + "%s TEXT NOT NULL );",

            TABLE_NAME_TRANSACTION_LOG,
            KEY_ROWID,
            KEY_TRANS_ACTION,
            KEY_TRANS_DETAILS,
            KEY_TRANS_RESULT,
            KEY_TIMESTAMP
    );

    /**
     * status falls back to 0 when an insert omits it. The declared type LONG gets NUMERIC affinity
     * in SQLite, so integer start times are still stored as integers.
     */
    private static final String CREATE_TABLE_ACTIONS = String.format(Locale.US,
            "CREATE TABLE %s  ( "
                    + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "%s TEXT NOT NULL, "
                    + "%s INTEGER NOT NULL, "
                    + "%s INTEGER NOT NULL DEFAULT 0, "
                    + "%s LONG NOT NULL );",

            TABLE_NAME_ACTIONS,
            KEY_ROWID,
            KEY_CATALOG_ID,
            KEY_TYPE,
            KEY_STATUS,
            KEY_START_TIME
    );

    /**
     * Serves lookups and ordering of actions by start_time.
     */
    private static final String CREATE_ACTIONS_INDEX = String.format(Locale.US,
            "CREATE INDEX idx_actions_start ON %s(%s);",

            TABLE_NAME_ACTIONS,
            KEY_START_TIME
    );

    /**
     * This foreign key has no cascade, so while foreign keys are on, deleting an action that still
     * has property rows fails. Its properties must be deleted first.
     */
    private static final String CREATE_TABLE_ACTION_PROPERTIES = String.format(Locale.US,
            "CREATE TABLE %s  ( "
                    + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "%s TEXT NOT NULL, "
                    + "%s TEXT, "
                    + "%s INTEGER NOT NULL, "
                    + "FOREIGN KEY( %s ) REFERENCES %s ( %s ) );",

            TABLE_NAME_ACTION_PROPERTIES,
            KEY_ROWID,
            KEY_NAME,
            KEY_VALUE,
            KEY_ACTION_ID,
            KEY_ACTION_ID,
            TABLE_NAME_ACTIONS,
            KEY_ROWID
    );

    /**
     * The composite index serves lookups by action_id alone and by action_id plus name.
     */
    private static final String CREATE_ACTION_PROPERTIES_INDEX = String.format(Locale.US,
            "CREATE INDEX idx_action_props_1 ON %s(%s,%s);",

            TABLE_NAME_ACTION_PROPERTIES,
            KEY_ACTION_ID,
            KEY_NAME
    );

    /**
     * Private, so getInstance is the only way to build the helper. A null cursor factory selects
     * the default one.
     */
    private DatabaseHelper(Context context) {
        super(context, mDatabaseName, null, mDatabaseVersion);
        this.mContext = context;
        mLogger.info(
                String.format(Locale.US,
                        "%s : %s - %d",
                        Logger.getMethodName(2),
                        mDatabaseName,
                        mDatabaseVersion));
    }

    /**
     * Only resolves where the file lives or will live; it does not open or create the database.
     */
    public File getDatabasePath() {
        return mContext.getDatabasePath(mDatabaseName);
    }

    /**
     * The first call builds the helper; later calls share it and its connection.
     */
    static synchronized DatabaseHelper getInstance(Context context) {
        // synchronized keeps two threads from building two helpers. The context passed on later
        // calls is ignored.
        if (mInstance == null) {
            mInstance = new DatabaseHelper(context);
        }
        return mInstance;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Foreign keys are off by default in SQLite. Enabling them here, on every open and before
        // onCreate or onUpgrade, makes the cascade and reference rules hold on each connection.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        mLogger.info(
                String.format(Locale.US,
                        "%s : %s - %d",
                        Logger.getMethodName(2),
                        mDatabaseName,
                        mDatabaseVersion));
        try {
            // Parent tables are created before the tables that reference them, and each index is
            // created only after its table exists.
            db.execSQL(CREATE_TABLE_CONFIG);
            db.execSQL(CREATE_TABLE_ASSIGNED_POLICIES);
            db.execSQL(CREATE_TABLE_ASSIGNED_POLICIES_PROPERTIES);
            db.execSQL(CREATE_TABLE_ENFORCED_POLICIES);
            db.execSQL(CREATE_TABLE_ENFORCED_POLICIES_PROPERTIES);
            db.execSQL(CREATE_TABLE_SOFTWARE);
            db.execSQL(CREATE_TABLE_TRANSACTION_LOG);
            db.execSQL(CREATE_TABLE_ACTIONS);
            db.execSQL(CREATE_TABLE_ACTION_PROPERTIES);
            db.execSQL(CREATE_ACTIONS_INDEX);
            db.execSQL(CREATE_ACTION_PROPERTIES_INDEX);
        } catch (Exception e) {
            mLogger.error(Logger.getMethodName(2) + " Unable to create database", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        mLogger.info(String.format(Locale.US,
                "%s : From %d to %d",
                Logger.getMethodName(2),
                oldVersion,
                newVersion));

        // Only upgrades change the schema here; equal or lower versions fall through untouched.
        if (newVersion > oldVersion) {
            // **** Version 1 to Version 2 **** //
            if (oldVersion == 1) {
                // The action table is created before the table that references it and before both
                // indexes.
                db.execSQL(CREATE_TABLE_ACTIONS);
                db.execSQL(CREATE_TABLE_ACTION_PROPERTIES);
                db.execSQL(CREATE_ACTIONS_INDEX);
                db.execSQL(CREATE_ACTION_PROPERTIES_INDEX);
            }
        }
    }
}
