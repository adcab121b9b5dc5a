package com.norvovia.ui

import androidx.fragment.app.Fragment
import com.norvovia.bean.MainBottomMenu
import com.norvovia.flutter.platform.ShortVideoVisibilityPlugin
import io.flutter.embedding.android.FlutterFragment

/**
 * Shows the current menu's page in the fragment container, adding it once under its menu tag,
 * and hides the other menu pages. Flutter pages are told whether they are visible.
 */
internal class MenuFragmentSwitcher(private val helper: HomeBottomMenuHelper) : suspend (MainBottomMenu?) -> Unit {
    override suspend fun invoke(menu: MainBottomMenu?) {
        val activity = helper.mActivity.get() ?: return
        if (menu == null || activity.isFinishing || activity.isDestroyed) return
        val fragment = menu.fragment ?: return
        val manager = activity.supportFragmentManager
        val tag = helper.createFragmentTag(menu, fragment)
        val transaction = manager.beginTransaction()
        for (other in manager.fragments) {
            if (other === fragment || other.tag?.startsWith(HomeBottomMenuHelper.FragmentTagStart) != true) continue
            // A page left under this tag (a lost one being restored) gives way to the new one.
            if (other.tag == tag) transaction.remove(other) else transaction.hide(other)
            setFlutterVisible(other, false)
        }
        if (!fragment.isAdded) {
            transaction.add(helper.mViewBinding.fragmentContainer.id, fragment, tag)
        }
        transaction.show(fragment).commitNowAllowingStateLoss()
        setFlutterVisible(fragment, true)
    }

    private fun setFlutterVisible(fragment: Fragment, visible: Boolean) {
        val engine = (fragment as? FlutterFragment)?.flutterEngine ?: return
        (engine.plugins.get(ShortVideoVisibilityPlugin::class.java) as? ShortVideoVisibilityPlugin)?.setVisible(visible)
    }
}
