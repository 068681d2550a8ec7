/*
 * Application entry point that starts Crashlytics, registers itself with KommasDatabaseModule as
 * its database provider, and opens one readable and one writable SQLite handle from a single
 * helper, which the two getters then return unchanged.
 */
package com.zalveza.kommas;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.zalveza.kommas.database.KommasDatabaseHelper;
import com.zalveza.kommas.database.KommasDatabaseInterface;
import com.zalveza.kommas.database.KommasDatabaseModule;

import io.fabric.sdk.android.Fabric;

public class MainApp extends Application implements KommasDatabaseInterface {
    SQLiteDatabase readable;
    SQLiteDatabase writable;
    KommasDatabaseHelper helper;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // Registration happens before the helper and handles exist, so any getter call made before
        // the lines below finish returns null.
        KommasDatabaseModule.INSTANCE.setAppListener(this);
        helper = new KommasDatabaseHelper(getApplicationContext());
        readable = helper.getReadableDatabase();
        writable = helper.getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return readable;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return writable;
    }
}
