/*
 * Robolectric tests for notification storage in MigrableSQLiteHelper's database. They cover saving
 * and loading newest first, cleaning by age, deleting, opening a database file that has no
 * recorded schema version, and moving the database file to a new path. Each test starts from
 * TestDb.reset, which closes the shared helper and deletes the database file, so no rows carry
 * over.
 */
package com.taldetra.mob.android.scheduler.db;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.taldetra.mob.android.scheduler.db.model.Notification;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestDb.reset(app);
    }

    /**
     * Every saved row gets group 7 and a view intent turned into bytes; the id returned by save is
     * later compared with the loaded row's id.
     */
    private static long save(SQLiteDatabase db, String title, long time) {
        Notification n = new Notification();
        n.setTitle(title);
        n.setTime(time);
        n.setGroupId(7);
        n.setIntent(Notification.intentToByteArray(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/" + title))));
        return n.save(db);
    }

    private static String titles(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        for (Notification n : Notification.loadNotifications(db)) {
            sb.append(n.getTitle()).append(";");
        }
        return sb.toString();
    }

    @Test
    public void notificationsAreStoredAndLoadedNewestFirst() {
        MigrableSQLiteHelper.createFirstTime(app);
        assertTrue(new File(MigrableSQLiteHelper.getDbPath(app)).exists());
        SQLiteDatabase db = MigrableSQLiteHelper.getWritableDb(app);

        long id = save(db, "a", 1000);
        save(db, "b", 3000);

        List<Notification> loaded = Notification.loadNotifications(db);
        // Rows load by time, newest first, so b (3000) comes before a (1000), whatever order they
        // were saved in.
        assertEquals("b;a;", titles(db));
        Notification a = loaded.get(1);
        assertEquals(id, a.getId());
        assertEquals(1000, a.getTime());
        assertEquals(7, a.getGroupId());
        // The stored bytes turn back into an intent with the same data URI.
        assertEquals(Uri.parse("http://127.0.0.1/a"), Notification.byteArrayToIntent(a.getIntent()).getData());
        assertEquals(3000, Notification.getLastCreatedTime(db));
        assertEquals(2, Notification.getCount(db));
    }

    @Test
    public void cleaningKeepsTheLastDaysBeforeTheNewestRow() {
        MigrableSQLiteHelper.createFirstTime(app);
        SQLiteDatabase db = MigrableSQLiteHelper.getWritableDb(app);
        // The newest row sits at day 10, "old" 3 days before it and "edge" exactly 2 days before
        // it, so the cleaning limit falls exactly on "edge".
        long newest = 10 * DateUtils.DAY_IN_MILLIS;
        save(db, "old", newest - 3 * DateUtils.DAY_IN_MILLIS);
        save(db, "edge", newest - 2 * DateUtils.DAY_IN_MILLIS);
        save(db, "new", newest);

        // A limit of -1 deletes nothing; a limit of 2 days deletes only "old" and keeps "edge" at
        // the boundary.
        assertEquals(0, Notification.cleanNotifications(db, -1));
        assertEquals(1, Notification.cleanNotifications(db, 2));
        assertEquals("new;edge;", titles(db));
        // deleteById and deleteAll return the number of rows removed, so each of the last two rows
        // counts 1.
        assertEquals(1, Notification.deleteById(db, Notification.loadNotifications(db).get(0).getId()));
        assertEquals(1, Notification.deleteAll(db));
        assertEquals("", titles(db));
    }

    @Test
    public void anExistingDatabaseWithoutSchemaVersionGetsItsTable() {
        new File(MigrableSQLiteHelper.getDbPath(app)).getParentFile().mkdirs();
        // Creates an empty database file without the helper, so the file exists but has no schema
        // version recorded.
        SQLiteDatabase.openOrCreateDatabase(MigrableSQLiteHelper.getDbPath(app), null).close();

        SQLiteDatabase db = MigrableSQLiteHelper.getWritableDb(app);

        save(db, "a", 1000);
        assertEquals("a;", titles(db));
        // Opening that file still creates the table and stores schema version 0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("db.schema_version", -1));
        MigrableSQLiteHelper.closeDb(db);
        assertFalse(db.isOpen());
    }

    @Test
    public void migratingMovesTheDatabaseFile() throws Exception {
        File from = folder.newFile("from.db");
        Files.write(from.toPath(), new byte[] { 1, 2, 3 });
        File to = new File(folder.getRoot(), "sdcard/db/sdk_migrable.db");

        // The destination comes first and the source second. Its missing "sdcard/db" folders are
        // created, the bytes arrive unchanged, and the source file is removed.
        MigrableSQLiteHelper.migrateStorage(to.getPath(), from.getPath());

        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(to.toPath()));
        assertFalse(from.exists());
    }
}
