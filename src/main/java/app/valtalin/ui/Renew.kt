/*
 * Shows the payment wall for an expired account, driven by two coroutines that start once when the
 * screen first composes. One creates a checkout charge, decodes its QR image and makes a new
 * charge shortly before the old one expires. The other polls the auth state until access is no
 * longer expired, shows a confirmation and then calls s.renewed(). They share Compose state: the
 * checkout loop stops once the polling loop sets done, and the layout reads all six state values
 * to decide what to draw.
 */
package app.valtalin.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.valtalin.data.ApiError
import app.valtalin.data.RenewLink
import kotlinx.coroutines.delay

/** The payment wall. */
@Composable
fun RenewScreen(s: AppState) {
    val tv = LocalIsTv.current
    val ctx = LocalContext.current

    // Latest successful checkout; a later failed attempt leaves it and qr in place, so the old
    // code stays on screen.
    var link by remember { mutableStateOf<RenewLink?>(null) }
    var qr by remember { mutableStateOf<ImageBitmap?>(null) }
    // Expiry text from the auth state, updated only while access is still expired.
    var until by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf("Gerando o QR code…") }
    var noPayments by remember { mutableStateOf(false) }
    // Becomes non-null once access is renewed; this ends the checkout loop and switches the layout
    // to the confirmation.
    var done by remember { mutableStateOf<String?>(null) }

    // Make the charge, then keep the code fresh: regenerate it a minute
    // before it expires.
    LaunchedEffect(Unit) {
        // Checked only between attempts, so a renewal ends the loop after the current delay
        // finishes.
        while (done == null) {
            try {
                val l = s.api.checkout()
                link = l
                qr = l.qr_code?.let {
                    runCatching {
                        // substringAfter(',') drops any prefix up to the first comma; with no
                        // comma the whole string is decoded. A bad payload or a null bitmap throws
                        // inside runCatching, which leaves qr null.
                        val bytes = Base64.decode(it.substringAfter(','), Base64.DEFAULT)
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size).asImageBitmap()
                    }.getOrNull()
                }
                status = "Aguardando pagamento…"
                // Example: expires_in 600 waits 540 s; expires_in 90 gives 30, raised to the 60 s
                // floor.
                delay(((l.expires_in - 60).coerceAtLeast(60)) * 1000L)
            } catch (e: ApiError) {
                // Both of these end the loop for good: 503 hides the QR section, and 401 reports
                // the lost session.
                if (e.status == 503) { noPayments = true; return@LaunchedEffect }
                if (e.status == 401) { s.sessionLost(e); return@LaunchedEffect }
                // Any other ApiError retries every 15 s.
                status = "Não deu para gerar o QR agora. Tentando de novo…"
                delay(15_000)
            }
        }
    }

    // Poll until access has been granted.
    LaunchedEffect(Unit) {
        while (true) {
            // Any failure here, including a network error, is swallowed and retried after 5 s.
            val a = runCatching { s.api.authState() }.getOrNull()
            if (a == null) { delay(5000); continue }
            // A response with no user ends polling without calling s.renewed().
            if (a.user == null) { s.sessionLost(ApiError(401, "")); return@LaunchedEffect }
            if (a.access_until_text != null && a.access_expired) until = a.access_until_text
            if (!a.access_expired) {
                // The 2.5 s pause keeps the confirmation on screen before s.renewed() moves on.
                done = a.access_until_text?.let { "Acesso renovado até $it." } ?: "Acesso renovado."
                delay(2500)
                break
            }
            delay(5000)
        }
        // Reached only through the break above.
        s.renewed()
    }

    Box(modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.widthIn(max = 460.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Wordmark(28)
            Spacer(Modifier.height(24.dp))

            // After renewal only the confirmation is drawn; return@Column skips the rest of the
            // content.
            if (done != null) {
                Text("Pronto!", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = C.ink)
                Text(done!!, fontSize = 17.sp, color = C.ink2, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 10.dp))
                Text("Voltando para o ValtaLin…", fontSize = 14.sp, color = C.ink3,
                    modifier = Modifier.padding(top = 18.dp))
                return@Column
            }

            Text("Seu acesso venceu", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = C.ink)
            val prefix = until?.let { "Venceu em $it. " } ?: ""
            Text(
                prefix + (if (noPayments) "Fale com o administrador para renovar." else "Renove para continuar assistindo."),
                color = C.ink2, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp)
            )

            // With no payment option, the QR, plan label, button, status line and Sair button are
            // all left out.
            if (noPayments) return@Column

            Spacer(Modifier.height(20.dp))
            qr?.let {
                Column(
                    modifier = Modifier
                        .background(Color.White, RoundedCornerShape(16.dp))
                        .padding(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        bitmap = it,
                        contentDescription = "QR code para renovar o acesso",
                        modifier = Modifier.size(if (tv) 260.dp else 220.dp),
                        filterQuality = FilterQuality.None
                    )
                    Text("Aponte a câmera do celular para renovar",
                        fontSize = 12.sp, color = Color(0xFF4A443D), modifier = Modifier.padding(top = 6.dp))
                }
            }

            link?.let { l ->
                val label = listOfNotNull(l.plan_label, l.price?.takeIf { it.isNotBlank() })
                    .joinToString(" · ")
                if (label.isNotEmpty())
                    Text(label, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = C.accent,
                        modifier = Modifier.padding(top = 16.dp))
                // The browser button appears only when not on TV; on TV the QR code is the only
                // way to pay.
                if (!tv) {
                    Button(
                        onClick = {
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(l.url)))
                        },
                        modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(50.dp)
                    ) { Text("Renovar agora") }
                }
            }

            // Shows the latest message set by the checkout loop.
            Text(status, fontSize = 13.sp, color = C.ink3, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 14.dp))
            TextButton(onClick = { s.logout() }, modifier = Modifier.padding(top = 8.dp)) {
                Text("Sair")
            }
        }
    }
}
