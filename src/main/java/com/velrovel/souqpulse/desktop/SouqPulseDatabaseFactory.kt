/*
 * Supplies Room with a factory function that builds the database implementation.
 */
package com.velrovel.souqpulse.desktop

import androidx.room.RoomDatabase
import androidx.room.util.findAndInstantiateDatabaseImpl
import com.velrovel.souqpulse.data.local.SouqPulseDatabase

/**
 * A singleton function object, so it fits wherever a () -> SouqPulseDatabase factory is expected; each
 * invoke builds a new instance.
 */
internal object SouqPulseDatabaseFactory : () -> SouqPulseDatabase {
    // Reflective lookup of the Room-generated SouqPulseDatabase_Impl().
    override fun invoke(): SouqPulseDatabase =
        findAndInstantiateDatabaseImpl<SouqPulseDatabase, SouqPulseDatabase>(SouqPulseDatabase::class.java)
}
