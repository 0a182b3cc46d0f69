package database

import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Brings a database file written by an older version up to the current tables and columns: missing
 * tables are created and missing columns added; existing columns stay as they are.
 */
class MigrationManager(private val db: Database) {
    fun migrateIfNecessary() {
        transaction(db) {
            SchemaUtils.create(*allTables)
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
