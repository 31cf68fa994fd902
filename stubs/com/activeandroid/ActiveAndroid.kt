// Stand-in for ActiveAndroid (com.activeandroid), an ORM that no registry here serves. It keeps
// only what the app calls, on Android's own SQLite: initialize opens the database, which is
// created from the schema and rows in assets/database.sql.
package com.activeandroid

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

object ActiveAndroid {

    private const val DATABASE_NAME = "Application.db"
    private const val DATABASE_SCRIPT = "database.sql"

    internal lateinit var database: SQLiteDatabase

    /** One object per row: every query hands out the same instance for the same table and id. */
    internal val cache = HashMap<String, Model>()

    @JvmStatic
    fun initialize(context: Context) {
        cache.clear()
        database = object : SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                val script = context.assets.open(DATABASE_SCRIPT).bufferedReader().use { it.readText() }
                script.split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { db.execSQL(it) }
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
    }
}
