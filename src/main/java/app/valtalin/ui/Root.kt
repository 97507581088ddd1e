/*
 * Builds the app's top-level Compose UI: one AppState view model decides which screen is shown,
 * and each screen composable reads that state and calls back into it to navigate, sign in or
 * change server. AppRoot also shows pending toasts, hooks the system back button, and re-checks
 * the session every two minutes while the app is started. Most screens fill the window on their
 * own, while home, explore, search and detail screens sit under a shared TopBar. The login flow
 * offers two panels: username and password, or a device code confirmed on another device while
 * this one polls.
 */
package app.valtalin.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.valtalin.R
import app.valtalin.data.ApiError
import app.valtalin.data.DeviceStart
import app.valtalin.data.Profile
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AppRoot(exit: () -> Unit) {
    // viewModel() keeps the same AppState across recompositions and configuration changes, so
    // every screen below shares one navigation and session state.
    val s: AppState = viewModel()
    val ctx = LocalContext.current
    // System back: when there is nothing left to go back to, the app exits.
    BackHandler { if (!s.back()) exit() }
    // Keyed on the toast text, this effect shows it and then clears it to null; that change
    // re-runs the effect, which does nothing for null, and it lets the same message be shown again
    // later.
    LaunchedEffect(s.toast) {
        s.toast?.let { t ->
            Toast.makeText(ctx, t, Toast.LENGTH_SHORT).show()
            s.toast = null
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        // The block runs each time the lifecycle reaches STARTED and is cancelled when it drops
        // below, so the session is checked right away on every return to the foreground and
        // polling stops while the app is in the background.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            s.validateSession()
            // Polls every 120,000 ms (two minutes); a false result from validateSession ends
            // polling until the next start.
            repeat(Int.MAX_VALUE) {
                delay(120_000)
                if (!s.validateSession()) return@repeatOnLifecycle
            }
        }
    }
    val update = s.update
    Box(Modifier.fillMaxSize().background(C.bg)) {
        // The update dialog is drawn first inside the Box, so the current screen is composed on
        // top of it in the same Box.
        if (update != null) UpdateDialog(s, update)
        // Screens handled here take the whole window with no top bar; every other screen falls to
        // the else branch and gets TopBar above it.
        when (val sc = s.screen) {
            Screen.Boot -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Carregando…", color = C.ink3)
            }
            is Screen.Profiles -> ProfilesScreen(s, sc.note, sc.focus)
            is Screen.ProfileEdit -> ProfileEditScreen(s, sc.profile)
            is Screen.Setup -> SetupScreen(s, sc.msg)
            Screen.Login -> LoginScreen(s)
            Screen.Renew -> RenewScreen(s)
            is Screen.Player -> PlayerScreen(s, sc.req)
            else -> Column(Modifier.fillMaxSize()) {
                TopBar(s)
                when (sc) {
                    Screen.Home -> HomeScreen(s)
                    is Screen.Explore -> ExploreScreen(s, sc.group)
                    Screen.Search -> SearchScreen(s)
                    // Keyed on the title, so a title opened from another one starts at its top.
                    is Screen.Detail -> key(sc.item.address) { DetailScreen(s, sc.item) }
                    else -> Unit
                }
            }
        }
    }
}

@Composable
fun Wordmark(size: Int = 20) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The logo scales with the text size: at size 18 the image is 18 × 1.8 = 32.4 dp square.
        Image(
            painterResource(R.drawable.ic_logo_fg),
            contentDescription = null,
            modifier = Modifier.size((size * 1.8).dp),
        )
        Text(
            buildAnnotatedString {
                append("Lag")
                withStyle(SpanStyle(color = C.accent)) { append("Play") }
            },
            color = C.ink,
            fontSize = size.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

@Composable
fun TopBar(s: AppState) {
    val tv = LocalIsTv.current
    val ctx = LocalContext.current
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = if (tv) 48.dp else 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Wordmark(18)
        Spacer(Modifier.width(10.dp))
        // Each tab calls go only when that screen is not already current, so tapping the active
        // tab does nothing.
        NavTab("Início", s.screen == Screen.Home) { if (s.screen != Screen.Home) s.go(Screen.Home) }
        NavTab("Explorar", s.screen is Screen.Explore) {
            // The `is` test treats Explore with any group as current, so the tab does nothing
            // while any Explore group is shown; from other screens it opens Explore with its
            // default argument.
            if (s.screen !is Screen.Explore) s.go(Screen.Explore())
        }
        Spacer(Modifier.weight(1f))
        IconButton(onClick = { if (s.screen != Screen.Search) s.go(Screen.Search) }) {
            Icon(Icons.Filled.Search, "Buscar", tint = C.ink2)
        }
        val user = s.current
        Box {
            // With no profile selected, a plain account icon opens the same menu; with a profile,
            // the avatar button opens it and also asks AppState to re-check the profile with force
            // = true.
            if (user == null) {
                IconButton(onClick = { menu = true }) {
                    Icon(Icons.Filled.AccountCircle, "Conta", tint = C.ink2)
                }
            } else {
                // The profile name and kids badge appear beside the avatar only on TV.
                MeButton(s, user, tv) {
                    menu = true
                    s.checkProfile(force = true)
                }
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Profile entries and account actions appear only when a profile is active; server
                // change and sign-out are always offered.
                if (user != null) {
                    // Trocar de perfil sem sair da conta.
                    s.profiles.filter { it.id != user.id }.forEach { p ->
                        DropdownMenuItem(
                            text = { Text(p.name) },
                            leadingIcon = { ProfileAvatar(s, p.avatar, p.name, 28.dp) },
                            onClick = { menu = false; s.useProfile(p.id) },
                        )
                    }
                    // Non-kids profiles get the account management picker; a kids profile only
                    // gets the plain picker, and only when there is another profile to switch to.
                    if (!user.kids) {
                        DropdownMenuItem(
                            text = { Text("Administrar conta") },
                            onClick = { menu = false; s.openPicker(manage = true) },
                        )
                    } else if (s.profiles.size > 1) {
                        DropdownMenuItem(
                            text = { Text("Trocar de perfil") },
                            onClick = { menu = false; s.openPicker() },
                        )
                    }
                    HorizontalDivider(color = C.line)
                }
                // Hidden on TV; the link is the server's base address plus "/baixar", and
                // runCatching swallows the exception startActivity throws when no app can open the
                // link.
                if (!LocalIsTv.current) DropdownMenuItem(
                    text = { Text("Baixar o app nativo") },
                    onClick = {
                        menu = false
                        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.api.base + "/baixar"))) }
                    },
                )
                DropdownMenuItem(text = { Text("Trocar servidor") }, onClick = { menu = false; s.changeServer() })
                DropdownMenuItem(text = { Text("Sair") }, onClick = { menu = false; s.logout() })
            }
        }
    }
}

@Composable
private fun MeButton(s: AppState, user: Profile, showName: Boolean, onClick: () -> Unit) {
    // The interaction source is shared with clickable so the row can read its own focus state.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // With indication = null there is no ripple, so the background colour is the only focus
    // feedback: accent when focused, a raised fill when the name is shown, otherwise transparent.
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(
                when {
                    focused -> C.accent
                    showName -> C.raised
                    else -> Color.Transparent
                }
            )
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(start = 4.dp, end = if (showName) 14.dp else 4.dp, top = 4.dp, bottom = 4.dp)
            .semantics {
                contentDescription = "Perfil ${user.name}: trocar de perfil e conta"
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The avatar grows from 30 dp to 34 dp when the name is shown beside it.
        ProfileAvatar(s, user.avatar, user.name, if (showName) 34.dp else 30.dp)
        if (showName) {
            Text(
                user.name,
                modifier = Modifier.widthIn(max = 180.dp),
                color = if (focused) C.accentInk else C.ink2,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (user.kids) KidsPill(compact = true)
        }
    }
}

@Composable
private fun NavTab(label: String, on: Boolean, onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        colors = ButtonDefaults.textButtonColors(contentColor = if (on) C.ink else C.ink3),
    ) { Text(label, fontWeight = if (on) FontWeight.Bold else FontWeight.Medium, fontSize = 15.sp) }
}

@Composable
private fun Centered(content: @Composable () -> Unit) {
    // Vertical scrolling keeps the whole form reachable when the on-screen keyboard or a short
    // window leaves too little height; the column is capped at 460 dp wide so fields do not
    // stretch across wide screens.
    Box(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) { Column(Modifier.widthIn(max = 460.dp), horizontalAlignment = Alignment.CenterHorizontally) { content() } }
}

@Composable
fun SetupScreen(s: AppState, initialMsg: String) {
    // Starts from the saved server address, or the sample address when none is saved.
    var addr by remember { mutableStateOf(s.store.server.ifEmpty { "media-server.example" }) }
    var msg by remember { mutableStateOf(initialMsg) }
    var checking by remember { mutableStateOf(false) }
    Centered {
        Wordmark(28)
        Spacer(Modifier.height(24.dp))
        Text("Onde está o ValtaLin?", color = C.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(
            "Digite o endereço do computador onde o ValtaLin está rodando, como aparece na tela dele.",
            color = C.ink2, modifier = Modifier.padding(top = 8.dp), textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        OutlinedTextField(
            value = addr, onValueChange = { addr = it },
            label = { Text("Endereço do servidor") },
            placeholder = { Text("ex.: media-server.example") },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
        )
        // Holds either the message passed in or the one returned by the last saveServer attempt;
        // pressing the button clears it.
        if (msg.isNotEmpty()) Text(msg, color = C.err, modifier = Modifier.padding(top = 10.dp), textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        // While checking, the button is disabled so only one saveServer call runs at a time; the
        // callback is the only place that re-enables it, and the text it receives is shown as the
        // message.
        Button(
            onClick = { checking = true; msg = ""; s.saveServer(addr) { msg = it; checking = false } },
            enabled = !checking && addr.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) {
            Text(
                if (checking) "Verificando…" else "Continuar",
                fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
fun LoginScreen(s: AppState) {
    val tv = LocalIsTv.current
    // TV starts on the code panel and other devices on the password panel.
    var usePassword by remember { mutableStateOf(!tv) }
    Centered {
        Wordmark(28)
        Spacer(Modifier.height(24.dp))
        // Only one panel is composed at a time, so switching discards typed fields and cancels the
        // other panel's coroutines; returning to the code panel requests a fresh code.
        if (usePassword) {
            PasswordPanel(s)
        } else {
            PairingPanel(s)
        }
        Spacer(Modifier.height(18.dp))
        OutlinedButton(onClick = { usePassword = !usePassword }, modifier = Modifier.fillMaxWidth()) {
            Text(if (usePassword) "Entrar com um código" else "Entrar com usuário e senha")
        }
        TextButton(onClick = { s.changeServer() }) {
            // Shows the stored server address; tapping calls changeServer on AppState.
            Text("Servidor: ${s.store.server} · trocar", color = C.ink3, fontSize = 13.sp)
        }
    }
}

@Composable
private fun PasswordPanel(s: AppState) {
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // The scope is tied to this panel, so a login in progress is cancelled if the panel leaves the
    // screen.
    val scope = rememberCoroutineScope()
    Text("Entrar", color = C.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(16.dp))
    OutlinedTextField(value = user, onValueChange = { user = it }, label = { Text("Usuário") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(
        value = pass, onValueChange = { pass = it }, label = { Text("Senha") },
        visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
    if (err.isNotEmpty()) Text(err, color = C.err, modifier = Modifier.padding(top = 10.dp))
    Spacer(Modifier.height(16.dp))
    Button(
        onClick = {
            busy = true
            err = ""
            scope.launch {
                try {
                    // On success the token goes straight to AppState.signedIn; any exception skips
                    // that call and is turned into a message.
                    val tok = s.api.login(user, pass)
                    s.signedIn(tok)
                } catch (e: ApiError) {
                    // Status 401 means wrong credentials; other API errors show their own message,
                    // or nothing when they have none.
                    err = if (e.status == 401) "Usuário ou senha incorretos." else (e.message ?: "")
                } catch (e: Exception) {
                    err = e.message ?: "Falha"
                } finally {
                    // Reset in finally so the button is enabled again after success or any kind of
                    // failure.
                    busy = false
                }
            }
        },
        enabled = !busy && user.isNotBlank() && pass.isNotEmpty(),
        modifier = Modifier.fillMaxWidth().height(50.dp),
    ) { Text(if (busy) "Entrando…" else "Entrar", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
}

@Composable
private fun PairingPanel(s: AppState) {
    // Device-code pairing: show the code and the verification URL, then poll until
    // the code is confirmed on another device.
    var start by remember { mutableStateOf<DeviceStart?>(null) }
    var status by remember { mutableStateOf("Pedindo um código…") }
    // Keyed on Unit, so the effect runs once per time the panel enters composition and is
    // cancelled when it leaves.
    LaunchedEffect(Unit) {
        // The outer loop gets a new code each time the previous one expires, is rejected, or could
        // not be obtained.
        while (true) {
            try {
                val sd = s.api.deviceStart()
                start = sd
                status = "Esperando a confirmação… o código vale 10 minutos."
                // expires_in and interval are in seconds; with expires_in 600 and interval 5,
                // polling stops after at most about 120 checks and a new code is requested.
                val until = System.currentTimeMillis() + sd.expires_in * 1000L
                var expired = false
                while (System.currentTimeMillis() < until && !expired) {
                    // Waits before each check, so the first poll happens one interval after the
                    // code is shown.
                    delay(sd.interval * 1000L)
                    try {
                        val r = s.api.deviceToken(sd.device_code)
                        // A null result means the code has not been confirmed yet, so polling
                        // continues.
                        if (r != null) {
                            s.signedIn(r)
                            // Ends the whole effect, including the outer loop, once signed in.
                            return@LaunchedEffect
                        }
                    } catch (e: ApiError) {
                        // Other API errors during a check are ignored and polling carries on until
                        // the deadline.
                        if (e.status == 400) expired = true // stop polling and ask for a fresh code
                    }
                }
            } catch (e: ApiError) {
                // Errors when asking for a code are shown with a retry note, and a new request is
                // made after 10 seconds.
                status = "${e.message ?: ""} Tentando de novo…"
                delay(10_000)
            }
        }
    }
    Text("Entrar com um código", color = C.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    Text("No celular ou computador, abra", color = C.ink2, modifier = Modifier.padding(top = 14.dp))
    // Placeholders are shown until the first code request succeeds and fills in start.
    Text(start?.verification_url ?: "…", color = C.accent, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    Text("e digite o código", color = C.ink2, modifier = Modifier.padding(top = 10.dp))
    // The monospace font and letter spacing keep each character of the code separate and easy to
    // copy.
    Text(
        start?.user_code ?: "—",
        color = C.ink, fontSize = 44.sp, fontWeight = FontWeight.ExtraBold,
        letterSpacing = 4.sp,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier
            .padding(top = 6.dp)
            .background(C.raised, RoundedCornerShape(12.dp))
            .padding(horizontal = 22.dp, vertical = 8.dp),
    )
    Text(status, color = C.ink3, fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp), textAlign = TextAlign.Center)
}

/**
 * Seletor de perfis. Escolhendo, o app abre o início do perfil; no modo "Administrar conta" o toque
 * abre a edição e há um cartão para adicionar outro perfil, até o limite da conta.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfilesScreen(s: AppState, note: String, focus: String?) {
    val tv = LocalIsTv.current
    val manage = s.managing
    val req = remember { FocusRequester() }
    // On TV the remote starts on the profile just saved, or on the first one.
    LaunchedEffect(focus, s.profiles) { runCatching { req.requestFocus() } }
    Centered {
        Wordmark(28)
        Spacer(Modifier.height(24.dp))
        Text(
            if (manage) "Administrar perfis" else "Quem está assistindo?",
            color = C.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold,
        )
        if (note.isNotEmpty()) Text(note, color = C.accent, modifier = Modifier.padding(top = 8.dp))
        Spacer(Modifier.height(20.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            s.profiles.forEachIndexed { i, p ->
                val focused = if (focus != null) p.id == focus else i == 0
                ProfileTile(
                    p.name,
                    if (focused) Modifier.focusRequester(req) else Modifier,
                    onClick = { if (manage) s.go(Screen.ProfileEdit(p)) else s.useProfile(p.id) },
                ) {
                    ProfileAvatar(s, p.avatar, p.name, if (tv) 110.dp else 84.dp)
                    if (p.kids) KidsPill(compact = false)
                }
            }
            if (manage && s.profiles.size < s.maxProfiles) {
                ProfileTile("Adicionar perfil", onClick = { s.go(Screen.ProfileEdit(null)) }) {
                    Box(
                        Modifier.size(if (tv) 110.dp else 84.dp).clip(RoundedCornerShape(50)).background(C.raised),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.Add, null, tint = C.ink2) }
                }
            }
        }
        if (manage) {
            Spacer(Modifier.height(20.dp))
            Button(onClick = { if (!s.back()) s.managing = false }) { Text("Concluído") }
        }
    }
}

@Composable
private fun ProfileTile(label: String, modifier: Modifier = Modifier, onClick: () -> Unit, art: @Composable () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (focused) C.raised else Color.Transparent)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        art()
        Text(label, color = if (focused) C.ink else C.ink2, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Criação (profile == null) ou edição de um perfil: nome, avatar e modo infantil. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileEditScreen(s: AppState, profile: Profile?) {
    var name by remember(profile) { mutableStateOf(profile?.name ?: "") }
    var avatar by remember(profile) { mutableStateOf(profile?.avatar ?: "") }
    var kids by remember(profile) { mutableStateOf(profile?.kids ?: false) }
    // A name error shows on the field; any other error below the form.
    var nameErr by remember(profile) { mutableStateOf("") }
    var err by remember(profile) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // A new profile starts on the first avatar the server offers.
    val chosen = avatar.ifEmpty { s.avatars.firstOrNull()?.id.orEmpty() }
    Centered {
        Text(if (profile == null) "Novo perfil" else "Editar perfil", color = C.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        ProfileAvatar(s, chosen, name, 96.dp)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = name, onValueChange = { name = it; nameErr = "" },
            label = { Text("Nome") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            isError = nameErr.isNotEmpty(),
            supportingText = nameErr.takeIf { it.isNotEmpty() }?.let { { Text(it) } },
        )
        Text("Avatar", color = C.ink2, modifier = Modifier.padding(top = 12.dp, bottom = 8.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            s.avatars.forEach { a ->
                val sel = a.id == chosen
                Box(
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (sel) C.accent else Color.Transparent)
                        .clickable { avatar = a.id }
                        .padding(3.dp)
                        .semantics { contentDescription = "Avatar ${a.name}" },
                ) { ProfileAvatar(s, a.id, a.name, 52.dp) }
            }
        }
        // The main profile can't become a kids profile, so the switch is left out there.
        if (profile?.main != true) {
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp).toggleable(kids) { kids = it },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Perfil infantil", color = C.ink, modifier = Modifier.weight(1f))
                Switch(checked = kids, onCheckedChange = null)
            }
        }
        if (err.isNotEmpty()) Text(err, color = C.err, modifier = Modifier.padding(top = 10.dp))
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {
                s.setProfileBusy(true)
                err = ""
                scope.launch {
                    s.saveProfile(profile, name.trim(), chosen, kids) { m, onName ->
                        if (onName) nameErr = m else err = m
                    }
                }
            },
            enabled = !s.profileBusy,
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) { Text("Salvar", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
        if (profile != null && !profile.main) {
            OutlinedButton(
                onClick = { s.deleteProfile(profile) },
                enabled = !s.profileBusy,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            ) { Text("Apagar perfil", color = C.err) }
        }
        TextButton(onClick = { s.back() }) { Text("Cancelar", color = C.ink3) }
    }
}

/** Avatar redondo: a inicial do nome e, por cima, a imagem do avatar quando o servidor a tem. */
@Composable
fun ProfileAvatar(s: AppState, avatar: String, name: String, size: Dp) {
    val png = s.avatars.firstOrNull { it.id == avatar }?.png?.takeIf { it.isNotEmpty() }
    Box(Modifier.size(size).clip(RoundedCornerShape(50)).background(C.accent), contentAlignment = Alignment.Center) {
        Text(
            name.trim().take(1).uppercase(),
            color = C.accentInk, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.ExtraBold,
        )
        if (png != null) AsyncImage(png, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}

/** Selo do perfil infantil; compact para ao lado do nome na barra do topo. */
@Composable
fun KidsPill(compact: Boolean) {
    Text(
        "Infantil",
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(C.warn)
            .padding(horizontal = if (compact) 6.dp else 10.dp, vertical = if (compact) 1.dp else 3.dp),
        color = C.accentInk,
        fontSize = if (compact) 10.sp else 12.sp,
        fontWeight = FontWeight.Bold,
    )
}
