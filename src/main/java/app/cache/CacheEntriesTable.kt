package app.cache

import org.jetbrains.exposed.v1.core.Table

/** The stored answers. The primary key is `(space, scope, key)`, so two entries in one scope can't share a key. */
object CacheEntriesTable : Table("cache_entries") {
    val space = varchar("space", 64)
    /**
     * Scopes hold up to 2048 characters and keys up to 1024.
     */
    val scope = varchar("scope", 2048)
    val key = varchar("key", 1024)
    val value = blob("value")
    val bytes = integer("bytes")
    val writtenAt = long("written_at")
    /**
     * Nullable, so an entry may be stored without an expiry time.
     */
    val expiresAt = long("expires_at").nullable()

    override val primaryKey = PrimaryKey(space, scope, key)
}
