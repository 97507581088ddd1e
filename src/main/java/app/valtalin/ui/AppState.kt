/*
 * The app's view model. One instance, created by viewModel() in AppRoot, holds the screen stack,
 * the session (server, token and profile, kept in Store), the account's profiles, the catalog
 * groups with their cached rows, and the chosen profile's preferences (my list and progress).
 * Screens read these as Compose state and call the actions below. Every reply is checked against
 * gen, the generation of the session and profile it was asked for: signing in, changing profile or
 * signing out bumps gen, so replies that arrive late are dropped.
 */
package app.valtalin.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.valtalin.data.Api
import app.valtalin.data.ApiError
import app.valtalin.data.AppRelease
import app.valtalin.data.Avatar
import app.valtalin.data.Episode
import app.valtalin.data.Group
import app.valtalin.data.Item
import app.valtalin.data.Prefs
import app.valtalin.data.Profile
import app.valtalin.data.Profiles
import app.valtalin.data.Progress
import app.valtalin.data.Season
import app.valtalin.data.Store
import app.valtalin.data.TokenResponse
import app.valtalin.data.Updater
import kotlinx.coroutines.launch

class AppState(app: Application) : AndroidViewModel(app) {
    val store = Store(app)
    val api = Api(store)
    val updater = Updater(api)

    // --- navegação ---
    /** Pilha de telas; a última é a que aparece. */
    private val stack = mutableStateListOf<Screen>(Screen.Boot)
    val screen: Screen get() = stack.last()
    var toast by mutableStateOf<String?>(null)
    var update by mutableStateOf<AppRelease?>(null)
    private var noticeText by mutableStateOf<String?>(null)
    val notice: String? get() = noticeText

    // --- sessão e perfis ---
    /** Geração da sessão/perfil; respostas de uma geração antiga são descartadas. */
    var gen = 0
        private set
    var activeId by mutableStateOf("")
    var loadedKids by mutableStateOf(false)
    var profiles by mutableStateOf<List<Profile>>(emptyList())
    var maxProfiles by mutableIntStateOf(5)
        private set
    var avatars by mutableStateOf<List<Avatar>>(emptyList())
        private set
    /** O seletor de perfis está no modo "Administrar conta". */
    var managing by mutableStateOf(false)
    private var busy by mutableStateOf(false)
    val profileBusy: Boolean get() = busy
    val current: Profile? get() = profiles.firstOrNull { it.id == activeId }

    // --- catálogo e preferências do perfil ---
    var groups by mutableStateOf<List<Group>>(emptyList())
        private set
    var groupCache by mutableStateOf<Map<String, List<Item>>>(emptyMap())
        private set
    var catalogReady by mutableStateOf(false)
        private set
    var prefs by mutableStateOf(Prefs())
        private set
    val myList: List<Item> get() = prefs.favorites
    val seasonsCache = mutableMapOf<String, List<Season>>()
    /** Salva a posição do player aberto (registrado pela tela do player). */
    var playerSave: (() -> Unit)? = null

    init {
        when {
            store.server.isEmpty() -> reset(Screen.Setup())
            store.token.isEmpty() -> reset(Screen.Login)
            else -> enter()
        }
        if (store.server.isNotEmpty()) viewModelScope.launch { update = updater.check() }
    }

    fun go(to: Screen) { stack.add(to) }

    /** Volta uma tela; false quando já está na raiz. Ao sair do player, libera a transmissão do perfil. */
    fun back(): Boolean {
        if (stack.size <= 1) return false
        val left = stack.removeAt(stack.lastIndex)
        if (left is Screen.Player && screen !is Screen.Player) checkProfile(force = false)
        return true
    }

    fun reset(to: Screen) {
        stack.clear()
        stack.add(to)
    }

    fun setNotice(msg: String?) { noticeText = msg }

    // --- servidor e sessão ---
    /** Normaliza e testa o endereço; só o guarda se o servidor responder. onResult recebe o erro ("" = ok). */
    fun saveServer(addr: String, onResult: (String) -> Unit) {
        val old = store.server
        store.server = api.normalizeServer(addr)
        viewModelScope.launch {
            try {
                api.probe()
            } catch (e: ApiError) {
                store.server = old
                onResult(e.message ?: "Erro")
                return@launch
            }
            onResult("")
            // Outro servidor: a sessão do anterior não vale aqui.
            if (store.server != old) dropSession() else if (store.token.isEmpty()) reset(Screen.Login) else enter()
        }
    }

    fun changeServer() = go(Screen.Setup())

    fun signedIn(tok: TokenResponse) {
        store.token = tok.token
        store.profile = ""
        enter()
    }

    fun logout() {
        newGen()
        viewModelScope.launch {
            api.logout()
            dropSession()
        }
    }

    /** Depois da renovação do acesso, entra de novo no app. */
    fun renewed() = enter()

    /** 401: a sessão caiu, volta ao login. Acesso vencido: vai para a renovação. Outros erros: false. */
    fun sessionLost(e: ApiError): Boolean {
        if (e.status == 401) {
            dropSession()
            toast = "Sua sessão terminou. Entre de novo."
            return true
        }
        if (e.accessExpired) {
            if (screen != Screen.Renew) reset(Screen.Renew)
            return true
        }
        return false
    }

    /** Confere o token no servidor; false quando a sessão caiu (o app já voltou ao login). */
    suspend fun validateSession(): Boolean {
        if (store.token.isEmpty()) return true
        val a = runCatching { api.authState() }.getOrNull() ?: return true
        if (a.user != null || store.token.isEmpty()) return true
        return !sessionLost(ApiError(401, ""))
    }

    private fun dropSession() {
        newGen()
        store.token = ""
        store.profile = ""
        profiles = emptyList()
        activeId = ""
        reset(Screen.Login)
    }

    /** Nova geração: salva o player aberto e esquece os dados do perfil anterior. */
    private fun newGen(): Int {
        playerSave?.invoke()
        gen++
        groups = emptyList()
        groupCache = emptyMap()
        catalogReady = false
        prefs = Prefs()
        seasonsCache.clear()
        noticeText = null
        return gen
    }

    /** Com perfil salvo vai direto ao início; senão, com mais de um perfil, abre o seletor. */
    private fun enter() {
        if (store.profile.isNotEmpty()) return useProfile(store.profile)
        val g = newGen()
        reset(Screen.Boot)
        viewModelScope.launch {
            val page = try {
                api.profiles()
            } catch (e: ApiError) {
                if (g == gen && !sessionLost(e)) reset(Screen.Setup(e.message ?: ""))
                return@launch
            }
            if (g != gen) return@launch
            takeProfiles(page)
            managing = false
            if (page.profiles.size > 1) reset(Screen.Profiles()) else useProfile(page.active)
        }
    }

    // --- perfis ---
    fun useProfile(id: String) {
        store.profile = id
        activeId = id
        val g = newGen()
        reset(Screen.Home)
        viewModelScope.launch { openApp(g) }
        viewModelScope.launch { runCatching { api.profiles() }.getOrNull()?.let { if (g == gen) takeProfiles(it) } }
        viewModelScope.launch {
            try {
                val p = api.prefs()
                if (g == gen) prefs = p
            } catch (e: ApiError) {
                if (g == gen) sessionLost(e)
            }
        }
        viewModelScope.launch {
            try {
                val page = api.vod(limit = 1)
                if (g == gen) { groups = page.groups; catalogReady = true }
            } catch (e: ApiError) {
                if (g == gen && !sessionLost(e)) toast = e.message
            }
        }
    }

    /**
     * Libera a transmissão do perfil no provedor; com force (menu do topo) também recarrega a
     * lista de perfis.
     */
    fun checkProfile(force: Boolean) {
        val g = gen
        viewModelScope.launch {
            checkProfile()
            if (force) runCatching { api.profiles() }.getOrNull()?.let { if (g == gen) takeProfiles(it) }
        }
    }

    fun openPicker(manage: Boolean = false) {
        managing = manage
        go(Screen.Profiles())
        val g = gen
        viewModelScope.launch { openPicker(g) }
    }

    fun takeProfiles(page: Profiles) {
        profiles = page.profiles
        activeId = page.active
        maxProfiles = page.max
        if (avatars.isEmpty()) viewModelScope.launch { runCatching { api.avatars() }.onSuccess { avatars = it } }
    }

    /** Depois de criar, salvar ou apagar: volta ao seletor com o aviso e o foco no perfil. */
    fun afterProfilesChange(id: String?, msg: String) {
        setProfileBusy(false)
        if (screen is Screen.ProfileEdit) stack.removeAt(stack.lastIndex)
        if (screen is Screen.Profiles) stack[stack.lastIndex] = Screen.Profiles(msg, id) else go(Screen.Profiles(msg, id))
        val g = gen
        viewModelScope.launch { openPicker(g) }
    }

    fun deleteProfile(p: Profile) {
        setProfileBusy(true)
        viewModelScope.launch {
            try {
                api.deleteProfile(p.id)
                afterProfilesChange(null, "Perfil “${p.name}” apagado.")
            } catch (e: ApiError) {
                setProfileBusy(false)
                if (!sessionLost(e)) toast = profileErr(e)
            }
        }
    }

    fun setProfileBusy(busy: Boolean) { this.busy = busy }

    fun profileErr(e: ApiError): String = e.message?.takeIf { it.isNotBlank() } ?: "Não deu para salvar o perfil."

    // --- catálogo ---
    suspend fun loadGroup(name: String) {
        if (name in groupCache) return
        val g = gen
        try {
            val page = api.vod(group = name)
            if (g == gen) groupCache = groupCache + (name to page.items)
        } catch (e: ApiError) {
            if (g == gen) sessionLost(e)
        }
    }

    fun isFav(item: Item): Boolean = myList.any { it.address == item.address }

    fun toggleFav(item: Item) {
        val list = if (isFav(item)) myList.filter { it.address != item.address } else listOf(item.slim()) + myList
        prefs = prefs.copy(favorites = list)
        val g = gen
        viewModelScope.launch {
            try {
                api.setFavorites(list)
            } catch (e: ApiError) {
                if (g == gen && !sessionLost(e)) toast = e.message
            }
        }
    }

    // --- reprodução ---
    /** Progresso salvo de um título (de uma série: o do último episódio assistido). */
    fun progressOf(address: String): Progress? = prefs.progress.firstOrNull { it.item.address == address }

    fun resume(p: Progress) = play(PlayReq(p.item, p.address, p.label, p.position))

    fun playMovie(item: Item, fromStart: Boolean = false) =
        play(PlayReq(item, item.address, null, if (fromStart) 0.0 else progressOf(item.address)?.position ?: 0.0))

    /** Toca um episódio; replace troca o player atual em vez de empilhar outro. */
    fun playEpisode(item: Item, ep: Episode, replace: Boolean = false) {
        val start = progressOf(item.address)?.takeIf { it.address == ep.address && !it.done }?.position ?: 0.0
        val next = seasonsCache[item.address]?.let { nextEpisode(it, ep.address) }
        val req = PlayReq(item, ep.address, ep.label, start, next)
        if (replace && screen is Screen.Player) stack[stack.lastIndex] = Screen.Player(req) else play(req)
    }

    private fun play(req: PlayReq) {
        go(Screen.Player(req))
        viewModelScope.launch { api.pushRecent(req.title.slim()) }
    }

    suspend fun seasons(item: Item): List<Season> =
        seasonsCache[item.address] ?: api.seasons(item.address).also { seasonsCache[item.address] = it }

    /** O episódio depois de address, na ordem das temporadas; null no último. */
    fun nextEpisode(seasons: List<Season>, address: String): Episode? {
        val eps = seasons.flatMap { it.episodes }
        val i = eps.indexOfFirst { it.address == address }
        return if (i < 0) null else eps.getOrNull(i + 1)
    }

    /** Guarda a posição (em segundos) na lista local e no servidor; falhas são ignoradas. */
    fun saveProgress(req: PlayReq, pos: Double, dur: Double) {
        val p = Progress(req.title.slim(), req.address, req.label, pos, dur)
        prefs = prefs.copy(progress = listOf(p) + prefs.progress.filter { it.item.address != p.item.address })
        viewModelScope.launch { runCatching { api.saveProgress(p) } }
    }
}
