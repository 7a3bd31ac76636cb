/*
 * Opens an OrmLite-managed SQLite database with one table per model and hands out DAOs that throw
 * unchecked exceptions. onCreate builds both tables on first open. onUpgrade drops and rebuilds
 * them, so any version change discards the stored user and vehicles. clear() removes the rows but
 * keeps the schema. In each of these, a checked SQLException is rethrown wrapped in a
 * RuntimeException.
 */
package ie.calbenor.merrionfleet;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import ie.calbenor.merrionfleet.models.User;
import ie.calbenor.merrionfleet.models.Vehicle;

import java.sql.SQLException;

/**
 * Local store of the logged-in user and the vehicles received at login.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "merrionfleet.db";
    /**
     * Raising this number makes the next open run onUpgrade, which wipes both tables.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Vehicle.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true flag ignores errors, so a table that is already missing does not stop the
            // upgrade.
            TableUtils.dropTable(connectionSource, User.class, true);
            TableUtils.dropTable(connectionSource, Vehicle.class, true);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // The tables are rebuilt empty; no rows are carried across versions.
        onCreate(database, connectionSource);
    }

    public RuntimeExceptionDao<User, String> getUserRuntimeDao() {
        return getRuntimeExceptionDao(User.class);
    }

    public RuntimeExceptionDao<Vehicle, String> getVehicleRuntimeDao() {
        return getRuntimeExceptionDao(Vehicle.class);
    }

    /**
     * Empties the user and vehicle tables.
     */
    public void clear() {
        try {
            // This uses the helper's own connection source, so it needs no callback arguments and
            // can be called at any time, for example on logout.
            TableUtils.clearTable(getConnectionSource(), User.class);
            TableUtils.clearTable(getConnectionSource(), Vehicle.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
