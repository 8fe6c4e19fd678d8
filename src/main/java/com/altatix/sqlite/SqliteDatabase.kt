/*
 * Wraps one SQLite file as an Exposed Database and checks its recorded schema version once, in
 * open. Reads run in a plain transaction. Writes also hold writeLock for the whole transaction, so
 * only one write transaction at a time runs in this process. close unregisters the database from
 * Exposed's TransactionManager.
 */
package com.altatix.sqlite

import app.cache.query
import app.cache.rawConnection
import app.cache.update
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.sqlite.SQLiteConfig
import org.sqlite.SQLiteDataSource

/**
 * One SQLite file through Exposed: [read] and [write] run their block in a transaction and return
 * its result.
 */
class SqliteDatabase private constructor(private val database: Database) : AutoCloseable {
    /** The file's tables, the version kept as its `user_version`, and whether it logs ahead (WAL). */
    class Schema(val version: Int, val tables: List<Table>, val wal: Boolean)

    /** Writes take turns here, so two of them never race for SQLite's one write lock. */
    private val writeLock = Any()

    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(database, statement = block)

    /**
     * The lock only orders writers within this process; other processes on the same file still
     * contend through SQLite itself.
     */
    fun <T> write(block: JdbcTransaction.() -> T): T =
        synchronized(writeLock) { transaction(database, statement = block) }

    override fun close() = TransactionManager.closeAndUnregister(database)

    companion object {
        /**
         * Opens the file at [path], creating the schema's missing tables. A file that records
         * another version is refused with an exception.
         */
        fun open(path: Path, schema: Schema): SqliteDatabase {
            // The journal mode is set as each connection opens: SQLite refuses it inside a
            // transaction.
            val config = SQLiteConfig().apply { if (schema.wal) setJournalMode(SQLiteConfig.JournalMode.WAL) }
            val database = SqliteDatabase(Database.connect(SQLiteDataSource(config).apply { url = "jdbc:sqlite:$path" }))
            try {
                database.write {
                    // A new file reports user_version 0, so an empty file and one at this version
                    // are both accepted. For example, asking for version 1 on a file holding 2
                    // fails the check with IllegalStateException.
                    val found = rawConnection().query("PRAGMA user_version") { it.getInt(1) }.first()
                    check(found == 0 || found == schema.version) { "$path holds version $found, not ${schema.version}" }
                    SchemaUtils.create(*schema.tables.toTypedArray())
                    // A pragma takes no bound parameters; the version is an Int.
                    rawConnection().update("PRAGMA user_version = ${schema.version}")
                }
            } catch (e: Exception) {
                // Closing before rethrowing unregisters the half-opened database, so a refused
                // file leaves no database registered.
                database.close()
                throw e
            }
            return database
        }
    }
}
