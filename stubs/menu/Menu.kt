// Stand-in for the compat menu classes: a menu and the presenter callback that is told when menus close.
package menu

open class MenuModel

interface MenuCallback {
    fun onProfileStatus(menu: MenuModel?, allMenusAreClosing: Boolean)
    fun canSkip(menu: MenuModel?): Boolean
}
