package net.mibevia.cosmicgenerator

/**
 * A page that handles the toolbar items of its own menu.
 */
interface ActionFragment {
    /**
     * @return true when the page consumed the click.
     */
    fun onMenuItemSelected(itemId: Int): Boolean
}
