package com.example.studyplanner

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.studyplanner.data.local.AppDatabase
import org.junit.rules.ExternalResource

/** Swaps the app's shared database for an in-memory one; outer to the compose rule, so before MainActivity starts. */
class InMemoryDatabaseRule : ExternalResource() {
    lateinit var database: AppDatabase
        private set

    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
        instanceField().set(null, database)
    }

    override fun after() {
        instanceField().set(null, null)
        database.close()
    }

    /** The first column of the query's first row, or -1 when it returns none. */
    fun queryInt(sql: String): Int =
        database.openHelper.readableDatabase.query(sql).use { if (it.moveToFirst()) it.getInt(0) else -1 }

    private fun instanceField() = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
}
