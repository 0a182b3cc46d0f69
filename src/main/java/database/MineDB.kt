package database

import java.io.File
import java.sql.Connection
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.transactions.TransactionManager
import org.jetbrains.exposed.sql.transactions.transaction
import unnamed.MineConnectServerPlugin

object MineDB {
    var dbThread = DatabaseThread()

    fun stop() {
        // Clears the flag and queues an empty job, so the worker thread stops after its current job
        // even when nothing else is queued.
        DatabaseThread.shouldRun = false
        dbThread.addToQueue {}
    }

    fun init() {
        // The directory must exist before createNewFile, which leaves an existing file untouched.
        File(MineConnectServerPlugin.shared?.dataFolder?.path ?: "").mkdirs()
        File("${MineConnectServerPlugin.shared?.dataFolder?.path ?: ""}/mineconnect.db").createNewFile()
        val db = Database.connect(
            "jdbc:sqlite:${MineConnectServerPlugin.shared?.dataFolder?.path ?: ""}/mineconnect.db",
            "org.sqlite.JDBC",
        )
        TransactionManager.manager.defaultIsolationLevel = Connection.TRANSACTION_SERIALIZABLE
        // Initial rows go in before migrations, and queued jobs start only after both finish.
        transaction(statement = InitTransaction)
        MigrationManager(db).migrateIfNecessary()
        dbThread.startThread()
    }
}
