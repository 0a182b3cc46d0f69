package database

import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Brings a database file written by an older version up to the current columns: InitTransaction has
 * created the missing tables, missing columns are added here; existing columns stay as they are.
 */
class MigrationManager(private val db: Database) {
    fun migrateIfNecessary() {
        transaction(db) {
            val existingColumns = db.dialect.tableColumns(*allTables)
            allTables.forEach { table ->
                val names = existingColumns[table].orEmpty().map { it.name.lowercase() }
                table.columns.filter { it.name.lowercase() !in names }.forEach { column ->
                    column.createStatement().forEach { exec(it) }
                }
            }
        }
    }
}
