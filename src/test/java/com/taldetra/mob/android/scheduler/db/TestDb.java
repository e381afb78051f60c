package com.taldetra.mob.android.scheduler.db;

import android.content.Context;

import java.io.File;

/**
 * The database path is absolute, so its file outlives a test: each test starts without it.
 */
public class TestDb {

    public static void reset(Context ctx) {
        if (MigrableSQLiteHelper.instance != null) {
            MigrableSQLiteHelper.instance.close();
            MigrableSQLiteHelper.instance = null;
        }
        MigrableSQLiteHelper.dbCount = 0;
        new File(MigrableSQLiteHelper.getDbPath(ctx)).delete();
    }
}
