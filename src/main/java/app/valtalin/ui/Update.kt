/*
 * Shows a dialog offering a newer release, using the version, size and notes from rel and the
 * download page address from s.updater. Every button and an outside dismissal set s.update to
 * null. On TV, a single acknowledgement button is shown and the text tells the user to open the
 * page address manually. On a phone, the confirm button opens that page through an ACTION_VIEW
 * intent.
 */
package app.valtalin.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.valtalin.data.AppRelease

/** Atualização: válida pra TV e celular. */
@Composable
fun UpdateDialog(s: AppState, rel: AppRelease) {
    val context = LocalContext.current
    val tv = LocalIsTv.current
    val focus = remember { FocusRequester() }
    // Focus is requested once, on first composition, so a TV remote starts on the confirm button;
    // runCatching drops the error if the requester is not attached yet.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    AlertDialog(
        onDismissRequest = { s.update = null },
        confirmButton = {
            if (tv) {
                Button(
                    onClick = { s.update = null },
                    modifier = Modifier.focusRequester(focus),
                ) { Text("OK, entendi") }
            } else {
                Button(
                    onClick = {
                        s.update = null
                        runCatching {
                            // startActivity throws when no app can handle the URL; runCatching
                            // swallows that, and s.update was already cleared beforehand.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.updater.pageUrl)))
                        }
                    },
                    modifier = Modifier.focusRequester(focus),
                ) { Text("Baixar nova versão") }
            }
        },
        dismissButton = {
            if (!tv) {
                // On TV there is no secondary button, so only OK or dismissal closes it.
                TextButton(onClick = { s.update = null }) { Text("Depois") }
            }
        },
        title = { Text("Nova versão disponível") },
        text = {
            Column {
                // The size divided by 1,048,576 gives the MB figure, so 52,428,800 shows as 50; a
                // size of zero or below leaves the size part out.
                Text("A versão ${rel.version_name} está disponível." +
                    if (rel.size > 0) " (${rel.size / 1_048_576} MB)" else "")
                // Notes appear only when they are present and not blank.
                rel.notes?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = C.ink2, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
                }
                Text(
                    if (tv) "Para instalar, abra ${s.updater.pageUrl} no Downloader, como na primeira instalação."
                    else "Para instalar, baixe pela página do ValtaLin.",
                    color = C.ink2, fontSize = 14.sp,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
        },
    )
}
