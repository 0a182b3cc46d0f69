package database

import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Brings a database file written by an older version up to the current tables and columns.
 */
class MigrationManager(private val db: Database) {
    fun migrateIfNecessary() {
        transaction(db) {
            SchemaUtils.createMissingTablesAndColumns(*allTables)
        }
    }
}
