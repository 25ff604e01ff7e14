package com.garvatro.smartvpn.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvatro.smartvpn.model.Server;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Keeps the VPN servers: each row holds the whole Server as JSON, plus its country and session
 * count to choose by.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "vpn_servers.db";
    private static final String TABLE = "servers";
    private static final String COUNTRY_SHORT = "country_short";
    private static final String NUM_VPN_SESSIONS = "num_vpn_sessions";
    private static final String SERVER = "server";
    /** getGoodRandomServer picks among this many of the least loaded servers. */
    private static final int GOOD_SERVERS = 3;

    private final Gson gson = new Gson();

    public DBHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COUNTRY_SHORT + " TEXT COLLATE NOCASE, " + NUM_VPN_SESSIONS + " INTEGER, " + SERVER + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces all stored servers with the given ones.
     */
    public void putServers(List<Server> servers) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE, null, null);
            for (Server server : servers) {
                ContentValues values = new ContentValues();
                values.put(COUNTRY_SHORT, server.getCountryShort());
                values.put(NUM_VPN_SESSIONS, server.getNumVpnSessions());
                values.put(SERVER, gson.toJson(server));
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * One server per country, the one with the fewest sessions, ordered by country code.
     */
    public ArrayList<Server> getUniqueCountries() {
        ArrayList<Server> servers = new ArrayList<>();
        Set<String> countries = new HashSet<>();
        for (Server server : query(null, null)) {
            if (countries.add(server.getCountryShort().toLowerCase())) {
                servers.add(server);
            }
        }
        return servers;
    }

    /**
     * A random one of the least loaded servers of the country, or null when it has none.
     */
    public Server getGoodRandomServer(String country) {
        List<Server> servers = query(COUNTRY_SHORT + " = ?", new String[]{country});
        if (servers.isEmpty()) {
            return null;
        }
        return servers.get(new Random().nextInt(Math.min(GOOD_SERVERS, servers.size())));
    }

    private List<Server> query(String selection, String[] selectionArgs) {
        List<Server> servers = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{SERVER}, selection, selectionArgs,
                null, null, COUNTRY_SHORT + ", " + NUM_VPN_SESSIONS);
        try {
            while (cursor.moveToNext()) {
                servers.add(gson.fromJson(cursor.getString(0), Server.class));
            }
        } finally {
            cursor.close();
        }
        return servers;
    }
}
