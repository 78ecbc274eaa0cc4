/*
 * Stores device-management state in SQLite through one writable handle. The state is key/value
 * configuration rows, scheduled actions with named properties, and assigned and enforced policies,
 * each with property rows linked to them by an action or policy id. The private insert, update and
 * delete helpers check the table name and the handle, catch and log database exceptions, and
 * return -1, false or 0 instead of throwing. The typed methods build ContentValues and where
 * clauses and pass them through those helpers. Writing a parent row comes first, and its id then
 * drives a reconcile pass: property rows missing from the supplied set are deleted and the rest
 * are inserted or updated. The configuration table also backs the string preference calls, so
 * preference reads and writes go through getConfigurationValue and setConfiguration.
 */
package com.renvoro.enterprise.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.preference.PreferenceDataStore;

import com.renvoro.enterprise.beans.Action;
import com.renvoro.enterprise.beans.ActionProperty;
import com.renvoro.enterprise.beans.AssignedPolicy;
import com.renvoro.enterprise.beans.AssignedPolicyProperty;
import com.renvoro.enterprise.beans.EnforcedPolicy;
import com.renvoro.enterprise.beans.EnforcedPolicyProperty;
import com.renvoro.enterprise.beans.FirebaseConfiguration;
import com.renvoro.enterprise.beans.IPolicy;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Extends PreferenceDataStore so preference screens can keep string values in the configuration
 * table. Only getString and putString are overridden here, so the other typed preference accessors
 * keep the base class defaults. One instance holds one database handle, and every method on the
 * instance works through it.
 */
public class PropertyStore extends PreferenceDataStore {
    /**
     * Static, so one logger is shared by every instance.
     */
    private static Logger mLogger = Logger.getLogger(PropertyStore.class);

    /**
     * Assigned by initializeDatabase in the constructor and again by clearDbAndRecreate. The
     * generic helpers and the single-property lookups treat null as a failure and log it. The list
     * queries and reconcile methods call it directly.
     */
    private SQLiteDatabase mDb;


    //-------------------------------------------------------------------------
    //
    //          Public Methods
    //
    //-------------------------------------------------------------------------

    public PropertyStore(final Context context) {
        // The handle is fetched eagerly, so the store is ready as soon as it is built and needs no
        // separate open call.
        initializeDatabase(context);
    }


    /**
     * Package-private reset: it empties the tables, then asks for the handle again. The
     * IllegalStateException that execSQL can raise is only logged, so a failed wipe still goes on
     * to re-fetch the handle instead of leaving the store without one.
     */
    void clearDbAndRecreate(Context context) {
        try {
            // Any other exception type escapes from here and skips the re-initialisation below.
            clearDatabase();
        } catch (IllegalStateException ex) {
            mLogger.error(ex);
        }
        initializeDatabase(context);
    }

    /**
     * Removes every row from seven tables and keeps their schema. Each property table is emptied
     * before the policy table whose ids its rows reference. The actions and action properties
     * tables are not in this list, so scheduled actions survive a clear. With a null handle the
     * method does nothing and reports nothing.
     */
    public void clearDatabase() throws IllegalStateException {
        if (mDb != null) {
            // The table name comes from a constant, so formatting it into the statement needs no
            // argument binding.
            mDb.execSQL(String.format(Locale.US, "DELETE from %s", DatabaseHelper.TABLE_NAME_ASSIGNED_POLICIES_PROPERTIES));
            mDb.execSQL(String.format(Locale.US, "DELETE from %s", DatabaseHelper.TABLE_NAME_ASSIGNED_POLICIES));
            mDb.execSQL(String.format(Locale.US, "DELETE from %s", DatabaseHelper.TABLE_NAME_ENFORCED_POLICIES_PROPERTIES));
            mDb.execSQL(String.format(Locale.US, "DELETE from %s", DatabaseHelper.TABLE_NAME_ENFORCED_POLICIES));
            mDb.execSQL(String.format(Locale.US, "DELETE from %s", DatabaseHelper.TABLE_NAME_CONFIG));
            mDb.execSQL(String.format(Locale.US, "DELETE from %s", DatabaseHelper.TABLE_NAME_SOFTWARE));
            mDb.execSQL(String.format(Locale.US, "DELETE from %s", DatabaseHelper.TABLE_NAME_TRANSACTION_LOG));
        }
    }

    /**
     * Open a database connection
     */
    private void initializeDatabase(final Context context) {
        // Logged on every call, which includes each clearDbAndRecreate as well as construction.
        mLogger.info("Initializing database...");
        // The helper is obtained through getInstance, so every store instance asks the same helper
        // object for its writable handle.
        mDb = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    //-------------------------------------------------------------------------
    //
    //          Private Methods
    //
    //-------------------------------------------------------------------------

    private static String getCurrentTimestampStringValue() {
        // Timestamp.toString gives the JDBC escape form, year-month-day then hours:minutes:seconds
        // and a fractional part, in the device's local time zone. Timestamp columns written by the
        // policy methods use this text form.
        return new Timestamp(System.currentTimeMillis()).toString();
    }

    //-------------------------------------------------------------------------
    //
    //          Generic Data Manipulation Methods
    //
    //-------------------------------------------------------------------------

    private long deleteRecords(String tableName, String whereClause,
                               String[] whereArguments) {
        long deletedRecords = 0;
        int numRecords;

        // run a quick sanity check to make sure we are not trying to break something
        if(Utilities.isNullOrEmpty(tableName)) {
            mLogger.error(String.format(Locale.US, "Attempted deleteRecords without specifying the table!"));
            return deletedRecords;
        }

        if (mDb == null) {
            mLogger.error(String.format(Locale.US, "Attempted deleteRecords on a null database! [%s]",
                            tableName == null ? "" : tableName));
            return deletedRecords;
        }

        try {
            // The delete count is an int from SQLite, widened to the long this method returns.
            numRecords = mDb.delete(tableName, whereClause, whereArguments);
            deletedRecords = numRecords;
        } catch (Exception e) {
            // The exception is swallowed after logging, so callers see the initial 0 rather than
            // an error.
            mLogger.error(new StringBuilder().append(Logger.getMethodName(2)).append(" Database error!").toString(), e);
        }

        return deletedRecords;
    }

    /**
     * @param tableName
     * @param args
     * @return Returns the ID of the new row, -1 on error.
     */
    private long insertRecord(String tableName, ContentValues args) {
        // Starts at -1 to match the value SQLiteDatabase.insert itself returns on failure, so each
        // failure path reports the same sentinel.
        long insertedId = -1;
        // run a quick sanity check to make sure we are not trying to insert something invalid
        if(Utilities.isNullOrEmpty(tableName)) {
            mLogger.error(String.format(Locale.US, "Attempted insertRecord without specifying the table!"));
            return insertedId;
        }

        if (mDb == null) {
            mLogger.error(String.format(Locale.US, "Attempted insertRecord on a null database! [%s]",
                            tableName == null ? "" : tableName));
            return insertedId;
        }

        try {
            // The null column hack means an empty ContentValues cannot be inserted. Each caller
            // here always puts at least one column.
            insertedId = mDb.insert(tableName, null, args);
        } catch (Exception e) {
            mLogger.error(new StringBuilder().append(Logger.getMethodName(2)).append(" Database error!").toString(), e);
        }

        return insertedId;
    }

    /**
     * Returns true only when at least one row changed. A where clause that matches nothing
     * therefore gives false, and callers such as saveEnforcedPolicy then skip the property update.
     */
    private boolean updateRecord(String tableName, ContentValues args, String whereClause, String[] whereArguments) {
        boolean bUpdatedRecord = false;
        // run a quick sanity check to make sure we are not trying to update something invalid
        if(Utilities.isNullOrEmpty(tableName)) {
            mLogger.error(String.format(Locale.US, "Attempted updateRecord without specifying the table!"));
            return bUpdatedRecord;
        }

        if (args == null) {
            mLogger.error(String.format(Locale.US, "Attempted updateRecord without specifying data!"));
            return bUpdatedRecord;
        }

        if (mDb == null ) {
            mLogger.error(String.format(Locale.US, "Attempted updateRecord on a null database! [%s]",
                            tableName == null ? "" : tableName));
            return bUpdatedRecord;
        }

        try {
            int rowsUpdated = mDb.update(tableName, args, whereClause, whereArguments);
            // SQLite reports matched rows here even when the new values equal the old ones, so an
            // unchanged update of an existing row still counts as success.
            bUpdatedRecord = rowsUpdated > 0;
        } catch (Exception ex) {
            mLogger.error(Logger.getMethodName(2) + " Database error!", ex);
        }

        return bUpdatedRecord;
    }

    /**
     * Deletes one configuration row. The row is found by id when the id is set, otherwise by
     * trimmed name. Returns false for null input, for an object with neither an id nor a non-blank
     * name, or when no row matched.
     */
    public boolean delete(Configuration configuration) {
        boolean bDeletedConfig = false;
        if(configuration == null
            || (configuration.getId() == null && (configuration.getName() == null || configuration.getName().trim().isEmpty()))) {
            return bDeletedConfig;
        }

        // The id takes priority. For example, id 7 with name "x" deletes by the row-id column with
        // the argument "7", and the name is ignored.
        String column = configuration.getId() != null ? DatabaseHelper.KEY_ROWID : DatabaseHelper.KEY_NAME;
        String whereClause =  String.format(Locale.US, "%s = ?", column);
        // Trimming here matches insert and update, which also store trimmed names.
        String targetValue = configuration.getId() != null ? String.valueOf(configuration.getId()) : configuration.getName().trim();
        String[] args = {targetValue};
        long deletedRecords = deleteRecords(DatabaseHelper.TABLE_NAME_CONFIG, whereClause, args);
        if(deletedRecords > 0) bDeletedConfig = true;

        return bDeletedConfig;
    }

    /**
     * Deletes an Enforced Policy and all its properties from the database
     * @param enforcedPolicy
     * @return
     */
    public boolean delete(EnforcedPolicy enforcedPolicy) {
        boolean bDeletedConfig = false;
        if(enforcedPolicy == null || enforcedPolicy.getId() == null) {
            return bDeletedConfig;
        }

        // delete all the properties
        String policyPropsWhereClause =  String.format(Locale.US, "%s = ? ", DatabaseHelper.KEY_POLICY_ID);
        String[] policyPropsArgs = {String.valueOf(enforcedPolicy.getId())};
        deleteRecords(DatabaseHelper.TABLE_NAME_ENFORCED_POLICIES_PROPERTIES, policyPropsWhereClause, policyPropsArgs);

        String whereClause =  String.format(Locale.US, "%s = ?", DatabaseHelper.KEY_ROWID);
        String [] args = {String.valueOf(enforcedPolicy.getId())};
        long deletedRecords = deleteRecords(DatabaseHelper.TABLE_NAME_ENFORCED_POLICIES, whereClause, args);
        if(deletedRecords > 0) bDeletedConfig = true;

        return bDeletedConfig;    }

    /**
     * Same two-step removal as for enforced policies: the action's property rows go first, matched
     * on the action-id column, then the action row itself. Only the action row decides the result.
     */
    public boolean delete(Action action) {
        boolean bDeleteAction = false;
        if(action == null || action.getId() == null) {
            return bDeleteAction;
        }
        String whereClause =  String.format(Locale.US, "%s = ?", DatabaseHelper.KEY_ACTION_ID);
        // The one argument array serves both statements, because both match on the action's id.
        // Only the column name in the where clause changes between them.
        String [] args = { String.valueOf(action.getId()) };
        long deletedAppProps = deleteRecords(DatabaseHelper.TABLE_NAME_ACTION_PROPERTIES, whereClause, args);
        mLogger.info(String.format(Locale.US, "Deleted '%d' property records to delete Action: %d", deletedAppProps, action.getId()));

        whereClause =  String.format(Locale.US, "%s = ?", DatabaseHelper.KEY_ROWID);
        long deletedRecords = deleteRecords(DatabaseHelper.TABLE_NAME_ACTIONS, whereClause, args);
        if(deletedRecords > 0) bDeleteAction = true;

        return bDeleteAction;
    }

    //-------------------------------------------------------------------------
    //
    //          Generic Configuration Storage
    //
    //-------------------------------------------------------------------------

    public Configuration getConfiguration(String configurationName) {
        Configuration isFound = null;
        if(configurationName == null || configurationName.trim().isEmpty()) {
            return isFound;
        }

        if(mDb == null) {
            return isFound;
        }

        // The inner try-with-resources closes the cursor. The outer catch also covers failures in
        // the Configuration constructor, turning them into a logged null result.
        try {
        try (Cursor cursor = mDb.query(DatabaseHelper.TABLE_NAME_CONFIG, null, String.format(Locale.US,
                        "%s = ?", DatabaseHelper.KEY_NAME),
                new String[]{configurationName}, null, null, null)) {
            // Only the first row is read, so if several rows share a name, whichever SQLite
            // returns first wins.
            if (cursor.moveToFirst()) {
                isFound = new Configuration(cursor);
            }
        }
        } catch (Exception ex) {
            mLogger.error(ex.getLocalizedMessage());
        }


        return  isFound;
    }

    /**
     * Returns null both when the name is absent and when the stored value is null. Callers such as
     * getString cannot tell these two cases apart.
     */
    public String getConfigurationValue(String configurationName) {
        Configuration config = getConfiguration(configurationName);
        if(config == null) {
            return null;
        }
        return config.getValue();
    }

    /**
     * A missing row gives false, and so does a value that does not parse, because
     * Utilities.tryParseBoolean is given false as the fallback.
     */
    public boolean getConfigurationValueBoolean(String configurationName) {
        Configuration config = getConfiguration(configurationName);
        if(config == null) {
            return false;
        }
        return Utilities.tryParseBoolean(config.getValue(), false);
    }

    /**
     * A missing row and an unparsable value both give 0, so 0 cannot be told apart from a stored
     * "0".
     */
    public int getConfigurationValueInt(String configurationName) {
        Configuration config = getConfiguration(configurationName);
        if(config == null) {
            return 0;
        }
        return Utilities.tryParseInt(config.getValue(), 0);
    }

    /**
     * Inserts a new configuration row with a trimmed name, a trimmed or null value, and the
     * object's timestamp as text. It does not check for an existing row with the same name, so
     * duplicates are avoided only when callers go through setConfiguration. getTimestamp must not
     * be null, since toString is called on it directly.
     */
    public boolean insert(Configuration configuration) {
        boolean inserted = false;
        if(configuration == null || configuration.getName() == null || configuration.getName().trim().isEmpty()) {
            return inserted;
        }

        ContentValues values = new ContentValues(3);
        values.put(DatabaseHelper.KEY_NAME, configuration.getName().trim());
        values.put(DatabaseHelper.KEY_VALUE, configuration.getValue() == null ? null : configuration.getValue().trim());
        values.put(DatabaseHelper.KEY_TIMESTAMP, configuration.getTimestamp().toString());
        long insertId = insertRecord(DatabaseHelper.TABLE_NAME_CONFIG, values);
        // SQLite row ids start at 1, so any positive id means the insert succeeded, and the -1
        // sentinel means it failed.
        if(insertId > 0) inserted = true;
        return inserted;
    }

    /**
     * Upsert by name: the trimmed name is looked up first, then a new row is inserted or the found
     * row's value is replaced. A null value stays null and any other value is trimmed. For
     * example, setConfiguration(" mode ", " on ") stores name "mode" and value "on". A blank name
     * returns false and writes nothing.
     */
    public boolean setConfiguration(String name, String value) {
        boolean bSetConfig = false;
        if(name == null || name.trim().isEmpty()) {
            return bSetConfig;
        }

        // The lookup uses the trimmed name so that it finds the row insert would have created,
        // since insert trims too.
        Configuration config = getConfiguration(name.trim());
        if(config == null) {
            // set new
            return insert(new Configuration(name.trim(), value == null ? null : value.trim()));
        } else {
            // update old
            config.setValue(value == null ? null : value.trim());
            // The row read from the database carries its id, which update needs to find the row
            // again.
            return update(config);
        }
    }

    /**
     * Rewrites name, value and timestamp of the row with this id. Because the match is by id, the
     * name itself can be changed here. It needs a non-null id and a non-blank name, and returns
     * false when no row has that id.
     */
    public boolean update(Configuration configuration) {
        boolean updated = false;
        if(configuration == null || configuration.getId() == null ||
                configuration.getName() == null || configuration.getName().trim().isEmpty()) {
            return updated;
        }

        ContentValues values = new ContentValues(3);
        values.put(DatabaseHelper.KEY_NAME, configuration.getName().trim());
        values.put(DatabaseHelper.KEY_VALUE, configuration.getValue() == null ? null : configuration.getValue().trim());
        values.put(DatabaseHelper.KEY_TIMESTAMP, configuration.getTimestamp().toString());
        return updateRecord(DatabaseHelper.TABLE_NAME_CONFIG, values, String.format(Locale.US, "%s = ?",
                DatabaseHelper.KEY_ROWID), new String[] { configuration.getId().toString() });
    }

    //-------------------------------------------------------------------------
    //
    //          Action Data Management
    //
    //-------------------------------------------------------------------------

    public Action getNextAction() {
        Action action = null;
        final String orderBy = DatabaseHelper.KEY_START_TIME;

        try {
        // The orderBy carries no direction, so SQLite sorts ascending. Rows with a null start time
        // would sort first, although save always fills the start time.
        try (Cursor cursor = mDb.query(DatabaseHelper.TABLE_NAME_ACTIONS, null, null, null, null, null, orderBy)) {
            if(cursor.moveToFirst()) {
                action = new Action(cursor);
                addPropertiesToAction(action);
            }
        }
        } catch (Exception ex) {
            mLogger.error(ex.getLocalizedMessage());
        }
        return action;
    }

    /**
     * @return The list of Actions that need to be executed - in order of start time
     */
    public ArrayList<Action> getActions() {
        ArrayList<Action> actions = new ArrayList<>();
        final String orderBy = DatabaseHelper.KEY_START_TIME;

        try (Cursor cursor = mDb.query(DatabaseHelper.TABLE_NAME_ACTIONS, null, null, null, null, null, orderBy)) {
            if(cursor.moveToFirst()) {
                // moveToFirst returns false on an empty cursor, which skips the loop and returns
                // an empty list rather than null.
                while(!cursor.isAfterLast()) {
                    Action action = new Action(cursor);
                    addPropertiesToAction(action);
                    actions.add( action );
                    cursor.moveToNext();
                }
            }
        }

        return actions;
    }

    /**
     * Gets the ActionProperty with the given actionId, and propertyName.
     *
     * @param actionId The ID of the Action.
     * @param propertyName The name of property.
     * @return The ActionProperty, or null if it was not found.
     */
    public ActionProperty getActionProperty(final Integer actionId, final String propertyName) {

        if((mDb == null) || Utilities.isNullOrEmpty(propertyName)) {
            mLogger.error(String.format(Locale.US, "Invalid args to getAssignedPolicyProperty: %d, %s",
                    (actionId == null) ? -1 : actionId, (propertyName == null) ? "<null>" : propertyName));
            return null;
        }

        ActionProperty property = null;
        // With actionId null, %d prints the text null. The comparison "= null" is never true in
        // SQL, so the query then returns no row.
        String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %d AND %s = ?",
                DatabaseHelper.TABLE_NAME_ACTION_PROPERTIES, DatabaseHelper.KEY_ACTION_ID, actionId, DatabaseHelper.KEY_NAME);

        try {
            Cursor cursor = mDb.rawQuery(query, new String[]{ propertyName.trim() });

            if (cursor.moveToFirst()) {
                // Only the first matching row is used if more than one row has this name under the
                // action.
                property = new ActionProperty(cursor);
            }

            if ((cursor != null) && !cursor.isClosed())
                cursor.close();
        } catch (Exception sqe) {
            mLogger.error(Logger.getMethodName(2) + " Unable to query database", sqe);
        }

        return property;
    }

    //-------------------------------------------------------------------------
    //
    //          Assigned Policy Data Management
    //
    //-------------------------------------------------------------------------

    /**
     * @return The list of Assigned Policies - in order of priority
     */
    public ArrayList<AssignedPolicy> getAssignedPolicies() {
        ArrayList<AssignedPolicy> policies = new ArrayList<>();
        final String orderBy = DatabaseHelper.KEY_PRIORITY;

        try (Cursor cursor = mDb.query(DatabaseHelper.TABLE_NAME_ASSIGNED_POLICIES, null, null, null, null, null, orderBy)) {
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    AssignedPolicy assignedPolicy = new AssignedPolicy(cursor);
                    addPropertiesToAssignedPolicy(assignedPolicy);
                    policies.add( assignedPolicy );
                    cursor.moveToNext();
                }
            }
        }

        return policies;
    }

    /**
     * Loads the assigned policies whose description equals any of the given descriptors, in
     * priority order. Zero descriptors falls back to loading every policy.
     */
    public ArrayList<AssignedPolicy> getAssignedPolicies(String ... policyDescriptors) {
        if(policyDescriptors.length == 0) {
            return getAssignedPolicies();
        } else {

            ArrayList<AssignedPolicy> policies = new ArrayList<>();
            final String orderBy = DatabaseHelper.KEY_PRIORITY;

            StringBuilder sb = new StringBuilder();
            // One placeholder is added per descriptor. With three descriptors the clause is "d = ?
            // OR d = ?  OR d = ? ", and the descriptors array is bound to the placeholders in
            // order.
            sb.append(String.format(Locale.US, "%s = ? ", DatabaseHelper.KEY_DESCRIPTION));
            for (int i = 1; i < policyDescriptors.length; i++) {
                sb.append(String.format(Locale.US, " OR %s = ? ", DatabaseHelper.KEY_DESCRIPTION));
            }

            try (Cursor cursor = mDb.query(DatabaseHelper.TABLE_NAME_ASSIGNED_POLICIES, null, sb.toString(), policyDescriptors, null, null, orderBy)) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        AssignedPolicy assignedPolicy = new AssignedPolicy(cursor);
                        addPropertiesToAssignedPolicy(assignedPolicy);
                        policies.add(assignedPolicy);
                        cursor.moveToNext();
                    }
                }
            }

            return policies;
        }
    }

    /**
     * Fills the action's property map from the action-properties table, reading rows in ascending
     * name order. Entries are keyed by name, so if two rows share a name the one read last stays.
     * The action must already have an id. Errors are logged and leave the map partly filled.
     */
    private void addPropertiesToAction(Action action) {
        final String orderBy = DatabaseHelper.KEY_NAME;
        try {
        try (Cursor cursor = mDb.query(DatabaseHelper.TABLE_NAME_ACTION_PROPERTIES, null, String.format(Locale.US,
                "%s = ?", DatabaseHelper.KEY_ACTION_ID), new String[]{ action.getId().toString() }, null, null, orderBy)) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    ActionProperty actionProperty = new ActionProperty(cursor);
                    // Existing entries in the map are not cleared first. A name already present is
                    // overwritten, and other entries stay.
                    action.getProperties().put(actionProperty.getName(), actionProperty);
                    cursor.moveToNext();
                }
            }
        }
        } catch (Exception ex) {
            mLogger.error(ex.getLocalizedMessage());
        }
    }

    /**
     * Adds the properties from the database to the provided AssignedPolicy
     * @param assignedPolicy
     */
    private void addPropertiesToAssignedPolicy(AssignedPolicy assignedPolicy) {
        final String orderBy = DatabaseHelper.KEY_NAME;

        try {
        try (Cursor cursor = mDb.query(DatabaseHelper.TABLE_NAME_ASSIGNED_POLICIES_PROPERTIES, null, String.format(Locale.US,
                "%s = ?", DatabaseHelper.KEY_POLICY_ID),
                new String[]{ assignedPolicy.getId().toString() }, null, null, orderBy)) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    AssignedPolicyProperty property = new AssignedPolicyProperty(cursor);
                    assignedPolicy.getProperties().add(property);
                    cursor.moveToNext();
                }
            }
        }
        } catch (Exception ex) {
            mLogger.error(ex.getLocalizedMessage());
        }
    }

    /**
     * Queries the database and determines if a policy matching the specified description and GUID already exists.
     * @param policyDescription
     * @param policyGUID
     * @return
     */
    public AssignedPolicy getAssignedPolicy(String policyDescription, String policyGUID) {
        if(Utilities.isNullOrEmpty(policyDescription) || Utilities.isNullOrEmpty(policyGUID)) {
            return null;
        }

        AssignedPolicy isFound = null;
        try {
        try (Cursor cursor = mDb.query(DatabaseHelper.TABLE_NAME_ASSIGNED_POLICIES, null, String.format(Locale.US,
                "%s = ? AND %s = ?", DatabaseHelper.KEY_DESCRIPTION,
                DatabaseHelper.KEY_PAYLOAD_IID),
                new String[]{policyDescription, policyGUID}, null, null, null)) {
            if (cursor.moveToFirst()) {
                isFound = new AssignedPolicy(cursor);
            }
        }
        } catch (final Exception sqe) {
            mLogger.error(sqe.getLocalizedMessage());
        }

        if (isFound != null) {
            addPropertiesToAssignedPolicy(isFound);
        }

        return isFound;
    }

    /**
     * Updates the local database with the list of supplied policies.
     *
     * Developer Notes:
     * For each Policy in the list, the local database is queried to see if the Policy exists locally.
     * If the Policy does not exist locally, it is added to the local database.
     * If the Policy does exist locally, and the local policy and supplied policy are different, then
     *      the local Policy is updated with the values of the supplied Policy.
     * If the local Policy matches the supplied Policy, then no action is executed on this Policy.
     * Ones the list of supplied Policies has been processed, the local database is queried to find
     *      Policies that are not present within the supplied list. These Policies are considered
     *      "extra" local Policies that need to be removed, and therefore are removed from the
     *      local database.
     *
     * Assumptions:
     * The list of supplied Policies is not considered a "Delta" update to the local database.
     * If a local Policy is not present in the list of supplied Policies, then the local Policy is removed.
     *
     * @param policies The list of Policies that should replace the local Policies.
     * @return
     */
    public boolean updateAssignedPolicies(List<AssignedPolicy> policies) {
        boolean bResult = false;
        if(policies == null) {
            return bResult;
        }

        // Holds the row ids that must survive the final purge: each matched or newly inserted
        // policy adds its id here.
        HashSet<Integer> keepIt = new HashSet<>();
        bResult = true;


        for ( AssignedPolicy currentPolicy : policies ) {
            String policyGuid = currentPolicy.getGuid();
            String policyName = currentPolicy.getName();
            String policyDescription = currentPolicy.getDescription();
            int policyRevision = currentPolicy.getRevision();

            // A policy with a blank GUID is skipped. Its local row, if any, is then never added to
            // keepIt and so is removed by the purge below.
            if (policyGuid == null || policyGuid.trim().isEmpty()) {
                mLogger.error(String.format(Locale.US, "Skipping invalid policy with <null> GUID! [%s]", policyName));
                continue;
            }

            // remove obsolete unary policies
            deleteReplacedPolicies(currentPolicy);

            AssignedPolicy localAssignedPolicy = getAssignedPolicy(policyDescription, policyGuid);
            // A match needs the same description and GUID. The same GUID under a different
            // description counts as a new policy.
            if ( localAssignedPolicy != null ) {
                // Record the ID so that we can remove "extra" Policies later.
                keepIt.add(localAssignedPolicy.getId());

                // Relies on AssignedPolicy.equals. Columns and properties are rewritten only when
                // it reports a difference, so an identical policy costs just the lookup.
                if ( !currentPolicy.equals( localAssignedPolicy ) ) {
                    ContentValues values = new ContentValues();
                    values.put(DatabaseHelper.KEY_PAYLOAD_IID, policyGuid);
                    values.put(DatabaseHelper.KEY_NAME, policyName);
                    values.put(DatabaseHelper.KEY_DESCRIPTION, policyDescription);
                    values.put(DatabaseHelper.KEY_REVISION, policyRevision);
                    values.put(DatabaseHelper.KEY_TIMESTAMP, getCurrentTimestampStringValue());

                    // The row is matched by GUID and description rather than by id, which picks
                    // out the same row that getAssignedPolicy just found.
                    if (updateRecord(DatabaseHelper.TABLE_NAME_ASSIGNED_POLICIES,
                            values,
                            String.format(Locale.US, "%s = ? AND %s = ?",
                                    DatabaseHelper.KEY_PAYLOAD_IID, DatabaseHelper.KEY_DESCRIPTION),
                            new String[]{ policyGuid, policyDescription })) {
                        mLogger.info(String.format(Locale.US, "Updated the policy: %s (%s)", policyName, policyDescription));
                        // Properties are reconciled only when the row update succeeded, so a
                        // failed row update leaves the old properties and the flag unchanged.
                        bResult = updateAssignedPolicyProperties(localAssignedPolicy.getId(), currentPolicy.getProperties());
                    }
                } else {
                    mLogger.info(String.format(Locale.US, "No update needed for policy: %s (%s)", policyName, policyDescription));
                }
            } else {
                ContentValues values = new ContentValues();
                values.put(DatabaseHelper.KEY_PAYLOAD_IID, policyGuid);
                values.put(DatabaseHelper.KEY_NAME, policyName);
                values.put(DatabaseHelper.KEY_DESCRIPTION, policyDescription);
                values.put(DatabaseHelper.KEY_REVISION, policyRevision);
                values.put(DatabaseHelper.KEY_TIMESTAMP, new Timestamp(System.currentTimeMillis()).toString());
                long assignedPolicyId = insertRecord(DatabaseHelper.TABLE_NAME_ASSIGNED_POLICIES, values);
                // A failed insert adds nothing to keepIt and leaves the flag as it was, so the
                // method can still return true.
                if (assignedPolicyId > 0) {
                    mLogger.info(String.format(Locale.US, "Inserted the policy: %s (%s)", policyName, policyDescription));

                    // Record the ID so that we can remove "extra" policies later.
                    keepIt.add((int) assignedPolicyId);
                    bResult = updateAssignedPolicyProperties((int) assignedPolicyId, currentPolicy.getProperties());
                }
            }
        }

        // Everything not kept is deleted. For example, keepIt {3, 5} gives "row-id NOT IN ( 3, 5
        // )". SQLite treats an empty list as matching every row, so an empty input list deletes
        // every assigned policy row.
        long numDeleted = deleteRecords(DatabaseHelper.TABLE_NAME_ASSIGNED_POLICIES,
                String.format(Locale.US, "%s NOT IN ( %s )", DatabaseHelper.KEY_ROWID, TextUtils.join(", ", keepIt)), null);
        mLogger.info(String.format(Locale.US, "Purged %d obsolete assigned policies", numDeleted));

        return bResult;
    }

    /**
     * Update Action properties. Deletes stored properties that are NOT in 'actionProperties'
     * @param actionId
     * @param actionProperties
     * @return
     */
    public boolean updateActionProperties(Integer actionId, Map<String, ActionProperty> actionProperties) {
        if(actionId == null) {
            mLogger.error(String.format(Locale.US, "updateActionProperties(): Invalid NULL action id"));
            return false;
        }

        // First remove ALL the Action properties not found in the list that we are supposed to have
        HashSet<Integer> savedPropertiesList = new HashSet<>();
        final String orderBy = DatabaseHelper.KEY_NAME + " DESC";
        final Cursor cursor = mDb.query(DatabaseHelper.TABLE_NAME_ACTION_PROPERTIES,
                null,
                String.format(Locale.US, "%s = ?", DatabaseHelper.KEY_ACTION_ID),
                new String[]{ actionId.toString() },
                null,
                null,
                orderBy);
        try {
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    ActionProperty property = new ActionProperty(cursor);
                    // savedPropertiesList collects ids to delete. Membership is tested on map
                    // keys, so a row stays only if its name appears as a key.
                    if(actionProperties == null || !actionProperties.containsKey(property.getName())) {
                        // This is not in our list so mark it for deletion
                        savedPropertiesList.add(property.getId());
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        // Now delete any properties that are not in our save list
        if(!savedPropertiesList.isEmpty()) {
            long deletedRecords = deleteRecords(DatabaseHelper.TABLE_NAME_ACTION_PROPERTIES,
                    String.format(Locale.US, "%s IN ( %s )", DatabaseHelper.KEY_ROWID, TextUtils.join(", ", savedPropertiesList)), null);
            mLogger.info(String.format(Locale.US, "Purged %d obsolete Action properties for policyId=%d", deletedRecords, actionId));
        }

        if(actionProperties != null) {
            for (Map.Entry<String, ActionProperty> property : actionProperties.entrySet()) {
                // The map key is written as the property name, while the stored value comes from
                // the ActionProperty entry itself.
                updateActionProperty(actionId, property.getKey(), property.getValue().getValue());
            }
        }

        return true;
    }

    /**
     * Update a property for the action
     * @param actionId
     * @param propertyName
     * @param propertyValue
     * @return True if the udpate/insert was successful, false otherwise
     */
    public boolean updateActionProperty(Integer actionId, String propertyName, String propertyValue) {
        if(Utilities.isNullOrEmpty(propertyName)) {
            mLogger.error(String.format(Locale.US, "Invalid args to updateActionProperty: %d, %s",
                    ((actionId == null)? -1 : actionId), (propertyName == null) ? "<null>" : propertyName));
            return false;
        }

        boolean bResult = true;
        ActionProperty property = getActionProperty(actionId, propertyName);

        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.KEY_NAME, propertyName);
        values.put(DatabaseHelper.KEY_VALUE, propertyValue);
        values.put(DatabaseHelper.KEY_ACTION_ID, actionId);

        if(property == null) {
            // insert
            long insertId = insertRecord(DatabaseHelper.TABLE_NAME_ACTION_PROPERTIES, values);
            // An id of 0 or -1 counts as failure, which matches insertRecord's -1 sentinel.
            if(insertId <= 0) bResult = false;
        } else {
            // Update
            bResult = updateRecord(DatabaseHelper.TABLE_NAME_ACTION_PROPERTIES, values, String.format(Locale.US, "%s = ?", DatabaseHelper.KEY_ROWID), new String[]{property.getId().toString()});
        }

        return bResult;
    }

    /**
     * Same reconcile as updateActionProperties, but for a list of assigned policy properties.
     * Stored rows whose name AssignedPolicyProperty.findInList does not locate are deleted, then
     * each list entry is upserted by name. A null list deletes all of the policy's properties.
     * After the id check it returns true.
     */
    public boolean updateAssignedPolicyProperties(Integer policyId, ArrayList<AssignedPolicyProperty> assignedPolicyProperties) {
        if(policyId == null) {
            mLogger.error(String.format(Locale.US, "updateAssignedPolicyProperties(): Invalid NULL policy id"));
            return false;
        }

        // First remove ALL the property records not found in the list that we are supposed to have
        HashSet<Integer> savedPropertiesList = new HashSet<>();
        final String orderBy = DatabaseHelper.KEY_NAME + " DESC";
        final Cursor cursor = mDb.query(DatabaseHelper.TABLE_NAME_ASSIGNED_POLICIES_PROPERTIES,
                null,
                String.format(Locale.US, "%s = ?", DatabaseHelper.KEY_POLICY_ID),
                new String[]{ policyId.toString() },
                null,
                null,
                orderBy);
        try {
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    AssignedPolicyProperty property = new AssignedPolicyProperty(cursor);
                    // findInList returning null means the stored name is absent from the new list,
                    // so the row's id is queued for deletion.
                    if(assignedPolicyProperties == null || AssignedPolicyProperty.findInList(assignedPolicyProperties, property.mName) == null) {
                        // This is not in our list so mark it for deletion
                        savedPropertiesList.add(property.mId);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        // Now delete any properties that are not in our save list
        if(!savedPropertiesList.isEmpty()) {
            long deletedRecords = deleteRecords(DatabaseHelper.TABLE_NAME_ASSIGNED_POLICIES_PROPERTIES,
                    String.format(Locale.US, "%s IN ( %s )", DatabaseHelper.KEY_ROWID, TextUtils.join(", ", savedPropertiesList)), null);
            mLogger.info(String.format(Locale.US, "Purged %d obsolete assigned policy properties for policyId=%d", deletedRecords, policyId));
        }

        if(assignedPolicyProperties != null) {
            for (AssignedPolicyProperty property : assignedPolicyProperties) {
                // The results of the individual upserts are not collected, so one failed write
                // does not change the true return value.
                updateAssignedPolicyProperty(policyId, property.mName, property.mValue);
            }
        }

        return true;
    }

    /**
     * Update a property for the assigned policy
     * @param policyId
     * @param propertyName
     * @param propertyValue
     * @return True if the udpate/insert was successful, false otherwise
     */
    public boolean updateAssignedPolicyProperty(Integer policyId, String propertyName, String propertyValue) {
        if(Utilities.isNullOrEmpty(propertyName)) {
            mLogger.error(String.format(Locale.US, "Invalid args to setAssignedPolicyProperty: %d, %s",
                    ((policyId == null)? -1 : policyId), (propertyName == null) ? "<null>" : propertyName));
            return false;
        }

        boolean bResult = true;
        AssignedPolicyProperty property = getAssignedPolicyProperty(policyId, propertyName);

        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.KEY_NAME, propertyName);
        values.put(DatabaseHelper.KEY_VALUE, propertyValue);
        values.put(DatabaseHelper.KEY_POLICY_ID, policyId);

        if(property == null) {
            // insert
            long insertId = insertRecord(DatabaseHelper.TABLE_NAME_ASSIGNED_POLICIES_PROPERTIES, values);
            if(insertId <= 0) bResult = false;
        } else {
            // Update
            bResult = updateRecord(DatabaseHelper.TABLE_NAME_ASSIGNED_POLICIES_PROPERTIES, values, String.format(Locale.US, "%s = ?", DatabaseHelper.KEY_ROWID), new String[]{property.mId.toString()});
        }

        return bResult;
    }

    //-------------------------------------------------------------------------
    //
    //          Enforced Policy Data Management
    //
    //-------------------------------------------------------------------------

    public EnforcedPolicy getEnforcedCustomizationPolicy() {
        String customizationKey = IPolicy.TYPE_CUSTOMIZATION;
        ArrayList<EnforcedPolicy> list = getEnforcedPolicies(customizationKey);
        return (list == null || list.isEmpty()) ? null : list.get(0);
    }

    /**
     * Loads every enforced policy with its properties, ordered by description. The cursor is
     * closed in finally, but exceptions reach the caller.
     */
    public ArrayList<EnforcedPolicy> getEnforcedPolicies() {
        ArrayList<EnforcedPolicy> policies = new ArrayList<>();

        final Cursor cursor = mDb.query(DatabaseHelper.TABLE_NAME_ENFORCED_POLICIES, null, null, null, null, null, DatabaseHelper.KEY_DESCRIPTION);
        try {
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    EnforcedPolicy assignedPolicy = new EnforcedPolicy(cursor);
                    addPropertiesToEnforcedPolicy(assignedPolicy);
                    policies.add( assignedPolicy );
                    cursor.moveToNext();
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return policies;
    }

    /**
     * Filters on description like the assigned version, with one OR placeholder per descriptor.
     * Results are ordered by payload IID rather than by priority.
     */
    public ArrayList<EnforcedPolicy> getEnforcedPolicies(String ... policyDescriptors) {
        // This method mirrors the getAssignedPolicies(String ...) method above
        if (policyDescriptors.length == 0) {
            return getEnforcedPolicies();
        } else {

            ArrayList<EnforcedPolicy> policies = new ArrayList<>();
            final String orderBy = DatabaseHelper.KEY_PAYLOAD_IID;

            StringBuilder sb = new StringBuilder();
            sb.append(String.format(Locale.US, "%s = ? ", DatabaseHelper.KEY_DESCRIPTION));
            for (int i = 1; i < policyDescriptors.length; i++) {
                sb.append(String.format(Locale.US, " OR %s = ? ", DatabaseHelper.KEY_DESCRIPTION));
            }

            try (Cursor cursor = mDb.query(DatabaseHelper.TABLE_NAME_ENFORCED_POLICIES, null, sb.toString(), policyDescriptors, null, null, orderBy)) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        EnforcedPolicy assignedPolicy = new EnforcedPolicy(cursor);
                        addPropertiesToEnforcedPolicy(assignedPolicy);
                        policies.add( assignedPolicy );
                        cursor.moveToNext();
                    }
                }
            }

            return policies;
        }
    }

    /**
     * Finds an enforced policy by exact description and payload IID and attaches its properties.
     * Returns null for a blank argument, no match or a query error.
     */
    public EnforcedPolicy getEnforcedPolicy(String policyDescription, String policyGUID) {
        if(Utilities.isNullOrEmpty(policyDescription) || Utilities.isNullOrEmpty(policyGUID)) {
            return null;
        }

        EnforcedPolicy isFound = null;

        try {
        try (Cursor cursor = mDb.query(DatabaseHelper.TABLE_NAME_ENFORCED_POLICIES, null, String.format(Locale.US,
                "%s = ? AND %s = ?", DatabaseHelper.KEY_DESCRIPTION,
                DatabaseHelper.KEY_PAYLOAD_IID),
                new String[]{policyDescription, policyGUID}, null, null, null)) {
            if (cursor.moveToFirst()) {
                isFound = new EnforcedPolicy(cursor);
            }
        }
        } catch (Exception ex) {
            mLogger.error(ex.getLocalizedMessage());
        }

        if (isFound != null) {
            addPropertiesToEnforcedPolicy(isFound);
        }

        return isFound;
    }

    /**
     * Adds the properties from the database to the provided EnforcedPolicy
     * @param assignedPolicy
     */
    private void addPropertiesToEnforcedPolicy(EnforcedPolicy assignedPolicy) {
        try {
        try (Cursor cursor = mDb.query(DatabaseHelper.TABLE_NAME_ENFORCED_POLICIES_PROPERTIES, null, String.format(Locale.US,
                "%s = ?", DatabaseHelper.KEY_POLICY_ID),
                new String[]{ assignedPolicy.getId().toString() }, null, null, DatabaseHelper.KEY_NAME)) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    EnforcedPolicyProperty policyProperty = new EnforcedPolicyProperty(cursor);
                    assignedPolicy.getProperties().put(policyProperty.mName, policyProperty);
                    cursor.moveToNext();
                }
            }
        }
        } catch (Exception ex) {
            mLogger.error(ex.getLocalizedMessage());
        }
    }

    /**
     * Update the Policy Properties. Deletes stored properties that are NOT in 'policyProperties'
     * @param policyId
     * @param policyProperties
     * @return
     */
    public boolean updateEnforcedPolicyProperties(Integer policyId, HashMap<String, EnforcedPolicyProperty> policyProperties) {
        if(policyId == null) {
            mLogger.error(String.format(Locale.US, "updateEnforcedPolicyProperties(): Invalid NULL policy id"));
            return false;
        }

        // First remove ALL the property records not found in the list that we are supposed to have
        HashSet<Integer> savedPropertiesList = new HashSet<>();
        final String orderBy = DatabaseHelper.KEY_NAME + " DESC";
        final Cursor cursor = mDb.query(DatabaseHelper.TABLE_NAME_ENFORCED_POLICIES_PROPERTIES,
                null,
                String.format(Locale.US, "%s = ?", DatabaseHelper.KEY_POLICY_ID),
                new String[]{ policyId.toString() },
                null,
                null,
                orderBy);
        try {
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    EnforcedPolicyProperty property = new EnforcedPolicyProperty(cursor);
                    // A null map marks every stored property of the policy for deletion.
                    if(policyProperties == null || !policyProperties.containsKey(property.mName)) {
                        // This is not in our list so mark it for deletion
                        savedPropertiesList.add(property.mId);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        // Now delete any properties that are not in our save list
        if(!savedPropertiesList.isEmpty()) {
            long propertiesDeleted =
                    deleteRecords(DatabaseHelper.TABLE_NAME_ENFORCED_POLICIES_PROPERTIES,
                            String.format(Locale.US, "%s IN ( %s )",
                                    DatabaseHelper.KEY_ROWID, TextUtils.join(", ", savedPropertiesList)),
                            null);
            mLogger.info(String.format(Locale.US, "updateEnforcedPolicyProperties() - Purged %d obsolete enforced policy properties for policyId=%d", propertiesDeleted, policyId));
        }

        if(policyProperties != null) {
            for (Map.Entry<String, EnforcedPolicyProperty> property : policyProperties.entrySet()) {
                // A null status in a property is stored as EnforcedPolicy.STATUS_FAILED_GENERAL by
                // updateEnforcedPolicyProperty.
                updateEnforcedPolicyProperty(policyId,
                        property.getValue().mName,
                        property.getValue().mValue,
                        property.getValue().mStatus);
            }
        }

        return true;
    }

    /**
     * Returns every enforced policy property row across all policies, in the order SQLite returns
     * them. They are not grouped by policy.
     */
    public ArrayList<EnforcedPolicyProperty> getEnforcedPolicyProperties() {
        ArrayList<EnforcedPolicyProperty> props = new ArrayList<>();

        final Cursor cursor = mDb.query(DatabaseHelper.TABLE_NAME_ENFORCED_POLICIES_PROPERTIES,
                null, null, null, null, null, null);
        try {
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    EnforcedPolicyProperty prop = new EnforcedPolicyProperty(cursor);
                    props.add( prop );
                    cursor.moveToNext();
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return props;
    }

    /**
     * Saves the list of Actions. The list of items is not validated; as such this is a convenience method only!
     * @param actions
     */
    public void save(final ArrayList<Action> actions) {
        if (actions == null)
            return;

        for ( Action action : actions )
            save( action );
    }

    /**
     * Inserts or updates an action row, then reconciles its properties. A missing start time and
     * status are filled in on the object before writing. Returns true only when the row write and
     * the property reconcile both succeed.
     */
    public boolean save( final Action action ) {
        boolean bResult = false;
        if (action == null) {
            mLogger.error("Invalid args to save(Action): <null>");
            bResult = false;

            return bResult;
        }

        // Set default start time & status if required
        if ( action.getStartTime() == null ) {
            long nowInMillis = System.currentTimeMillis();
            ActionProperty delayTime = action.getProperties().get(ActionProperty.KEY_DELAY_TIME);
            if (delayTime != null && !Utilities.isNullOrEmpty(delayTime.getValue())) {
                // the delay is given in minutes
                long millis = Long.valueOf( delayTime.getValue() );
                action.setStartTime( nowInMillis + 60 * 1000 * millis );
            } else {
                action.setStartTime( nowInMillis );
            }
        }

        // Status 0 is written for an action that has none, so the column is never left null by
        // this method.
        if ( action.getStatus() == null )
            action.setStatus( 0 );

        // A non-null id means the row already exists, so it is updated by row id. A missing row
        // then gives false, and the properties are not touched.
        if (action.getId() != null) {
            // perform an update instead
            ContentValues values = new ContentValues();
            values.put(DatabaseHelper.KEY_CATALOG_ID, action.getCatalogId());
            values.put(DatabaseHelper.KEY_TYPE, action.getType());
            values.put(DatabaseHelper.KEY_STATUS, action.getStatus());
            values.put(DatabaseHelper.KEY_START_TIME, action.getStartTime());

            bResult = updateRecord(DatabaseHelper.TABLE_NAME_ACTIONS, values,
                    String.format(Locale.US, "%s = ?", DatabaseHelper.KEY_ROWID), new String[]{action.getId().toString()});
            if (bResult) {
                mLogger.info(String.format(Locale.US, "Updated the action: %d (%d)", action.getType(), action.getStatus()));
                bResult = updateActionProperties(action.getId(), action.getProperties());
            }
        } else {
            ContentValues values = new ContentValues();
            values.put(DatabaseHelper.KEY_CATALOG_ID, action.getCatalogId());
            values.put(DatabaseHelper.KEY_TYPE, action.getType());
            values.put(DatabaseHelper.KEY_STATUS, action.getStatus());
            values.put(DatabaseHelper.KEY_START_TIME, action.getStartTime());
            long storedId = insertRecord(DatabaseHelper.TABLE_NAME_ACTIONS, values);
            if (storedId > 0) {
                mLogger.info(String.format(Locale.US, "Inserted the action: %d (%d)", action.getType(), action.getStatus()));
                // Properties are keyed to the newly inserted row id. The cast assumes the id fits
                // in an int.
                bResult = updateActionProperties((int) storedId, action.getProperties());
            }
        }

        return bResult;
    }

    /**
     * Persists an EnforcedPolicy to the database. If the EnforcedPolicy already exists in the database, then
     *          it is updated instead of inserted.
     * @param enforcedPolicy
     * @return
     */
    public boolean saveEnforcedPolicy(EnforcedPolicy enforcedPolicy) {
        boolean bUpdateResult = false;
        if(enforcedPolicy == null) {
            mLogger.error(String.format(Locale.US, "Invalid args to updateEnforcedPolicy: <null>"));
            bUpdateResult = false;
        } else {
            if(enforcedPolicy.getId() != null) {
                // perform an update instead; save but update the timestamp
                ContentValues values = new ContentValues();
                values.put(DatabaseHelper.KEY_NAME, enforcedPolicy.getName());
                values.put(DatabaseHelper.KEY_DESCRIPTION, enforcedPolicy.getDescription());
                values.put(DatabaseHelper.KEY_REVISION, enforcedPolicy.getRevision());
                values.put(DatabaseHelper.KEY_PAYLOAD_IID, enforcedPolicy.getGuid());
                values.put(DatabaseHelper.KEY_TIMESTAMP, getCurrentTimestampStringValue());

                bUpdateResult = updateRecord(DatabaseHelper.TABLE_NAME_ENFORCED_POLICIES, values, String.format(Locale.US,
                        "%s = ?", DatabaseHelper.KEY_ROWID), new String[]{enforcedPolicy.getId().toString()});
                if(bUpdateResult) {
                    mLogger.info(String.format(Locale.US, "Updated the enforced policy: %s (%s)",
                            enforcedPolicy.getName(), enforcedPolicy.getDescription()));

                    bUpdateResult = updateEnforcedPolicyProperties(enforcedPolicy.getId(), enforcedPolicy.getProperties());
                }
            } else {
                ContentValues values = new ContentValues();
                values.put(DatabaseHelper.KEY_NAME, enforcedPolicy.getName());
                values.put(DatabaseHelper.KEY_DESCRIPTION, enforcedPolicy.getDescription());
                values.put(DatabaseHelper.KEY_REVISION, enforcedPolicy.getRevision());
                values.put(DatabaseHelper.KEY_PAYLOAD_IID, enforcedPolicy.getGuid());
                values.put(DatabaseHelper.KEY_TIMESTAMP, getCurrentTimestampStringValue());
                long policyId = insertRecord(DatabaseHelper.TABLE_NAME_ENFORCED_POLICIES, values);
                if(policyId > 0) {
                    mLogger.info(String.format(Locale.US, "Inserted the enforced policy: %s (%s)",
                            enforcedPolicy.getName(), enforcedPolicy.getDescription()));

                    // The new id is written back onto the object, so a later save of the same
                    // object takes the update path instead of inserting again.
                    enforcedPolicy.setId( (int) policyId );

                    bUpdateResult = updateEnforcedPolicyProperties((int) policyId, enforcedPolicy.getProperties());
                }
            }
        }

        return bUpdateResult;
    }

    /**
     * Update a property for the enforced policy
     * @param policyId
     * @param propertyName
     * @param propertyValue
     * @param status
     * @return True if the udpate/insert was successful, false otherwise
     */
    public boolean updateEnforcedPolicyProperty(Integer policyId, String propertyName, String propertyValue, Integer status) {
        if(Utilities.isNullOrEmpty(propertyName)) {
            mLogger.error(String.format(Locale.US, "Invalid args to setEnforcedPolicyProperty: %d, %s",
                    ((policyId == null)? -1 : policyId), (propertyName == null) ? "<null>" : propertyName));
            return false;
        }

        boolean bResult = true;
        EnforcedPolicyProperty enforcedPolicyProperty = getEnforcedPolicyProperty(policyId, propertyName);

        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.KEY_NAME, propertyName);
        values.put(DatabaseHelper.KEY_VALUE, propertyValue);
        values.put(DatabaseHelper.KEY_POLICY_ID, policyId);
        // A null status is stored as EnforcedPolicy.STATUS_FAILED_GENERAL instead of null.
        values.put(DatabaseHelper.KEY_STATUS, (status == null) ? EnforcedPolicy.STATUS_FAILED_GENERAL : status);

        if(enforcedPolicyProperty == null) {
            // insert
            long insertId = insertRecord(DatabaseHelper.TABLE_NAME_ENFORCED_POLICIES_PROPERTIES, values);
            if(insertId <= 0) bResult = false;
        } else {
            // Update
            bResult = updateRecord(DatabaseHelper.TABLE_NAME_ENFORCED_POLICIES_PROPERTIES, values, String.format(Locale.US, "%s = ?", DatabaseHelper.KEY_ROWID), new String[]{enforcedPolicyProperty.mId.toString()});
        }

        return bResult;
    }

    //-------------------------------------------------------------------------
    //
    //          Policy Cleanup Operations
    //
    //-------------------------------------------------------------------------

    /**
     * For a unary policy, deletes all assigned policies with the same description but a different payload_iid.
     * @param policy - An Assigned Policy that has been selected for assignment from the policy catalog
     */
    private final void deleteReplacedPolicies(AssignedPolicy policy) {
        if (policy == null ||
            policy.getDescription() == null || policy.getDescription().trim().isEmpty() ||
            policy.getGuid() == null || policy.getGuid().trim().isEmpty() ) {
            return;
        }

        if (!AssignedPolicy.isUnaryPolicy(policy)) {
            return;
        }

        if (mDb != null) {
            try {
                mLogger.info(String.format(Locale.US, "Deleting obsolete Unary assigned policies of type '%s'", policy.getDescription()));
                // GUID and description are bound trimmed, while the other assigned policy queries
                // bind them untrimmed.
                String filter = String.format(Locale.US, "%s != ? AND %s = ?", DatabaseHelper.KEY_PAYLOAD_IID,
                        DatabaseHelper.KEY_DESCRIPTION);
                // This calls mDb.delete directly instead of deleteRecords. Its own catch still
                // logs errors without stopping updateAssignedPolicies.
                int numDeleted = mDb.delete(DatabaseHelper.TABLE_NAME_ASSIGNED_POLICIES,
                        filter,
                        new String[]{ policy.getGuid().trim(), policy.getDescription().trim() });
                mLogger.info(String.format(Locale.US, "Deleted %d obsolete unary policies!", numDeleted));

            } catch (Exception ex) {
                mLogger.error(String.format(Locale.US, "%s - Unable to delete obsolete unary assigned policies of type '%s'", Logger.getMethodName(2), policy.getDescription()  ), ex);
            }
        }
    }

    /**
     * Returns the first property row of a policy with the given trimmed name, or null. Like
     * getActionProperty, the policy id is formatted into the SQL, so a null id matches no row.
     */
    public AssignedPolicyProperty getAssignedPolicyProperty(final Integer policyId, final String propertyName) {

        if((mDb == null) || Utilities.isNullOrEmpty(propertyName)) {
            mLogger.error(String.format(Locale.US, "Invalid args to getAssignedPolicyProperty: %d, %s",
                    (policyId == null) ? -1 : policyId, (propertyName == null) ? "<null>" : propertyName));
            return null;
        }

        AssignedPolicyProperty property = null;
        String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %d AND %s = ?",
                DatabaseHelper.TABLE_NAME_ASSIGNED_POLICIES_PROPERTIES, DatabaseHelper.KEY_POLICY_ID,
                policyId, DatabaseHelper.KEY_NAME);

        try {
            Cursor cursor = mDb.rawQuery(query, new String[]{ propertyName.trim() });

            if (cursor.moveToFirst()) {
                property = new AssignedPolicyProperty(cursor);
            }

            if ((cursor != null) && !cursor.isClosed())
                cursor.close();
        } catch (Exception sqe) {
            mLogger.error(Logger.getMethodName(2) + " Unable to query database", sqe);
        }

        return property;
    }

    /**
     * Returns the first enforced property row of a policy with the given trimmed name, or null on
     * a blank name, a null handle, no match or a query error.
     */
    public EnforcedPolicyProperty getEnforcedPolicyProperty(final Integer policyId, final String propertyName  ) {
        if(mDb == null || Utilities.isNullOrEmpty(propertyName)) {
            mLogger.error(String.format(Locale.US, "Invalid args to getEnforcedPolicyProperty: %d, %s",
                    (policyId == null) ? -1 : policyId, (propertyName == null) ? "<null>" : propertyName));
            return null;
        }

        EnforcedPolicyProperty property = null;
        String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %d AND %s = ?",
                DatabaseHelper.TABLE_NAME_ENFORCED_POLICIES_PROPERTIES,
                DatabaseHelper.KEY_POLICY_ID, policyId,
                DatabaseHelper.KEY_NAME );

        try {
            Cursor cursor = mDb.rawQuery(query, new String[]{ propertyName.trim() });
            if(cursor.moveToFirst()) {
                property = new EnforcedPolicyProperty(cursor);
            }

            if((cursor != null) && !cursor.isClosed())
                cursor.close();
        } catch (Exception sqe) {
            mLogger.error(Logger.getMethodName(2) + " Unable to query database", sqe);
        }

        return property;
    }

    /**
     * Deletes the assigned policy rows whose description equals the key exactly and returns the
     * count. A blank key returns 0 without touching the table.
     */
    public long deleteAssignedPolicies(String policyDescriptionKey) {
        if(Utilities.isNullOrEmpty(policyDescriptionKey)) {
            mLogger.error(String.format(Locale.US, "Invalid args to deleteAssignedPolicies: %s", (policyDescriptionKey == null) ? "<null>" : policyDescriptionKey));
            return 0;
        }

        long deletedPolicies = deleteRecords(DatabaseHelper.TABLE_NAME_ASSIGNED_POLICIES,
                String.format(Locale.US, "%s = ?", DatabaseHelper.KEY_DESCRIPTION),
                new String[]{ policyDescriptionKey });
        mLogger.info(String.format(Locale.US, "Purged %d assigned policies", deletedPolicies));

        return deletedPolicies;
    }

    /**
     * Deletes all Assigned and Enforced Policy Properties
     */
    public void deleteAllPolicyProperties() {
        long deletedPropertiesList =
                deleteRecords(DatabaseHelper.TABLE_NAME_ENFORCED_POLICIES_PROPERTIES, "", null);
        mLogger.info(String.format(Locale.US, "deleteAllPolicyProperties() - Purged %d obsolete enforced policy properties", deletedPropertiesList));

        deletedPropertiesList =
                deleteRecords(DatabaseHelper.TABLE_NAME_ASSIGNED_POLICIES_PROPERTIES, "", null);
        mLogger.info(String.format(Locale.US, "deleteAllPolicyProperties() - Purged %d obsolete assigned policy properties", deletedPropertiesList));

    }

    /**
     * Deletes the Enforced policies with the given description key
     * @param policyDescriptionKeyList The description key of the policies to delete.
     * @return The number of records deleted
     */
    public long deleteEnforcedPolicies(String policyDescriptionKeyList) {
        if(Utilities.isNullOrEmpty(policyDescriptionKeyList)) {
            mLogger.error(String.format(Locale.US, "Invalid args to deleteEnforcedPolicies: %s", (policyDescriptionKeyList == null) ? "<null>" : policyDescriptionKeyList));
            return 0;
        }

        long deletedPolicies = deleteRecords(DatabaseHelper.TABLE_NAME_ENFORCED_POLICIES,
                String.format(Locale.US, "%s = ?", DatabaseHelper.KEY_DESCRIPTION), new String[] { policyDescriptionKeyList });
        mLogger.info(String.format(Locale.US, "Purged %d obsolete enforced policies", deletedPolicies));

        return deletedPolicies;
    }

    /**
     * Parses the Firebase configuration from the supplied data and key, and stores it.
     * @param encryptedData
     * @param decryptionKey
     * @return True if the configuration was parsed and stored, false otherwise
     */
    public boolean storeFirebaseConfiguration(String encryptedData, String decryptionKey) {
        boolean bStored = false;
        if(Utilities.isNullOrEmpty(encryptedData) || Utilities.isNullOrEmpty(decryptionKey)) {
            return bStored;
        }

        try {
            FirebaseConfiguration configuration = FirebaseConfiguration.parse(encryptedData, decryptionKey);

            // Storing happens only after a successful parse, so a rejected input leaves any stored
            // configuration unchanged.
            configuration.store();
            bStored = true;
        } catch (IllegalArgumentException i) {
            mLogger.error(i);
        }

        return bStored;
    }

    //-------------------------------------------------------------------------------------------------
    //
    //  Methods to implement PreferenceDataStore, backed by the configuration table,
    //  so that Configuration keys/values can be used as Preferences.
    //-------------------------------------------------------------------------------------------------

    @Override
    public String getString(String key, String defValue) {
        String val = getConfigurationValue(key);
        return (val == null) ? defValue : val;
    }

    @Override
    public void putString(String key, String value) {
        setConfiguration(key, value);
    }

}
