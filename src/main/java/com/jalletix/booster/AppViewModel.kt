/*
 * Holds the booster app's screen state as Compose snapshot state and updates it from coroutines in
 * viewModelScope. Construction starts three coroutines. The first is bootstrap, which loads
 * config, refreshes the license, syncs the account and enforces a minimum splash time. The second
 * scans installed games, and the third re-reads device stats every 2 seconds. Login, register,
 * purchase, activation, trial and boost clear error, guard re-entry with loading, purchasing or
 * boosting, and report results through message or error. Setting changes are written to prefs and
 * mirrored into the matching state so the UI and storage agree.
 */
package com.jalletix.booster

import android.app.Application
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalletix.booster.data.ApiClient
import com.jalletix.booster.data.ApiException
import com.jalletix.booster.data.AppConfig
import com.jalletix.booster.data.DeviceStats
import com.jalletix.booster.data.GameApp
import com.jalletix.booster.data.LicenseInfo
import com.jalletix.booster.data.LicenseManager
import com.jalletix.booster.data.MyLicenseKey
import com.jalletix.booster.data.Prefs
import com.jalletix.booster.data.StoreProduct
import com.jalletix.booster.data.UserProfile
import com.jalletix.booster.service.OverlayService
import com.jalletix.booster.util.AppUpdate
import com.jalletix.booster.util.BoosterManager
import com.jalletix.booster.util.SystemStats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(app: Application) : AndroidViewModel(app) {
    val prefs = Prefs(app)
    val api = ApiClient(prefs)
    /**
     * Property initializers run top to bottom, so prefs must exist before api, and both before
     * licenseManager.
     */
    val licenseManager = LicenseManager(app, prefs, api)
    internal val statsReader = SystemStats(app)
    internal val booster = BoosterManager(app)

    /**
     * Starts from the cached license so the UI shows the last known license before bootstrap's
     * refresh returns.
     */
    var license by mutableStateOf<LicenseInfo?>(licenseManager.cached())
        private set
    var config by mutableStateOf<AppConfig?>(null)
        private set
    var stats by mutableStateOf(DeviceStats())
        private set
    var games by mutableStateOf<List<GameApp>>(emptyList())
        private set
    /**
     * Publicly settable by the UI; scanGames only picks a default while this is still null.
     */
    var selectedGame by mutableStateOf<GameApp?>(null)
    var loading by mutableStateOf(false)
        private set
    var boosting by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    var apiUrl by mutableStateOf(prefs.apiUrl)
        private set
    var overlayEnabled by mutableStateOf(prefs.overlayEnabled)
        private set
    var dndEnabled by mutableStateOf(prefs.dndEnabled)
        private set
    var lastBoost by mutableStateOf(prefs.lastBoost)
        private set
    /**
     * Stays true until bootstrap has finished all its steps and at least 1.5 s have passed.
     */
    var booting by mutableStateOf(true)
        private set
    var account by mutableStateOf<UserProfile?>(null)
        private set
    var myKeys by mutableStateOf<List<MyLicenseKey>>(emptyList())
        private set
    var storeProducts by mutableStateOf<List<StoreProduct>>(emptyList())
        private set
    var showStore by mutableStateOf(false)
        private set
    var purchasing by mutableStateOf(false)
        private set

    init {
        viewModelScope.launch { bootstrap() }
        viewModelScope.launch { scanGames() }
        viewModelScope.launch {
            // The loop ends when viewModelScope is cancelled; delay also throws on cancellation,
            // so the loop never outlives the view model.
            while (isActive) {
                stats = withContext(Dispatchers.IO) { readStats() }
                delay(2_000)
            }
        }
    }

    val version: String get() = AppUpdate.currentVersion(getApplication())

    val hwid: String get() = licenseManager.hwid

    /**
     * Recomputed from prefs on every read, so it reflects the stored token rather than the account
     * state.
     */
    val isLoggedIn: Boolean get() = !prefs.accessToken.isNullOrBlank()

    private suspend fun bootstrap() {
        // Splash stays visible for at least 1.5 s
        val splashDeadline = System.currentTimeMillis() + 1500
        loadConfig()
        // A null result keeps whichever license is already shown.
        licenseManager.refresh()?.let { license = it }
        // Nếu đã đăng nhập account thì đồng bộ danh sách key
        if (!prefs.accessToken.isNullOrBlank()) {
            // Failures are swallowed so booting still ends; account and myKeys simply stay empty.
            runCatching {
                val session = api.me()
                account = session.profile
                myKeys = session.keys
            }
        }
        // If the earlier steps took 400 ms, remaining is 1100 and the splash waits that long. If
        // they took 2000 ms, remaining is negative and there is no wait.
        val remaining = splashDeadline - System.currentTimeMillis()
        if (remaining > 0) delay(remaining)
        booting = false
    }

    fun openStore() { showStore = true }
    fun closeStore() { showStore = false }

    /**
     * The identifier is trimmed but the password is not. loadStore and refreshAccount launch their
     * own coroutines, so loading can return to false before they finish, and their failures set
     * error on their own.
     */
    fun login(identifier: String, password: String) {
        if (loading) return
        viewModelScope.launch {
            loading = true
            error = null
            try {
                val session = api.login(identifier.trim(), password)
                account = session.profile
                message = "Xin chào ${session.profile.username}"
                loadStore()
                refreshAccount()
            } catch (e: ApiException) {
                error = e.message
            } catch (e: Exception) {
                error = "Không đăng nhập được: ${e.message}"
            } finally {
                loading = false
            }
        }
    }

    /**
     * Same flow as login. The referral is passed through untrimmed and may be null.
     */
    fun register(email: String, username: String, password: String, referral: String? = null) {
        if (loading) return
        viewModelScope.launch {
            loading = true
            error = null
            try {
                val session = api.register(email.trim(), username.trim(), password, referral)
                account = session.profile
                message = "Đã tạo tài khoản ${session.profile.username}"
                loadStore()
                refreshAccount()
            } catch (e: ApiException) {
                error = e.message
            } catch (e: Exception) {
                error = "Không đăng ký được: ${e.message}"
            } finally {
                loading = false
            }
        }
    }

    /**
     * Has no re-entry guard. On failure error gets the raw exception message and storeProducts
     * keeps its previous list.
     */
    fun loadStore() {
        viewModelScope.launch {
            try {
                storeProducts = api.store()
            } catch (e: Exception) {
                error = e.message
            }
        }
    }

    /**
     * Does nothing without a stored token. On failure the existing account and myKeys are kept.
     */
    fun refreshAccount() {
        if (prefs.accessToken.isNullOrBlank()) return
        viewModelScope.launch {
            runCatching { api.me() }
                .onSuccess { session ->
                    account = session.profile
                    myKeys = session.keys
                }
                .onFailure { error = it.message }
        }
    }

    /**
     * The steps run in order: purchase, update the local balance, re-fetch keys, then activate the
     * first returned key. Only after activation succeeds does it close the store and reload
     * config. If activation throws, the purchase and refreshed myKeys remain, but the store stays
     * open and error is set.
     */
    fun buyKey(product: StoreProduct, coupon: String? = null) {
        if (purchasing) return
        viewModelScope.launch {
            purchasing = true
            error = null
            try {
                val result = api.purchase(product.id, coupon)
                // copy only runs when an account is loaded, so a null account stays null.
                account = account?.copy(balance = result.walletBalance)
                // Refresh keys
                val session = api.me()
                myKeys = session.keys
                // Auto-activate key mới mua
                val newKey = result.keys.firstOrNull() ?: throw ApiException("Server không trả key", "NO_KEY")
                license = licenseManager.activate(newKey)
                message = "Mua ${result.productName} thành công · đã kích hoạt key"
                showStore = false
                loadConfig()
            } catch (e: ApiException) {
                error = e.message
            } catch (e: Exception) {
                error = "Mua key lỗi: ${e.message}"
            } finally {
                purchasing = false
            }
        }
    }

    fun activateKey(key: String) { activate(key) }

    /**
     * Clears only the account side; the activated license is untouched, unlike logout.
     */
    fun logoutAccount() {
        viewModelScope.launch {
            api.logout()
            account = null
            myKeys = emptyList()
            message = "Đã đăng xuất tài khoản"
        }
    }

    /**
     * Shares the loading flag with login, register and startTrial, so none of them can start while
     * another runs.
     */
    fun activate(key: String) {
        if (loading) return
        viewModelScope.launch {
            loading = true
            error = null
            try {
                license = licenseManager.activate(key)
                message = "Kích hoạt thành công"
                loadConfig()
            } catch (e: ApiException) {
                error = e.message
            } catch (e: Exception) {
                error = "Không kết nối được API: ${e.message}"
            } finally {
                loading = false
            }
        }
    }

    /**
     * Same error and loading handling as activate.
     */
    fun startTrial() {
        if (loading) return
        viewModelScope.launch {
            loading = true
            error = null
            try {
                license = licenseManager.startTrial()
                message = "Đã kích hoạt dùng thử 3 ngày"
                loadConfig()
            } catch (e: ApiException) {
                error = e.message
            } catch (e: Exception) {
                error = "Không tạo được bản dùng thử: ${e.message}"
            } finally {
                loading = false
            }
        }
    }

    /**
     * A null refresh result leaves the current license as it is.
     */
    fun refreshLicense() {
        viewModelScope.launch {
            licenseManager.refresh()?.let { license = it }
        }
    }

    /**
     * Trims whitespace, then strips every trailing slash, so a value ending in two slashes loses
     * both. The scheme check is case-sensitive, so an upper-case scheme is rejected and nothing is
     * saved.
     */
    fun saveApiUrl(url: String) {
        val normalized = url.trim().trimEnd('/')
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            error = "API URL phải bắt đầu bằng http:// hoặc https://"
            return
        }
        prefs.apiUrl = normalized
        // Reads back from prefs so the state shows exactly what was stored.
        apiUrl = prefs.apiUrl
        error = null
        viewModelScope.launch { loadConfig() }
    }

    /**
     * The channel is stored without validation and takes effect on the next config load.
     */
    fun setChannel(channel: String) {
        prefs.channel = channel
        viewModelScope.launch { loadConfig() }
    }

    /**
     * Before any license is held, config failures are silent. In every failure case config keeps
     * its previous value.
     */
    private suspend fun loadConfig() {
        try {
            config = api.config()
        } catch (e: Exception) {
            if (license != null) error = "Không tải được cấu hình: ${e.message}"
        }
    }

    fun scanGames() {
        viewModelScope.launch {
            games = withContext(Dispatchers.IO) { scanInstalledGames() }
            // Prefers the first entry flagged isGame, then the first entry of any kind. An empty
            // scan leaves the selection null.
            if (selectedGame == null) selectedGame = games.firstOrNull { it.isGame } ?: games.firstOrNull()
        }
    }

    /**
     * The boost itself runs on the IO dispatcher. State and prefs are updated together only after
     * it returns.
     */
    fun boost() {
        if (boosting) return
        viewModelScope.launch {
            boosting = true
            message = null
            try {
                val result = withContext(Dispatchers.IO) { runBoost() }
                dndEnabled = result.dndEnabled
                prefs.dndEnabled = result.dndEnabled
                lastBoost = "Giải phóng ${result.freedMb} MB · dọn ${result.cacheFreedKb} KB cache · ${result.killedApps} app nền"
                prefs.lastBoost = lastBoost
                message = lastBoost
                // The overlay starts only when both the user preference is on and the system
                // overlay permission is granted.
                if (overlayEnabled && Settings.canDrawOverlays(getApplication())) {
                    OverlayService.start(getApplication())
                }
            } catch (e: Exception) {
                // On failure dndEnabled and lastBoost keep their previous values.
                error = "Boost lỗi: ${e.message}"
            } finally {
                boosting = false
            }
        }
    }

    fun note(text: String) { message = text }

    /**
     * The freed amount is reported in KB.
     */
    fun quickCacheClean() {
        viewModelScope.launch {
            val freed = withContext(Dispatchers.IO) { clearCacheFreed() }
            message = "Đã dọn $freed KB cache ứng dụng"
        }
    }

    /**
     * Replaces the whole stats object, and the 2-second loop overwrites it on its next tick. A
     * negative pingMs is treated as a failed measurement.
     */
    fun probeNetwork() {
        viewModelScope.launch {
            stats = withContext(Dispatchers.IO) { readNetworkStats() }
            message = if (stats.pingMs >= 0) "Ping hiện tại: ${stats.pingMs} ms" else "Không đo được ping"
        }
    }

    /**
     * Runs synchronously on the calling thread.
     */
    fun cacheSizeKb(): Long = booster.cacheSizeKb()

    /**
     * Enabling requires Do Not Disturb access; disabling is always allowed. The check happens
     * before any state or pref changes.
     */
    fun setDnd(value: Boolean) {
        if (value && !booster.hasDndAccess()) {
            error = "Cần cấp quyền Do Not Disturb cho BCK STONE Booster"
            return
        }
        dndEnabled = value
        prefs.dndEnabled = value
        booster.setDnd(value)
    }

    /**
     * Enabling needs overlay permission; disabling always stops the service.
     */
    fun setOverlay(value: Boolean) {
        if (value && !Settings.canDrawOverlays(getApplication())) {
            error = "Cần cấp quyền hiển thị trên ứng dụng khác để bật overlay"
            return
        }
        overlayEnabled = value
        prefs.overlayEnabled = value
        if (value) OverlayService.start(getApplication()) else OverlayService.stop(getApplication())
    }

    /**
     * Clears the license and forces the overlay off in both state and prefs. The account session
     * is left alone.
     */
    fun logout() {
        licenseManager.clear()
        license = null
        overlayEnabled = false
        prefs.overlayEnabled = false
        OverlayService.stop(getApplication())
    }

    fun clearMessages() {
        error = null
        message = null
    }

    /**
     * Does nothing until a config has loaded.
     */
    fun openUpdate() {
        val cfg = config ?: return
        AppUpdate.openDownload(getApplication(), cfg)
    }
}
