/*
 * Shows the home screen's bottom tab row and keeps it in step with the session, the loaded menus
 * and the selected tab. Three StateFlows hold the state: the menu list, the theme color and the
 * selected menu. The Compose row reads all three, and tab clicks, bus events and resume handling
 * write the selection. onCreate registers on the event bus, builds the view and then launches
 * collectors on the activity's lifecycleScope. Those collectors react to session sources, forced
 * updates, list changes, selection changes and session switches. Menu loading goes through
 * updateBottomMenu, which stays inert until a forced-update tag exists and a session token is
 * present. The row is also hidden while the keyboard is open over a Flutter page or a video is
 * fullscreen.
 */
package com.norvovia.ui

import session.LocalSource
import core.AppLog
import core.ActivityStack
import core.EventBusRegistry
import core.JsonUtils
import core.SessionStore
import core.ShopSessionStore
import core.AppContext
import com.norvovia.utils.ResourceColors
import com.norvovia.ui.web.RefreshablePage
import android.content.Context
import android.content.SharedPreferences
import android.view.View
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import coil3.compose.AsyncImage
import com.google.gson.reflect.TypeToken
import com.vzan.lib_base.bean.MessageEvent
import com.norvovia.R
import com.norvovia.bean.LocalMainBottomMenu
import com.norvovia.bean.MainBottomMenu
import com.norvovia.bean.MainBottomMenuListBean
import com.norvovia.bean.RemoteMainBottomMenu
import com.norvovia.flutter.navigation.FlutterPersonalFragment
import com.norvovia.flutter.platform.ShortVideoVisibilityPlugin
import com.norvovia.ui.fragment.MallMainFragment
import com.norvovia.ui.fragment.NativeHomeFragment
import com.norvovia.ui.fragment.NativeMineFragment
import com.norvovia.ui.fragment.manage.ManageBusinessFragment
import com.norvovia.ui.fragment.manage.ManageHomeFragment
import com.norvovia.ui.fragment.manage.ManageIntroductionFragment
import com.norvovia.ui.fragment.manage.ManageMeFragment
import com.norvovia.ui.fragment.manage.ManageWorkbenchFragment
import com.norvovia.ui.web.BaseWebViewFragment
import com.norvovia.ui.web.tbs.BaseTbsWebViewFragment
import io.flutter.embedding.android.FlutterFragment
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import iconfont.AppFontLoader
import iconfont.RemixFontLoader
import iconfont.WebFontLoader
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.tab.FlowRunner
import vzan.live.chuan_shan_jia.fragments.HomeShortVideoFragment
import api.ZbApi

/**
 * Its lifecycle callbacks drive it from onCreate to onDestroy. The activity and its scope are held
 * only weakly, so every use goes through get() and skips the work when the result is null.
 */
class HomeBottomMenuHelper(act: HomeActivity) : DefaultLifecycleObserver {
    /**
     * videoFullscreen and keyboardVisible are the two inputs that onImeVisibilityChanged combines
     * to decide whether the row is hidden.
     */
    private var videoFullscreen = false
    private var keyboardVisible = false
    /**
     * Records the last hide decision. Calls that reach the same decision return early, so the
     * saved visibilities below are not overwritten with GONE.
     */
    private var isBottomMenuHiddenForIme = false
    /**
     * Captured just before hiding and restored on showing. A row that was already INVISIBLE or
     * GONE for another reason comes back in that same state.
     */
    private var bottomMenuVisibilityBeforeIme = View.VISIBLE
    private var bottomLineVisibilityBeforeIme = View.VISIBLE

    /**
     * Type of a remote Flutter menu that was requested while the activity was not resumed.
     * onHostPostResume consumes and clears it.
     */
    private var pendingRemoteFlutterMenuType: String? = null

    /**
     * Weak, so the helper does not keep a finished activity reachable.
     */
    internal val mActivity: WeakReference<HomeActivity> = WeakReference(act)
    /**
     * Also weak. Every launch in initData uses ?.launch, so a collected scope simply skips that
     * collector.
     */
    private val lifecycleScope: WeakReference<LifecycleCoroutineScope> =
        WeakReference(act.lifecycleScope)
    /**
     * Evaluated on first access, which is initView during onCreate.
     */
    internal val mViewBinding by lazy { act.viewBinding() }

    // 供 Compose StateFlow 管理的状态
    internal val mMenusFlow = MutableStateFlow<List<MainBottomMenu>>(emptyList())
    /**
     * Tint for the selected remote menu's title and font icon. It starts at DEFAULT_THEME_COLOR.
     */
    internal val mRemoteThemeColorState = MutableStateFlow(DEFAULT_THEME_COLOR)

    /**
     * Selected menu, or null for none. The row highlights the item equal to this value, and the
     * collectLatest collector in initData reacts to each new value. StateFlow drops an assignment
     * equal to the current value.
     */
    internal val mCurrentMenuState = MutableStateFlow<MainBottomMenu?>(null)
    /**
     * Initialised at construction, so a resume that happens before any pause measures from when
     * the helper was created.
     */
    private var mPauseTime = System.currentTimeMillis()

    /**
     * The composition is disposed when the view tree's lifecycle is destroyed. Each click first
     * checks staleness, then writes the selection.
     */
    private fun initView() {
        mViewBinding.bottomMenu.apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // collectAsStateWithLifecycle collects only while the lifecycle is at least
                // STARTED, so flow updates made in the background appear on return.
                val menus by mMenusFlow.collectAsStateWithLifecycle()
                val themeColor by mRemoteThemeColorState.collectAsStateWithLifecycle()
                val currentMenu by mCurrentMenuState.collectAsStateWithLifecycle()
                BottomMenu(
                    list = menus,
                    themeColor = themeColor,
                    menu = currentMenu
                ) { menu, _ ->
                    val currentFragment = menu.currentFragment()
                    // The tapped tab's page, if made, is refreshed when stale. This happens even
                    // when the same tab is tapped again.
                    if (needRefresh(currentFragment) && currentFragment is RefreshablePage) {
                        currentFragment.refresh("")
                    }
                    // Tapping the tab that is already selected assigns an equal value, which
                    // StateFlow ignores. That tap therefore only has the refresh effect above.
                    mCurrentMenuState.value = menu
                }
            }
        }
    }

    /**
     * Only the two web fragment types report a real load time. Null and every other fragment get
     * the current time, so the difference is about 0 and the result is false. Example: a page
     * loaded 12 minutes ago gives 720000 ms, which exceeds 600000 ms, so the result is true.
     */
    private fun needRefresh(fragment: Fragment?): Boolean {
        val lastUpdateTime = when (fragment) {
            is BaseWebViewFragment -> fragment.lastLoadTime()
            is BaseTbsWebViewFragment -> fragment.lastLoadTime()
            else -> System.currentTimeMillis()
        }

        // 10 minutes, which is 600000 ms. The comparison is strict, so exactly 10 minutes is not
        // stale.
        val delayTime = 10 * 60 * 1000
        return (System.currentTimeMillis() - lastUpdateTime) > delayTime
    }

    /**
     * Each item takes an equal share of the width through weight(1f), and the callback receives
     * the item together with its index.
     */
    @Composable
    private fun BottomMenu(
        list : List<MainBottomMenu>,
        themeColor: Color,
        menu: MainBottomMenu?,
        onItemClick: (MainBottomMenu, Int) -> Unit
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            list.forEachIndexed { index, item ->
                val isSelected = menu == item
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable {
                            onItemClick.invoke(item, index)
                        },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // This when has no else branch, so these two subtypes are all the compiler
                    // accepts as covering MainBottomMenu. Adding a subtype forces every such when
                    // here to be updated.
                    val title = when (item) {
                        is RemoteMainBottomMenu -> item.title
                        is LocalMainBottomMenu -> item.name
                    }
                    // Local menus take their colors from resource ids held on the item. Remote
                    // menus use the server theme color when selected and NORMAL_COLOR otherwise.
                    val titleColor = when (item) {
                        is LocalMainBottomMenu -> {
                            Color(if (isSelected) ResourceColors.get(item.nameColorSelected) else ResourceColors.get(item.nameColorNormal))
                        }

                        is RemoteMainBottomMenu -> {
                            if (isSelected) themeColor else NORMAL_COLOR
                        }
                    }

                    when (item) {
                        is LocalMainBottomMenu -> MenuIcon(menu = item, isSelected = isSelected)
                        is RemoteMainBottomMenu -> MenuIcon(menu = item, isSelected = isSelected, themeColor = themeColor)
                    }

                    // A null remote title renders as empty text. Long titles are cut to one line
                    // with an ellipsis.
                    Text(
                        text = title ?: "",
                        color = titleColor,
                        fontSize = 11.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
    }

    /**
     * A 26dp image inside a 28dp box, the same sizes the remote variant uses, so local and remote
     * items line up.
     */
    @Composable
    private fun MenuIcon(menu: LocalMainBottomMenu, isSelected: Boolean) {
        Box(
            modifier = Modifier.size(28.dp),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(if (isSelected) menu.iconSelected else menu.iconNormal),
                contentDescription = menu.name,
                modifier = Modifier.size(26.dp),
                contentScale = ContentScale.Fit
            )
        }
    }

    /**
     * 支持 URL、Remix 图标、传统 icon 字体几种来源。
     */
    @Composable
    private fun MenuIcon(menu: RemoteMainBottomMenu, isSelected: Boolean, themeColor: Color) {
        // The image for the current state is tried first. The other state's image is used only
        // when the first is null or blank. Example: selected with a blank focusImg gives
        // defaultImg.
        val focusImg = if (isSelected) menu.focusImg else menu.defaultImg
        val defaultImg = if (isSelected) menu.defaultImg else menu.focusImg
        val icon = resolveIcon(focusImg?.takeIf { it.isNotBlank() } ?: defaultImg)
        // The tint applies to the three font icon kinds only. A network image is drawn untinted.
        val tint = if (isSelected) themeColor else NORMAL_COLOR

        Box(
            modifier = Modifier.size(28.dp),
            contentAlignment = Alignment.Center
        ) {
            when (icon) {
                is IconSource.Network -> AsyncImage(
                    model = icon.url,
                    contentDescription = menu.title,
                    modifier = Modifier.size(26.dp),
                    contentScale = ContentScale.Fit
                )

                is IconSource.WebFont -> WebFontLoader.Icon(
                    name = icon.name,
                    modifier = Modifier.size(26.dp),
                    fontSize = 24.sp,
                    tint = tint
                )

                is IconSource.AppFont -> AppFontLoader.Icon(
                    name = icon.name,
                    modifier = Modifier.size(26.dp),
                    fontSize = 24.sp,
                    tint = tint
                )

                is IconSource.RemixFont -> RemixFontLoader.Icon(
                    name = icon.name,
                    modifier = Modifier.size(26.dp),
                    fontSize = 24.sp,
                    tint = tint
                )

                // Draws nothing, but the 28dp box still holds the space so the title stays
                // aligned.
                IconSource.Empty -> Unit
            }
        }
    }

    /**
     * Removes every fragment whose tag starts with FragmentTagStart, which is the prefix
     * createFragmentTag adds. Untagged fragments are skipped. The removal is committed
     * asynchronously and is allowed after state is saved.
     */
    internal fun clearAllFragment() {
        val activity = mActivity.get()
        // No transaction is built once the activity is gone or finishing.
        if (activity == null || activity.isFinishing) return

        val transaction = activity.supportFragmentManager.beginTransaction()

        for (fragment in activity.supportFragmentManager.fragments) {
            val tag = fragment.tag ?: continue
            if (tag.startsWith(FragmentTagStart)) {
                if (fragment is FlutterFragment) {
                    // 设置为不可见
                    val engine = fragment.flutterEngine
                    // Before removal, a Flutter page is told through its engine's plugin that it
                    // is no longer visible. A missing engine or plugin turns this into a no-op.
                    val impl = engine?.plugins?.get(ShortVideoVisibilityPlugin::class.java) as? ShortVideoVisibilityPlugin
                    impl?.setVisible(false)
                }
                transaction.remove(fragment)
            }
        }

        transaction.commitAllowingStateLoss()
    }

    /**
     * Input is trimmed first, so a URL with surrounding spaces still resolves as Network. An
     * unknown name falls through to fallbackIcon().
     */
    private fun resolveIcon(source: String?): IconSource {
        val icon = source?.trim().orEmpty()
        // Yields FALLBACK_ICON as a web font only when WebFontLoader knows that name. Otherwise it
        // yields Empty, which draws nothing.
        fun fallbackIcon(): IconSource {
            // 尝试使用默认图标
            return if (WebFontLoader.find(FALLBACK_ICON) != null) {
                IconSource.WebFont(FALLBACK_ICON)
            } else {
                IconSource.Empty
            }
        }

        // Branch order matters. A case-insensitive http or https prefix wins first. An "ri-" name
        // is used only if RemixFontLoader knows it; otherwise it drops to the AppFont check. A
        // name containing "iconbian" (case-sensitive) never reaches AppFontLoader. Null or blank
        // input becomes "" and ends in fallbackIcon().
        return when {
            icon.startsWith("http://", true) || icon.startsWith("https://", true) ->
                IconSource.Network(icon)

            icon.startsWith("ri-", true) && RemixFontLoader.find(icon) != null ->
                IconSource.RemixFont(icon)

            // 传统图标
            icon.contains("iconbian") ->
                if (WebFontLoader.find(icon) != null) IconSource.WebFont(icon) else fallbackIcon()

            // Reached only by non-empty names that none of the branches above handled. Such a name
            // becomes an AppFont only if AppFontLoader knows it.
            icon.isNotEmpty()
                // 任意图标
                    && !icon.contains("iconbian")
                    && AppFontLoader.find(icon) != null -> IconSource.AppFont(icon)

            else -> fallbackIcon()
        }
    }

    // 复制菜单的方法（便于没有Fragment时，恢复其状态）
    private fun copyMenu(menu: MainBottomMenu): MainBottomMenu {
        // Builds a new instance from the listed fields only, with a tag taken from the current
        // clock. No fragment is passed to either constructor.
        return when (menu) {
            is LocalMainBottomMenu -> {
                LocalMainBottomMenu(
                    menuType = menu.menuType,
                    name = menu.name,
                    iconNormal = menu.iconNormal,
                    iconSelected = menu.iconSelected,
                    nameColorNormal = menu.nameColorNormal,
                    nameColorSelected = menu.nameColorSelected,
                    tag = System.currentTimeMillis(),
                )
            }

            is RemoteMainBottomMenu -> {
                RemoteMainBottomMenu(
                    id = menu.id,
                    type = menu.type,
                    title = menu.title,
                    link = menu.link,
                    defaultImg = menu.defaultImg,
                    focusImg = menu.focusImg,
                    tag = System.currentTimeMillis(),
                )
            }
        }
    }

    /**
     * Tag = "Menu" + fragment class simple name + remote id or local menuType. Example: a remote
     * menu with id 5 and a FlutterFragment gives "MenuFlutterFragment5". The prefix is what
     * clearAllFragment matches.
     */
    internal fun createFragmentTag(menu: MainBottomMenu, fragment: Fragment): String {
        val postfix = when (menu) {
            is RemoteMainBottomMenu -> fragment.javaClass.simpleName + menu.id
            is LocalMainBottomMenu -> fragment.javaClass.simpleName + menu.menuType
        }
        return FragmentTagStart + postfix
    }

    // 防止白屏处理
    private fun doPreventWhiteScreen() {
        val menu = mCurrentMenuState.value ?: return
        val fragment = menu.fragment ?: return
        val dis = System.currentTimeMillis() - mPauseTime
        // 30s 以上
        if (dis >= 30 * 1000L) {
            // 没添加或者被移除，则恢复值
            if (!fragment.isAdded || fragment.view == null) {
                // Assigning a copy rather than the same object gives the selection collector a new
                // value to rebuild the page from.
                mCurrentMenuState.value = copyMenu(menu)
            } else if (fragment is RefreshablePage && (dis > 10 * 60 * 1000L)) {
                // 离开时间太久，则刷新页面
                fragment.refresh("")
            }
        }
    }

    /**
     * Runs one immediate menu update, then starts five collectors. All five live in lifecycleScope
     * and stop when it is cancelled on destroy.
     */
    private fun initData() {
        updateBottomMenu()

        // 监听会话状态变更
        lifecycleScope.get()?.launch {
            val sourceList = arrayOf(
                ShopSessionStore.zbInfoFlow(),
                ShopSessionStore.bottomNaviSettingFlow(),
                LocalSource.accountFlow(),
                ShopSessionStore.shopInfoFlow(),
                ShopSessionStore.userInfoFlow()
            )
            // distinctUntilChanged keeps an identical combined snapshot from re-running
            // InitMenuStep.
            CombinedSources(sourceList).distinctUntilChanged().collect(InitMenuStep(this@HomeBottomMenuHelper))
        }

        // 强制更新TAB
        lifecycleScope.get()?.launch {
            forcedUpdateFlow.collect(ForcedUpdateStep(this@HomeBottomMenuHelper))
        }

        // 监听菜单列表
        lifecycleScope.get()?.launch {
            mMenusFlow.collect(MenusStep(this@HomeBottomMenuHelper))
        }

        // 监听menu的切换
        lifecycleScope.get()?.launch {
            // collectLatest cancels a switch that is still running when a newer selection arrives,
            // so only the latest tab finishes switching.
            mCurrentMenuState.collectLatest(
                MenuFragmentSwitcher(this@HomeBottomMenuHelper)
            )
        }

        // 监听会话变化
        lifecycleScope.get()?.launch {
            SessionStore.sessionChangedFlow().collect(
                MenuResetCollector(this@HomeBottomMenuHelper)
            )
        }
    }

    /**
     * 获取本地菜单
     */
    internal suspend fun updateLocalBottomMenu() {
        // Nothing happens without a session token.
        if (SessionStore.sessionToken().isEmpty()) return
        // 通知刷新
        val oldList = mMenusFlow.value
        val newList = LocalMainBottomMenu.createMenuList()
        // An unchanged list keeps the current selection. A changed list resets the selection to
        // its first item, or to null if the list is empty.
        if (oldList != newList) {
            mMenusFlow.value = newList
            mCurrentMenuState.value = newList.firstOrNull()
        }
        AppLog.log(TAG,"updateLocalBottomMenu = ${JsonUtils.toJson(mMenusFlow.value)}")
    }

    /**
     * Reads the "data" entry from the per-account preferences. Any parse exception is caught and
     * gives null.
     */
    internal fun getRemoteMenuDataCache(): List<RemoteMainBottomMenu>? {
        val json = sp().getString("data", null) ?: ""
        return try {
            val type = object : TypeToken<List<RemoteMainBottomMenu>?>() {}.type
            JsonUtils.gson().fromJson<List<RemoteMainBottomMenu>?>(json, type) as List<RemoteMainBottomMenu>
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 存储菜单数据到本地
     */
    internal fun saveRemoteMenuDataCache(list: List<RemoteMainBottomMenu>) {
        // apply() writes asynchronously, so a read issued straight afterwards in another process
        // may not see the new value.
        sp().edit().putString("data", JsonUtils.toJson(list)).apply()
    }

    /**
     * One preferences file per zbId and accountKey pair. A null zbId appears as the text "null" in
     * the name.
     */
    private fun sp() : SharedPreferences {
        return AppContext.get().getSharedPreferences("remote_main_menu_data_${zbId()}_${SessionStore.accountKey()}", Context.MODE_PRIVATE)
    }

    /**
     * 获取线上菜单数据
     */
    internal suspend fun getServerRemoteMenuInfo(): MainBottomMenuListBean? {
        // Runs the request on the IO dispatcher. A null zbId is sent as "".
        return withContext(Dispatchers.IO) {
            val accountId = zbId() ?: ""
            ZbApi.getMainBottomMenu(accountId).dataBean
        }
    }

    /**
     * 获取服务器主题色模版
     */
    internal suspend fun getServerThemeColor(): String? {
        // ServerThemeColorTask is passed as the suspend block, so it runs on IO and its result is
        // returned.
        return withContext(Dispatchers.IO, ServerThemeColorTask())
    }

    /**
     * The running menu load. Each updateBottomMenu cancels it before starting a new one, so only
     * the latest load can apply.
     */
    private var mUpdateMenuDataJob: Job? = null
    /**
     * 更新底部菜单
     */
    internal fun updateBottomMenu() {
        // 未收到强制更新时不更新TAB
        if (mForcedUpdateOldTAG == null) return
        if (SessionStore.sessionToken().isEmpty()) return

        // True only when openDecoration is exactly true. A null setting counts as off.
        val isOn = ShopSessionStore.bottomNaviSettingFlow().value?.openDecoration == true
        AppLog.log(TAG,"openDecoration = ${isOn}")
        mUpdateMenuDataJob?.cancel()
        mUpdateMenuDataJob = lifecycleScope.get()?.launch(
            block = MenuLoadCoroutine(isOn, this@HomeBottomMenuHelper)
        )
    }

    // 检查并更新远程菜单
    internal suspend fun updateRemoteBottomMenu() = coroutineScope {
        val accountId = zbId() ?: ""
        val accountKey = SessionStore.accountKey()
        if (SessionStore.sessionToken().isEmpty()) return@coroutineScope

        // The steps are handed over in this order: cache loader, remote applier, remote update,
        // theme color. The child scope and account values go to the steps that need them.
        FlowRunner.runSequence(
            MenuCacheLoader(this@HomeBottomMenuHelper),
            RemoteMenuApplier(this, this@HomeBottomMenuHelper, accountId, accountKey),
            UpdateRemoteMenuLambda(this@HomeBottomMenuHelper, this, accountId, accountKey),
            ThemeColorLambda(this@HomeBottomMenuHelper, this, accountId, accountKey)
        )
    }

    /**
     * 预添加商城的 FlutterFragment
     */
    internal fun preAddMallFlutterFragmentIfNeeded(menus: List<MainBottomMenu>, oldAccountId: String?) {
        // 检查Activity状态和FragmentManager状态
        val activity = mActivity.get() ?: return

        // Fragment transactions on a destroyed or finishing activity are skipped.
        if (activity.isDestroyed || activity.isFinishing) {
            return
        }

        // Once state is saved, no fragment is added or hidden.
        if (activity.supportFragmentManager.isStateSaved) {
            // 已经保存的状态不做任何事
            return
        }

        // Only the first remote menu whose type is "27" is considered. Other menus are ignored
        // here.
        val remoteMallMenu = menus.filterIsInstance<RemoteMainBottomMenu>().firstOrNull { it.type == "27" }
        if (remoteMallMenu != null) {
            // An already added FlutterFragment whose cachedEngineId equals oldAccountId is reused
            // instead of adding a second one.
            val existingFragment = activity.supportFragmentManager.fragments.firstOrNull {
                it is FlutterFragment && it.cachedEngineId == oldAccountId && it.isAdded
            }
            if (existingFragment != null) {
                remoteMallMenu.setMFragment(existingFragment)
                return
            }

            // Otherwise the menu's own fragment, if it is a FlutterFragment, is added hidden under
            // a "Menu" tag. commitNow makes it present in the manager before this method returns.
            val fragment = remoteMallMenu.fragment
            if (fragment is FlutterFragment) {
                val tag = createFragmentTag(remoteMallMenu, fragment)
                // 使用 commitNowAllowingStateLoss 来避免状态保存错误
                activity.supportFragmentManager.beginTransaction()
                    .add(mViewBinding.fragmentContainer.id, fragment, tag)
                    .hide(fragment)
                    .commitNowAllowingStateLoss()
                remoteMallMenu.setMFragment(fragment)
            }
        }
    }

    internal fun zbId(): String? {
        return ShopSessionStore.zbId()
    }

    // ===== 生命周期观察者 =====

    override fun onCreate(owner: LifecycleOwner) {
        // Order matters. The binding must exist before the view is built, and the collectors that
        // initData starts write the flows the composable reads.
        super.onCreate(owner)
        EventBusRegistry.register(this)
        initView()
        initData()
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // Uses mPauseTime, set in onPause, to decide whether the current page needs restoring or
        // refreshing.
        doPreventWhiteScreen()
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        mPauseTime = System.currentTimeMillis()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    /**
     * Unregisters from the bus, empties the list and stops observing.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        EventBusRegistry.unregister(this)
        // 清空StateFlow
        mMenusFlow.value = emptyList()
        owner.lifecycle.removeObserver(this)
        super.onDestroy(owner)
    }

    fun onHostPostResume() {
        // A pending request is cleared even when no current menu has that type any more.
        pendingRemoteFlutterMenuType?.let { targetType ->
            pendingRemoteFlutterMenuType = null
            val menu = mMenusFlow.value
                .filterIsInstance<RemoteMainBottomMenu>()
                .firstOrNull { it.type == targetType }
            if (menu != null) {
                mCurrentMenuState.value = menu
            }
        }

        // The post-resume callback is forwarded only when the selected page is a FlutterFragment.
        val flutter = currentFragment() as? FlutterFragment
        flutter?.onPostResume()
    }


    /**
     * 处理新Intent，更新底部菜单
     */
    fun onNewIntent() {
        // 更新底部menu
        updateBottomMenu()
    }

    // 菜单切换消息事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event : MessageEvent<*>) {
        // Only code 655377 is handled. Any other code is ignored.
        when(event.code.toInt()) {
            655377 -> {
                val menus = mMenusFlow.value
                // The payload must be a String tab name. It is matched against tabNameOf for each
                // menu, and the first match wins. A non-String or unmatched name does nothing.
                val tabName = event.data as? String
                val selectedMenu = tabName?.let { name ->
                    menus.firstOrNull { menu -> tabNameOf(menu) == name }
                }

                if (selectedMenu != null) {
                    AppLog.print("=====menumenumenumenu=====${selectedMenu}")
                    ActivityStack.backTo(HomeActivity::class.java)

                    val activity = mActivity.get()
                    // Remote types "27" and "6", and type "2" when useFlutterPersonalCenter() is
                    // on, are deferred while the activity is missing or not resumed.
                    // onHostPostResume applies them later.
                    if (selectedMenu is RemoteMainBottomMenu && (selectedMenu.type == "27" || selectedMenu.type == "6" || (selectedMenu.type == "2" && SessionStore.useFlutterPersonalCenter()))) {
                        if (activity == null || activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED).not()) {
                            pendingRemoteFlutterMenuType = selectedMenu.type
                            return
                        }
                    }

                    // Clears any older deferral, so it cannot override this selection on the next
                    // resume.
                    pendingRemoteFlutterMenuType = null
                    mCurrentMenuState.value = selectedMenu
                }
            }
        }
    }

    /// 键盘显示状态变化时
    fun onImeVisibilityChanged(keyboardVisible: Boolean) {
        this.keyboardVisible = keyboardVisible
        // Example: the keyboard opens over a Flutter page, so the row hides and VISIBLE is saved.
        // Fullscreen then turns on, which does not change the decision. The keyboard closes while
        // still fullscreen, so the row stays hidden. Fullscreen turns off, so the saved values are
        // restored.
        val shouldHide = videoFullscreen || (keyboardVisible && currentFragment() is FlutterFragment)
        if (shouldHide == isBottomMenuHiddenForIme) return

        isBottomMenuHiddenForIme = shouldHide
        if (shouldHide) {
            bottomMenuVisibilityBeforeIme = mViewBinding.bottomMenu.visibility
            bottomLineVisibilityBeforeIme = mViewBinding.bottomLine.visibility

            mViewBinding.bottomMenu.visibility = View.GONE
            mViewBinding.bottomLine.visibility = View.GONE
        } else {
            mViewBinding.bottomMenu.visibility = bottomMenuVisibilityBeforeIme
            mViewBinding.bottomLine.visibility = bottomLineVisibilityBeforeIme
        }
    }

    fun onVideoFullscreenChanged(videoFullscreen: Boolean) {
        // Recomputes the decision with the last known keyboard state.
        this.videoFullscreen = videoFullscreen
        onImeVisibilityChanged(keyboardVisible)
    }

    /**
     * Null when no menu is selected or the selected menu has no page yet.
     */
    fun currentFragment() = mCurrentMenuState.value?.currentFragment()

    fun currentMenuState() : StateFlow<MainBottomMenu?> {
        // Read-only view, so outside callers cannot change the selection.
        return mCurrentMenuState.asStateFlow()
    }

    // 菜单对应的 Tab 名称
    internal fun tabNameOf(menu: MainBottomMenu): String? {
        // Fragment class checks run before menu type checks. So a remote type "1" menu whose page
        // is a ManageHomeFragment yields "home", not "ShopMain". A menu with no page falls through
        // to the type checks.
        val fragment = menu.currentFragment()

        if (fragment is ManageHomeFragment) return "home"
        if (fragment is ManageWorkbenchFragment) return "work"
        if (fragment is ManageMeFragment) return "mine"
        if (fragment is ManageBusinessFragment) return "business"
        if (fragment is HomeShortVideoFragment) return "ShortPlay"
        if (fragment is ManageIntroductionFragment) return "introduction"

        // 原生
        if (fragment is MallMainFragment) return "MallMain"
        if (fragment is NativeHomeFragment) return "ShopMain"
        if (fragment is NativeMineFragment) return "PersonalCenter"

        // Flutter
        if (fragment is FlutterPersonalFragment) return "PersonalCenter"

        // 远程
        if (menu is RemoteMainBottomMenu && menu.type == "1") return "ShopMain"
        if (menu is RemoteMainBottomMenu && menu.type == "27") return "MallMain"
        if (menu is RemoteMainBottomMenu && menu.type == "2") return "PersonalCenter"
        if (menu is RemoteMainBottomMenu && menu.type == "6") return "FlutterShortVideo"
        // 本地
        if (menu is LocalMainBottomMenu && menu.menuType == LocalMainBottomMenu.LocalMenuType.Home) return "ShopMain"
        if (menu is LocalMainBottomMenu && menu.menuType == LocalMainBottomMenu.LocalMenuType.Mall) return "MallMain"
        if (menu is LocalMainBottomMenu && menu.menuType == LocalMainBottomMenu.LocalMenuType.Mine) return "PersonalCenter"

        // Null when nothing matches. onMessageEvent then never selects this menu by name.
        return null
    }

    /**
     * Result of resolveIcon. MenuIcon draws one kind of composable per case.
     */
    private sealed interface IconSource {
        data class Network(val url: String) : IconSource
        data class WebFont(val name: String) : IconSource
        data class AppFont(val name: String) : IconSource
        data class RemixFont(val name: String) : IconSource
        data object Empty : IconSource
    }

    /**
     * Companion members are shared by every helper instance in the process.
     */
    companion object {

        private const val TAG = "HomeBottomMenuHelper ==>"
        private const val FALLBACK_ICON = "iconbianwaibulianjie1"

        // 保存强制更新的标识
        internal var mForcedUpdateOldTAG: Any? = null
        // 强制更新
        internal val HomeBottomMenuHelperForcedUpdateFlow = MutableSharedFlow<Any>()

        /**
         * Read-only view handed to collectors such as initData's.
         */
        val forcedUpdateFlow: SharedFlow<Any>
            get() = HomeBottomMenuHelperForcedUpdateFlow

        // Fragment 标签前缀
        internal const val FragmentTagStart = "Menu"

        // 默认主题色
        internal val DEFAULT_THEME_COLOR: Color = Color(ResourceColors.get(R.color.colorAccent))
        /**
         * Unselected tint for remote titles and font icons.
         */
        private val NORMAL_COLOR: Color = Color(0xFFBFC2CC)

        /**
         * 可用的TAB名称
         */
        @Volatile
        internal var availableTabNames: Set<String> = emptySet()

        fun isTabNameAvailable(name: String): Boolean {
            // Exact, case-sensitive membership test.
            return name in availableTabNames
        }
    }
}
