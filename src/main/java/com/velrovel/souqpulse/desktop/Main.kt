/*
 * Program start: graphics mode, crash log and freeze watch, one running copy per app folder, a
 * staged restore or format applied before the shop database opens, then the database, repository
 * and view model, and the window with the theme, language and the sign-in gate in front of the
 * dashboard.
 */
package com.velrovel.souqpulse.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.room.Room
import androidx.room.TransactionScope
import androidx.room.useWriterConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.velrovel.souqpulse.data.local.RoomShopDb
import com.velrovel.souqpulse.data.local.SouqPulseDatabase
import com.velrovel.souqpulse.data.repository.PosRepositoryImpl
import com.velrovel.souqpulse.domain.model.StaffUser
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.ui.components.LocalCompactLayout
import com.velrovel.souqpulse.ui.components.AutoFitScreen
import com.velrovel.souqpulse.ui.components.CustomerDisplayWindow
import com.velrovel.souqpulse.ui.components.LoginScreen
import com.velrovel.souqpulse.ui.components.PosDashboardScreen
import com.velrovel.souqpulse.ui.components.RegistrationScreen
import com.velrovel.souqpulse.ui.components.ScreenKeyboardOverlay
import com.velrovel.souqpulse.ui.components.RentShopScreen
import com.velrovel.souqpulse.ui.components.ShopSyncDialogs
import com.velrovel.souqpulse.ui.components.rememberStoreLogoPainter
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.AuthManager
import com.velrovel.souqpulse.utils.DemoMode
import com.velrovel.souqpulse.utils.Diagnostics
import com.velrovel.souqpulse.utils.GraphicsMode
import com.velrovel.souqpulse.utils.LanAuto
import com.velrovel.souqpulse.utils.LanHub
import com.velrovel.souqpulse.utils.PackageFeatures
import com.velrovel.souqpulse.utils.LocalAppLanguage
import com.velrovel.souqpulse.utils.LocalBackup
import com.velrovel.souqpulse.utils.RemotePrint
import com.velrovel.souqpulse.utils.ShopSync
import com.velrovel.souqpulse.utils.SingleInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.Frame
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.swing.JOptionPane
import javax.swing.SwingUtilities

/** The app folder every store uses; the demo copy gets its own because it runs under its own home. */
val appDir: File = File(System.getProperty("user.home"), ".souqpulse")

/** Brings the window forward; set while the window is shown, a no-op otherwise. */
@Volatile
var showWindow: () -> Unit = {}

fun main() {
    // Must run before any window exists: it may choose software drawing.
    GraphicsMode.applyAtStartup()
    installCrashLog()
    Diagnostics.startFreezeWatch()
    // A second start asks the running copy to show itself and ends here.
    if (!SingleInstance.acquire(appDir) { showWindow() }) return

    // A format or restore staged by the settings is applied while the database is closed.
    if (LocalBackup.formatScheduled(appDir)) LocalBackup.applyFormat(appDir)
    if (LocalBackup.hasPending(appDir)) LocalBackup.applyPending(appDir)

    val db = Room.databaseBuilder(File(appDir, "souqpulse_pos.db").path, SouqPulseDatabaseFactory)
        .setDriver(BundledSQLiteDriver())
        .setQueryCoroutineContext(Dispatchers.IO)
        .build()
    val repository = PosRepositoryImpl(db)
    // Shop data sync between computers works on this database and folder.
    ShopSync.dir = appDir
    ShopSync.db = RoomShopDb(db, appDir)
    val viewModel = PosViewModel(repository)
    // The demo shop's stored secrets are placeholders, so the demo copy starts signed in as Admin;
    // so does a computer that was set to stay signed in.
    if (DemoMode.isDemo() || AuthManager.hasRememberedLogin()) activateAdminStaff(viewModel)

    application {
        val windowState = rememberWindowState(placement = WindowPlacement.Maximized)
        val uiState by viewModel.uiState.collectAsState()
        val settings = uiState.settings
        val logoPath by remember { StoreLogoPathFlow(viewModel.uiState) }.collectAsState(null)
        Window(
            onCloseRequest = ExitApplicationAction(this),
            state = windowState,
            title = windowTitle(settings),
            icon = rememberStoreLogoPainter(logoPath),
            onPreviewKeyEvent = FullscreenKeyHandler(windowState),
        ) {
            LaunchedEffect(Unit) { logRenderEnvironment(this@Window) }
            LaunchedEffect(Unit) { repeatFocusWindow(window) }
            DisposableEffect(window) {
                val w = window
                showWindow = {
                    SwingUtilities.invokeLater {
                        w.isVisible = true
                        if (w.extendedState and Frame.ICONIFIED != 0) w.extendedState = w.extendedState and Frame.ICONIFIED.inv()
                        w.toFront()
                        focusScreenComponent(w)
                    }
                }
                ShowWindowOnDispose()
            }
            val tzMode = remember { TimeZoneModeFlow(viewModel.uiState) }.collectAsState(null)
            LaunchedEffect(viewModel) { syncAutoTimeZone(viewModel, tzMode) }
            LaunchedEffect(settings.autoStart) { syncAutoStart(settings.autoStart) }
            // The LAN hub and the print station follow the terminal settings; on automatic, the hub
            // runs while this computer holds the elected hub role.
            val autoRole = LanAuto.state.collectAsState().value.role
            LaunchedEffect(settings, autoRole) {
                val uid = viewModel.storeUid()
                withContext(Dispatchers.IO) {
                    val mode = if (settings.lanMode == "AUTO") autoRole else settings.lanMode
                    LanHub.apply(mode, uid, settings.lanKey.ifBlank { LanHub.defaultKey(uid) }, appDir)
                    RemotePrint.settings = settings
                    RemotePrint.uid = uid
                    RemotePrint.ensureStation(settings.lanMode != "OFF", settings)
                }
            }
            SouqPulseRoot(viewModel, db, settings, onExit = ExitApplicationAction(this@application))
        }
        if (settings.featureCustomerScreen && PackageFeatures.allows(PackageFeatures.CUSTOMER_SCREEN)) CustomerDisplayWindow(viewModel)
    }
}

/** Appends every uncaught exception to crash.log in the app folder, then hands it on. */
private fun installCrashLog() {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { t, e ->
        runCatching {
            appDir.mkdirs()
            val log = File(appDir, "crash.log")
            if (log.length() > 512_000) log.writeText("")
            val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            log.appendText("$now  [${t.name}]\n${e.stackTraceToString()}\n")
        }
        previous?.uncaughtException(t, e)
    }
}

/** Focuses the window's Compose content so typed keys reach it. */
internal fun focusScreenComponent(window: ComposeWindow) {
    val target = window.mostRecentFocusOwner ?: window.contentPane.components.firstOrNull() ?: window.contentPane
    target.requestFocusInWindow()
}

/** A new shop starts from empty tables. */
internal suspend fun TransactionScope<Unit>.seedFreshShop() = clearTables()

private fun windowTitle(settings: PosSettings): String {
    val name = when (settings.language) {
        AppLanguage.ARABIC -> settings.storeNameAr.ifBlank { settings.storeNameEn }
        else -> settings.storeNameEn.ifBlank { settings.storeNameAr }
    }.ifBlank { AuthManager.getProfile()?.companyName.orEmpty() }
    return if (name.isBlank()) "SouqPulse" else "SouqPulse — $name"
}

private fun accentColor(accent: String): Color {
    val hex = accent.trim().removePrefix("#")
    if (hex.length == 6) hex.toLongOrNull(16)?.let { return Color(0xFF000000 or it) }
    return when (accent.trim().uppercase()) {
        "GREEN" -> Color(0xFF15803D)
        "TEAL" -> Color(0xFF0F766E)
        "PURPLE" -> Color(0xFF7C3AED)
        "ORANGE" -> Color(0xFFEA580C)
        "RED" -> Color(0xFFDC2626)
        else -> Color(0xFF1D4ED8)
    }
}

/** Theme, language, layout direction and screen fit around the sign-in gate. */
@Composable
private fun SouqPulseRoot(viewModel: PosViewModel, db: SouqPulseDatabase, settings: PosSettings, onExit: () -> Unit) {
    val dark = when (settings.themeMode.uppercase()) {
        "DARK" -> true
        "SYSTEM", "AUTO" -> isSystemInDarkTheme()
        else -> false
    }
    val accent = accentColor(settings.themeAccent)
    val scheme = if (dark) darkColorScheme(primary = accent) else lightColorScheme(primary = accent)
    MaterialTheme(colorScheme = scheme) {
        CompositionLocalProvider(
            LocalAppLanguage provides settings.language,
            LocalLayoutDirection provides if (settings.language == AppLanguage.ARABIC) LayoutDirection.Rtl else LayoutDirection.Ltr,
        ) {
            AutoFitScreen(zoom = settings.screenZoom) {
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    val compact = maxWidth < 1100.dp || maxHeight < 680.dp
                    CompositionLocalProvider(LocalCompactLayout provides compact) {
                        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                            ScreenKeyboardOverlay(settings.onScreenKeyboard) { SignInGate(viewModel, db, onExit) }
                        }
                    }
                }
            }
        }
    }
}

/** Registration when no shop exists, then sign-in, then the shop's screens. */
@Composable
private fun SignInGate(viewModel: PosViewModel, db: SouqPulseDatabase, onExit: () -> Unit) {
    val uiState by viewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    var hasProfile by remember { mutableStateOf(AuthManager.hasProfile()) }
    var user by remember { mutableStateOf<StaffUser?>(viewModel.activeStaffUser) }
    Box(Modifier.fillMaxSize()) {
        when {
            !hasProfile -> RegistrationScreen(
                viewModel = viewModel,
                onRegistered = { fresh ->
                    // A new shop keeps the data left in this folder as a backup and starts empty.
                    if (fresh) scope.launch {
                        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
                        val backup = File(appDir, "backup/before-new-shop-$stamp").apply { mkdirs() }
                        runCatching { db.useWriterConnection { it.backupFreshShop(backup) } }
                            .onFailure { e ->
                                JOptionPane.showMessageDialog(
                                    null,
                                    "The previous shop data could not be backed up and cleared; the new shop may still hold it.\n${e.message.orEmpty()}",
                                    "SouqPulse",
                                    JOptionPane.ERROR_MESSAGE,
                                )
                            }
                    }
                    // A joined account set to stay signed in goes straight to the shop.
                    if (!fresh && AuthManager.hasRememberedLogin()) {
                        activateAdminStaff(viewModel)
                        user = viewModel.activeStaffUser
                    }
                    hasProfile = true
                },
            )
            user == null -> LoginScreen(
                viewModel = viewModel,
                onLoginSuccess = { u ->
                    viewModel.activeStaffUser = u
                    user = u
                },
                onExit = onExit,
            )
            uiState.settings.rentShopOnly -> RentShopScreen(
                vm = viewModel,
                onLogout = {
                    viewModel.activeStaffUser = null
                    user = null
                },
            )
            else -> PosDashboardScreen(
                viewModel = viewModel,
                onLogout = {
                    viewModel.activeStaffUser = null
                    user = null
                },
            )
        }
        val syncStatus by ShopSync.status.collectAsState()
        ShopSyncDialogs(
            status = syncStatus,
            isAdmin = uiState.isAdmin,
            onUseServerData = { viewModel.useServerData() },
            onUseThisComputer = { viewModel.useThisComputer() },
        )
    }
}
