/*
 * Helpers for hand-written SQL on the JDBC connection under an Exposed transaction. Each helper
 * prepares one statement, binds its parameters by position, and closes the statement and any
 * result set when it is done.
 */
package app.cache

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/** The JDBC connection under this transaction, for SQL written by hand. */
internal fun JdbcTransaction.rawConnection(): Connection = connection.connection as Connection

/** Runs [sql] with [params] bound in order and maps every row it returns. */
internal fun <T> Connection.query(sql: String, vararg params: Any?, row: (ResultSet) -> T): List<T> =
    prepareStatement(sql).use { statement ->
        statement.bind(params)
        // Rows are mapped in the order the result set gives them, and an empty result gives an
        // empty list.
        statement.executeQuery().use { rows -> buildList { while (rows.next()) add(row(rows)) } }
    }

/** Runs [sql] with [params] bound in order; returns how many rows it changed. */
internal fun Connection.update(sql: String, vararg params: Any?): Int =
    prepareStatement(sql).use { statement ->
        statement.bind(params)
        statement.executeUpdate()
    }

/** Runs [sql] once for each of [items], in one batch, binding what [params] gives for it. */
internal fun <T> Connection.batchUpdate(sql: String, items: Iterable<T>, params: (T) -> Array<Any?>): IntArray =
    prepareStatement(sql).use { statement ->
        items.forEach { item ->
            statement.bind(params(item))
            statement.addBatch()
        }
        // JDBC returns one update count per queued item, in the order the items were added.
        statement.executeBatch()
    }

/**
 * JDBC parameter indexes start at 1, hence index + 1, and setObject lets the driver choose the SQL
 * type.
 */
private fun PreparedStatement.bind(params: Array<out Any?>) =
    params.forEachIndexed { index, param -> setObject(index + 1, param) }
