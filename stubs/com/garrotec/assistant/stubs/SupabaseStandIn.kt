// Stand-in for tests and the launcher, not app code: Supabase project.
package com.garrotec.assistant.stubs

import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Stand-in for a Supabase project, for tests and the launcher: PostgREST (/rest/v1) on in-memory tables
 * shaped as supabase/schema.sql makes them, GoTrue (/auth/v1) with e-mail/password accounts, and Storage
 * (/storage/v1, bucket "media"). Only what the app calls.
 */
class SupabaseStandIn {
    val anonKey = "anon-" + randomHex(40)

    /** A table of supabase/schema.sql: its keys and unique columns, references to posts (cascade, embedding). */
    private class Table(val unique: List<List<String>>, val refs: Map<String, String>, vararg cols: Pair<String, () -> Any?>) {
        val columns = linkedMapOf(*cols)
        val rows = mutableListOf<JsonObject>()
    }
    private fun c(name: String, default: () -> Any? = { null }) = name to default
    private fun e(name: String) = c(name) { "" }
    private val id = { UUID.randomUUID().toString() }
    private val now = { isoNow() }
    private val tables = mapOf(
        "posts" to Table(listOf(listOf("id")), emptyMap(), c("id", id), e("title"), e("body"), e("author"),
            c("author_uid"), e("region"), c("created_at", now), c("likes") { 0 }, c("featured") { false }),
        "comments" to Table(listOf(listOf("id")), mapOf("post_id" to "posts"), c("id", id), c("post_id"),
            e("author"), e("body"), c("author_uid"), c("created_at", now)),
        "likes" to Table(listOf(listOf("post_id", "uid")), mapOf("post_id" to "posts"), c("post_id"), c("uid"),
            c("created_at", now)),
        "messages" to Table(listOf(listOf("id")), emptyMap(), c("id", id), c("room"), e("author"), e("text"),
            e("media"), c("author_uid"), c("created_at", now)),
        "profiles" to Table(listOf(listOf("uid"), listOf("nickname")), emptyMap(), c("uid"), c("nickname"), c("created_at", now)),
        "admins" to Table(listOf(listOf("uid")), emptyMap(), c("uid")),
        "feedback" to Table(listOf(listOf("id")), emptyMap(), c("id", id), c("uid"), c("text"), c("created_at", now)),
        "reports" to Table(listOf(listOf("id")), emptyMap(), c("id", id), c("post_id"), c("reporter_uid"),
            e("reason"), c("created_at", now)),
    )

    private class User(val uid: String, val email: String, val password: String)
    private val users = mutableMapOf<String, User>()                        // by e-mail
    private val accessTokens = mutableMapOf<String, Pair<String, Long>>()   // token -> uid, expiry (ms)
    private val refreshTokens = mutableMapOf<String, String>()              // token -> uid
    private val objects = mutableMapOf<String, Pair<String, ByteArray>>()   // "media/<path>" -> type, bytes

    private val server = serve { synchronized(this) { handle(it) } }
    val url = "http://127.0.0.1:${server.address.port}"
    fun stop() = server.stop(0)

    @Synchronized fun addUser(email: String, password: String): String =
        User(UUID.randomUUID().toString(), email.trim().lowercase(), password).also { users[it.email] = it }.uid
    @Synchronized fun addAdmin(uid: String) { insert("admins", mapOf("uid" to uid)) }
    @Synchronized fun insert(table: String, row: Map<String, Any?>): JsonObject = fill(tables.getValue(table), row.toJson() as JsonObject)
        .also { commit(tables.getValue(table), listOf(it))?.let { e -> error(e.body.decodeToString()) } }
    @Synchronized fun rows(table: String): List<JsonObject> = tables.getValue(table).rows.toList()
    @Synchronized fun file(path: String): ByteArray? = objects["media/$path"]?.second

    private fun handle(c: Call): Reply {
        val p = c.path
        if (c.method == "GET" && p.startsWith("/storage/v1/object/public/"))
            return objects[p.removePrefix("/storage/v1/object/public/")]?.let { Reply(200, it.second, it.first) }
                ?: reply(404, obj("statusCode" to "404", "error" to "not_found", "message" to "Object not found"))
        if (c.header("apikey") != anonKey) return reply(401, obj("message" to "Invalid API key"))
        if (p.startsWith("/auth/v1/")) return auth(c, p.removePrefix("/auth/v1/"))
        // The caller: anon for the anon key, else the user of a live access token.
        val bearer = c.bearer()
        val uid = if (bearer == anonKey) null else accessTokens[bearer]?.takeIf { it.second > System.currentTimeMillis() }?.first
            ?: return reply(401, obj("code" to "PGRST301", "message" to "JWT expired or invalid"))
        if (p.startsWith("/storage/v1/object/") && c.method == "POST") {
            val key = p.removePrefix("/storage/v1/object/")
            // An upload always overwrites the object at that key and accepts the anon caller; real
            // Supabase Storage rejects an upload to an existing path unless the x-upsert header
            // asks to replace it.
            objects[key] = c.header("Content-Type") to c.body
            return reply(200, obj("Key" to key, "Id" to UUID.randomUUID().toString()))
        }
        if (p == "/rest/v1/rpc/toggle_like" && c.method == "POST") return toggleLike(uid, (c.json as? JsonObject)?.get("p_post"))
        val t = tables[p.removePrefix("/rest/v1/")] ?: return pgError(404, "PGRST205", "Could not find the table in the schema cache")
        return rest(c, t)
    }

    // ---------------- GoTrue ----------------

    private fun auth(c: Call, route: String): Reply {
        val body = c.json as? JsonObject ?: JsonObject(emptyMap())
        fun str(k: String) = (body[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val email = str("email").trim().lowercase()
        return when {
            c.method != "POST" -> reply(405, obj("msg" to "Method not allowed"))
            route == "signup" -> when {
                !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> reply(422, obj("code" to 422, "msg" to "Unable to validate email address: invalid format"))
                str("password").length < 6 -> reply(422, obj("code" to 422, "msg" to "Password should be at least 6 characters."))
                email in users -> reply(422, obj("code" to 422, "msg" to "User already registered"))
                else -> session(addUser(email, str("password")), email)
            }
            route == "token" && c.query["grant_type"] == "password" -> users[email]?.takeIf { it.password == str("password") }
                ?.let { session(it.uid, it.email) } ?: reply(400, obj("code" to 400, "msg" to "Invalid login credentials"))
            route == "token" && c.query["grant_type"] == "refresh_token" -> refreshTokens.remove(str("refresh_token"))
                ?.let { uid -> session(uid, users.values.first { it.uid == uid }.email) }
                ?: reply(400, obj("code" to 400, "msg" to "Invalid Refresh Token: Refresh Token Not Found"))
            route == "logout" -> {
                // Logout revokes only the presented access token and the user's refresh tokens, so
                // that access token fails at once; a real GoTrue access token is a JWT that stays
                // valid until it expires.
                val uid = accessTokens.remove(c.bearer())?.first ?: return reply(401, obj("code" to 401, "msg" to "invalid JWT"))
                refreshTokens.values.removeAll { it == uid }
                Reply(204)
            }
            else -> reply(404, obj("code" to 404, "msg" to "Not found"))
        }
    }

    private fun session(uid: String, email: String): Reply {
        val access = "at-" + randomHex(40); val refresh = randomHex(22)
        accessTokens[access] = uid to System.currentTimeMillis() + 3600_000
        refreshTokens[refresh] = uid
        return reply(200, obj("access_token" to access, "token_type" to "bearer", "expires_in" to 3600,
            "expires_at" to System.currentTimeMillis() / 1000 + 3600, "refresh_token" to refresh,
            "user" to obj("id" to uid, "aud" to "authenticated", "role" to "authenticated", "email" to email)))
    }

    // ---------------- PostgREST ----------------

    private fun pgError(status: Int, code: String, message: String) = reply(status, obj("code" to code, "message" to message))

    private fun toggleLike(uid: String?, post: JsonElement?): Reply {
        if (uid == null) return pgError(400, "P0001", "not signed in")
        val postId = (post as? JsonPrimitive)?.contentOrNull ?: return pgError(400, "22023", "p_post is required")
        val likes = tables.getValue("likes"); val posts = tables.getValue("posts")
        val mine = likes.rows.firstOrNull { it.text("post_id") == postId && it.text("uid") == uid }
        if (mine != null) likes.rows.remove(mine)
        else commit(likes, listOf(fill(likes, obj("post_id" to postId, "uid" to uid))))?.let { return it }
        val i = posts.rows.indexOfFirst { it.text("id") == postId }
        val count = maxOf(0, (posts.rows[i]["likes"]?.jsonPrimitive?.intOrNull ?: 0) + if (mine == null) 1 else -1)
        posts.rows[i] = JsonObject(posts.rows[i] + ("likes" to JsonPrimitive(count)))
        return reply(200, JsonPrimitive(count))
    }

    private fun rest(c: Call, t: Table): Reply {
        val filters = mutableListOf<(JsonObject) -> Boolean>()
        // Only eq, ilike and an or of those are understood, and any other operator or parameter
        // such as offset fails with PGRST100, while real PostgREST supports many more operators.
        for ((k, v) in c.rawParams) when (k) {
            "select", "order", "limit" -> {}
            "or" -> {
                val parts = v.removePrefix("(").removeSuffix(")").split(',').map { part ->
                    filter(t, part.substringBefore('.'), part.substringAfter('.'))
                        ?: return pgError(400, "PGRST100", "failed to parse logic tree ($v)")
                }
                filters += { row -> parts.any { it(row) } }
            }
            else -> filters += filter(t, k, v) ?: return pgError(400, "PGRST100", "failed to parse filter ($k=$v)")
        }
        val matched = t.rows.filter { row -> filters.all { it(row) } }
        return when (c.method) {
            "GET" -> {
                var list = matched
                c.query["order"]?.split(',')?.reversed()?.forEach { o ->
                    val col = o.substringBefore('.'); val desc = o.split('.').getOrNull(1) == "desc"
                    list = list.sortedWith { a, b -> compare(a[col], b[col]).let { if (desc) -it else it } }
                }
                list = list.take(c.query["limit"]?.toIntOrNull() ?: Int.MAX_VALUE)
                reply(200, JsonArray(list.map { select(t, it, c.query["select"] ?: "*") ?: return pgError(400, "PGRST200", "bad select") }))
            }
            "POST" -> {
                // The Prefer header is never read, so inserts always answer 201 with no body and
                // updates 204, even where real PostgREST would return the rows for
                // return=representation or upsert on merge-duplicates.
                val input = when (val j = c.json) { is JsonObject -> listOf(j); is JsonArray -> j.map { it as JsonObject }; else -> return pgError(400, "PGRST102", "Empty or invalid json") }
                input.flatMap { it.keys }.firstOrNull { it !in t.columns }
                    ?.let { return pgError(400, "PGRST204", "Could not find the '$it' column in the schema cache") }
                val rows = input.map { fill(t, it) }
                commit(t, rows) ?: Reply(201)
            }
            "PATCH" -> {
                val patch = c.json as? JsonObject ?: return pgError(400, "PGRST102", "Empty or invalid json")
                patch.keys.firstOrNull { it !in t.columns }?.let { return pgError(400, "PGRST204", "Could not find the '$it' column in the schema cache") }
                val changed = matched.map { JsonObject(it + patch) }
                val all = t.rows.map { row -> matched.indexOf(row).let { if (it < 0) row else changed[it] } }
                violation(t, all)?.let { return it }
                t.rows.clear(); t.rows += all
                Reply(204)
            }
            "DELETE" -> {
                delete(t, matched)
                Reply(204)
            }
            else -> pgError(405, "PGRST117", "Unsupported HTTP method")
        }
    }

    private fun delete(t: Table, rows: List<JsonObject>) {
        t.rows.removeAll(rows.toSet())
        val name = tables.entries.first { it.value === t }.key
        // on delete cascade
        for (child in tables.values) child.refs.filterValues { it == name }.keys.forEach { col ->
            delete(child, child.rows.filter { r -> rows.any { it.text("id") != null && it.text("id") == r.text(col) } })
        }
    }

    /** `op.value` of one column (value URL-encoded as sent; '+' is a space), or null when the app's syntax is not met. */
    private fun filter(t: Table, col: String, raw: String): ((JsonObject) -> Boolean)? {
        if (col !in t.columns) return null
        val op = raw.substringBefore('.'); val value = decode(raw.substringAfter('.', ""))
        return when (op) {
            "eq" -> { row -> row.text(col) == value }
            "ilike" -> {
                val re = Regex(value.split('%', '*').joinToString(".*") { part -> part.split('_').joinToString(".") { Regex.escape(it) } },
                    setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
                ({ row -> row.text(col)?.let { re.matches(it) } == true })
            }
            else -> null
        }
    }

    /** select list: `*`, columns, and embedded children `table(cols)` joined on their reference to this table. */
    private fun select(t: Table, row: JsonObject, spec: String): JsonObject? {
        val out = linkedMapOf<String, JsonElement>()
        var depth = 0; var start = 0
        val items = mutableListOf<String>()
        spec.forEachIndexed { i, ch -> when (ch) { '(' -> depth++; ')' -> depth--; ',' -> if (depth == 0) { items += spec.substring(start, i); start = i + 1 } } }
        items += spec.substring(start)
        for (item in items.map { it.trim() }) when {
            item == "*" -> out += row
            item.endsWith(")") -> {
                val name = item.substringBefore('(')
                val child = tables[name] ?: return null
                // Only children whose reference points at this table can be embedded, so a
                // many-to-one embed of a parent row returns null here, while real PostgREST embeds
                // in both directions.
                val fk = child.refs.entries.firstOrNull { tables[it.value] === t }?.key ?: return null
                out[name] = JsonArray(child.rows.filter { it.text(fk) == row.text("id") }
                    .map { select(child, it, item.substringAfter('(').removeSuffix(")")) ?: return null })
            }
            item in t.columns -> out[item] = row[item] ?: JsonNull
            else -> return null
        }
        return JsonObject(out)
    }

    /**
     * Given values are stored exactly as sent, with no type or not-null checks, unlike Postgres,
     * which rejects a value that does not convert to the column's type.
     */
    private fun fill(t: Table, given: JsonObject) =
        JsonObject(t.columns.mapValues { (k, default) -> given[k] ?: default().toJson() })

    /** Appends [rows] unless a key or unique rule fails; returns the error reply or null. */
    private fun commit(t: Table, rows: List<JsonObject>): Reply? {
        violation(t, t.rows + rows)?.let { return it }
        t.rows += rows
        return null
    }

    private fun violation(t: Table, all: List<JsonObject>): Reply? {
        for (key in t.unique) {
            val seen = all.mapNotNull { row -> key.map { row.text(it) }.takeIf { v -> v.all { it != null } } }
            if (seen.size != seen.toSet().size) return pgError(409, "23505", "duplicate key value violates unique constraint on (${key.joinToString()})")
        }
        return null
    }

    private fun JsonObject.text(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull

    private fun compare(a: JsonElement?, b: JsonElement?): Int {
        val x = (a as? JsonPrimitive)?.takeIf { it !is JsonNull }; val y = (b as? JsonPrimitive)?.takeIf { it !is JsonNull }
        if (x == null || y == null) return if (x == null && y == null) 0 else if (x == null) 1 else -1   // nulls last
        val nx = x.doubleOrNull; val ny = y.doubleOrNull
        return if (!x.isString && !y.isString && nx != null && ny != null) nx.compareTo(ny) else x.content.compareTo(y.content)
    }
}
