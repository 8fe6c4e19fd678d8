package app.cache

import org.jetbrains.exposed.v1.core.Table

/** A scope's version and when it was read. One row per scope in a space. */
object CacheScopesTable : Table("cache_scopes") {
    val space = varchar("space", 64)
    /**
     * Same lengths as in CacheEntriesTable, so any entry's scope fits here.
     */
    val scope = varchar("scope", 2048)
    val version = integer("version")
    val readAt = long("read_at")

    override val primaryKey = PrimaryKey(space, scope)
}
