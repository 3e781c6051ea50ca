/*
 * Builds the app's shared services once per graph: database, preferences, telemetry, the sync
 * account, the repositories and the sync components. Field order matters because each initializer
 * reads fields declared above it. Positions needs the database and deviceId, syncApi needs the
 * account, and both sync components need syncApi and positions. Sign-in and local position edits
 * call back into syncScheduler, so either one triggers a sync request.
 */
package io.github.lanleno.reader

import android.content.Context
import io.github.lanleno.reader.account.AccountApi
import io.github.lanleno.reader.account.GoogleSignIn
import io.github.lanleno.reader.account.SyncAccount
import io.github.lanleno.reader.data.DocumentRepository
import io.github.lanleno.reader.data.ReadingPositionRepository
import io.github.lanleno.reader.data.RoomPositionStore
import io.github.lanleno.reader.data.db.AppDatabase
import io.github.lanleno.reader.model.HybridClock
import io.github.lanleno.reader.sync.HttpSyncApi
import io.github.lanleno.reader.sync.LibrarySync
import io.github.lanleno.reader.sync.SyncEngine
import io.github.lanleno.reader.sync.SyncScheduler
import io.github.lanleno.reader.telemetry.LocalRestoreTelemetry
import io.github.lanleno.reader.text.ReadingPrefs
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class AppGraph(context: Context) {
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val database: AppDatabase = AppDatabase.open(context)
    val deviceId: String = deviceId(context)
    val telemetry = LocalRestoreTelemetry(context)
    val readingPrefs = ReadingPrefs(context)
    val filesDir: File = context.filesDir
    val syncScheduler = SyncScheduler(context)
    /** Server settings: the sync server root and Google's web client ID, read when the graph is built. */
    private val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    val syncBaseUrl: String = settings.getString("syncBaseUrl", null) ?: "https://reader-sync.example"
    val account = SyncAccount(
        AccountApi(syncBaseUrl),
        context.getSharedPreferences("account", Context.MODE_PRIVATE),
        "",
        onSignedIn = { syncScheduler.requestSync(0) },
    )
    val googleSignIn = GoogleSignIn(settings.getString("googleWebClientId", null).orEmpty())
    val positions = ReadingPositionRepository(
        store = RoomPositionStore(database),
        clock = HybridClock(),
        deviceId = deviceId,
        onPendingChange = { syncScheduler.requestSync() },
    )
    val documents = DocumentRepository(context, database.documents())
    /**
     * syncApi is null when the base URL is blank, and SyncEngine and LibrarySync both receive that
     * nullable value. The token lambda reads account.token() each time HttpSyncApi invokes it,
     * rather than capturing a token once.
     */
    private val syncApi = syncBaseUrl.takeIf { it.isNotBlank() }
        ?.let { HttpSyncApi(it, token = { account.token() }) }
    val syncEngine = SyncEngine(positions, syncApi, account, onUnauthorized = account::onUnauthorized)
    val librarySync = LibrarySync(
        api = syncApi,
        positionsApi = syncApi,
        session = account,
        documents = documents,
        positions = positions,
        onUnauthorized = account::onUnauthorized,
    )

    // Stable per-install id: generated once, then persisted.
    private fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        // Returning the stored id early keeps the same value across launches, so it is generated
        // only on the first run.
        prefs.getString("id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        // commit() writes synchronously, so the id is persisted before it is returned.
        prefs.edit().putString("id", id).commit()
        return id
    }
}
