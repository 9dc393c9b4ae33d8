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

    private fun instanceField() = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
}
