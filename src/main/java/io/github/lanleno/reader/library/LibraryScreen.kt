/*
 * Draws the library, the app's start screen: a top bar with the account action, the stored books
 * most recently opened first (the DAO's order), each with its format and how far it has been read,
 * and an add button that opens the system document picker for PDF and EPUB files. The screen keeps
 * no state of its own: the chosen Uri goes to onImport, a tapped book's id to onOpen, and importing
 * shows a progress bar while MainActivity imports.
 */
package io.github.lanleno.reader.library

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.lanleno.reader.data.db.LibraryRow

/** The library: stored books, the account action and the add button. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(
    documents: List<LibraryRow>,
    importing: Boolean,
    onOpen: (String) -> Unit,
    onImport: (Uri) -> Unit,
    signedIn: Boolean,
    onAccount: () -> Unit,
) {
    // A cancelled picker returns null, which imports nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(onImport)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Library") },
                actions = {
                    IconButton(onClick = onAccount) {
                        Icon(
                            Icons.Default.AccountCircle,
                            contentDescription = if (signedIn) "Account (signed in)" else "Account",
                        )
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { picker.launch(arrayOf("application/pdf", "application/epub+zip")) }) {
                Icon(Icons.Default.Add, contentDescription = "Add book")
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            if (importing) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (documents.isEmpty()) {
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text("No books yet. Add a PDF or EPUB.")
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    items(documents, key = { it.id }) { book ->
                        BookRow(book, onClick = { onOpen(book.id) })
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

/** One book: its title, then its format and, once it has a position, the page reached. */
@Composable
private fun BookRow(book: LibraryRow, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(book.title, style = MaterialTheme.typography.titleMedium)
        val progress = book.pageIndex?.let { " · Page ${it + 1} of ${book.pageCount}" }.orEmpty()
        Text(book.format + progress, style = MaterialTheme.typography.bodySmall)
    }
}
