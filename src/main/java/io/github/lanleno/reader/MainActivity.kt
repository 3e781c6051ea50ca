/*
 * Hosts the app's Compose UI and brings books opened from other apps into it. Incoming ACTION_VIEW
 * intents only store their Uri in a StateFlow, and the composition collects it, so a cold start
 * and an app that is already running share one path. That path clears the flow, imports the file
 * through graph.documents, requests an immediate sync and navigates to the reader route.
 * Navigation has three routes: "library" (the start), "account" and "reader/{id}". The importing
 * flag is shared by the library screen and importAndOpen.
 */
package io.github.lanleno.reader

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import io.github.lanleno.reader.account.AccountScreen
import io.github.lanleno.reader.account.SyncAccount
import io.github.lanleno.reader.data.UnsupportedFormatException
import io.github.lanleno.reader.library.LibraryScreen
import io.github.lanleno.reader.reader.ReaderScreen
import io.github.lanleno.reader.reader.ReaderViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /** A book handed to us by another app through an ACTION_VIEW intent. */
    private val incoming = MutableStateFlow<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Only on first creation: after a recreation such as rotation, the activity still holds
        // the same launch intent, and handling it again would import the book a second time.
        if (savedInstanceState == null) handle(intent)

        val graph = (application as ReaderApp).graph
        setContent {
            MaterialTheme {
                val nav = rememberNavController()
                val scope = rememberCoroutineScope()
                // Lives at the top of the composition so the progress state outlasts navigation
                // between routes; only importAndOpen changes it.
                val importing = remember { mutableStateOf(false) }

                // Open a book handed over by another app as soon as it arrives,
                // whether this is a cold start or the app is already running.
                val opened by incoming.collectAsStateWithLifecycle()
                LaunchedEffect(opened) {
                    val uri = opened ?: return@LaunchedEffect
                    // Resetting to null before importing matters because a StateFlow drops a value
                    // equal to its current one. Without it, the same Uri sent again later through
                    // onNewIntent would never re-trigger this effect.
                    incoming.value = null
                    importAndOpen(scope, importing, graph, nav, uri)
                }

                NavHost(navController = nav, startDestination = "library") {
                    composable("library") {
                        // Remembered so a recomposition does not create a new flow, which would
                        // restart collection from the empty initial list.
                        val books = remember { graph.documents.library() }
                            .collectAsStateWithLifecycle(initialValue = emptyList())
                        val account by graph.account.stage.collectAsStateWithLifecycle()
                        LibraryScreen(
                            documents = books.value,
                            importing = importing.value,
                            onOpen = { id -> nav.navigate("reader/$id") },
                            onImport = { uri -> importAndOpen(scope, importing, graph, nav, uri) },
                            // The library doubles as the access point for the account
                            // screen, just as it links to the reader.
                            signedIn = account is SyncAccount.Stage.SignedIn,
                            onAccount = { nav.navigate("account") { launchSingleTop = true } },
                        )
                    }
                    composable("account") {
                        AccountScreen(
                            account = graph.account,
                            google = graph.googleSignIn,
                            onBack = { nav.popBackStack() },
                        )
                    }
                    composable("reader/{id}") { entry ->
                        val id = entry.arguments?.getString("id") ?: return@composable
                        // Inside a nav destination, viewModel() is scoped to that back-stack
                        // entry, and keyed by the book's id, since a launchSingleTop import reuses
                        // the entry for another book: each book gets its own ReaderViewModel.
                        val factory = viewModelFactory {
                            initializer { ReaderViewModel(id, graph) }
                        }
                        ReaderScreen(readerViewModel = viewModel(key = id, factory = factory), onBack = { nav.popBackStack() })
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Sync right away whenever the activity comes to the foreground.
        (application as ReaderApp).graph.syncScheduler.requestSync(0)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        // Launcher starts and other actions carry no book, and an ACTION_VIEW with null data is
        // ignored too.
        if (intent?.action != Intent.ACTION_VIEW) return
        intent.data?.let { incoming.value = it }
    }

    private fun importAndOpen(
        scope: CoroutineScope,
        importing: MutableState<Boolean>,
        graph: AppGraph,
        nav: NavHostController,
        uri: Uri,
    ) {
        // Set before the coroutine starts so the library shows progress at once. The finally block
        // resets it on success, on a caught failure and on cancellation alike.
        importing.value = true
        scope.launch {
            try {
                // Navigation happens only after the import has returned a stored document, so the
                // reader route always gets an id that exists.
                val doc = graph.documents.import(uri)
                graph.syncScheduler.requestSync(0)
                nav.navigate("reader/${doc.id}") { launchSingleTop = true }
            } catch (e: UnsupportedFormatException) {
                Toast.makeText(this@MainActivity, "Only PDF and EPUB books can be opened", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, "Couldn't open that book", Toast.LENGTH_LONG).show()
            } finally {
                importing.value = false
            }
        }
    }
}
