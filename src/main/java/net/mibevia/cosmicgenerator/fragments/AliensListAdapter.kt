/*
 * Shows a list of Scenario items as cards in a RecyclerView and opens a full-detail dialog when a
 * card is tapped. The list is filled by setAliens, which replaces the whole contents and redraws
 * every row; clearAliens empties it. Each card and each dialog look up a LevelStyle by the alien's
 * level, which gives the sidebar color, the name color and the dialog theme. Holders read the
 * bound Scenario when clicked, so a recycled card always opens the alien it currently shows.
 */
package net.mibevia.cosmicgenerator.fragments

import android.content.Context
import android.os.Build
import android.support.annotation.ColorInt
import android.support.annotation.ColorRes
import android.support.annotation.StyleRes
import android.support.v4.text.HtmlCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import net.mibevia.cosmicgenerator.R
import net.mibevia.cosmicgenerator.toSmallCaps

class AliensListAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The catalog's alien count is only the starting capacity; the list grows or shrinks to
     * whatever setAliens passes in.
     */
    private val aliens = ArrayList<Scenario>(AlienCatalog.instance.getAlienCount())
    /**
     * Indexed by Scenario.level, so every alien's level must be 0, 1 or 2 or the lookup throws.
     */
    private val levelStyles = arrayOf(
        LevelStyle(context, R.color.alien_level_0, R.style.Alien0Accent),
        LevelStyle(context, R.color.alien_level_1, R.style.Alien1Accent),
        LevelStyle(context, R.color.alien_level_2, R.style.Alien2Accent))

    /**
     * Turns the color resource into a color int once, when the adapter is built. colorRes is kept
     * as well because backgrounds are set by resource id, while setTextColor needs the int.
     */
    private class LevelStyle(context: Context, @ColorRes val colorRes: Int, @StyleRes val styleRes: Int) {
        @ColorInt
        val color: Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                // From API 23 getColor takes a theme, and null means no theme; older devices use
                // the deprecated one-argument form.
                context.resources.getColor(colorRes, null)
            else
                @Suppress("DEPRECATION")
                context.resources.getColor(colorRes)
    }

    /**
     * viewType is ignored because every row uses the same card layout.
     */
    override fun onCreateViewHolder(group: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return createHolder(group, i)
    }

    fun createHolder(parent: ViewGroup, @Suppress("UNUSED_PARAMETER") viewType: Int): AlienViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.alien_item_card, parent, false)
        return AlienViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        // The cast holds because onCreateViewHolder only ever creates AlienViewHolder.
        bindHolder(holder as AlienViewHolder, i)
    }

    fun bindHolder(holder: AlienViewHolder, i: Int) {
        holder.bind(aliens[i])
    }


    /**
     * Copies the entries into the adapter's own list, so later changes to newAliens do not show
     * until this is called again. No diff is made, so every row is rebound.
     */
    fun setAliens(newAliens: List<Scenario>) {
        aliens.clear()
        aliens.addAll(newAliens)

        notifyDataSetChanged()
    }

    fun clearAliens() {
        aliens.clear()

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return aliens.size
    }

    /**
     * Inflates a new detail view on each tap. container supplies layout params only and the view
     * is not attached to it; the dialog hosts it.
     */
    private fun showAlienDialog(alien: Scenario, container: ViewGroup) {
        val content = LayoutInflater.from(context).inflate(R.layout.alien_item_full, container, false)
        val levelStyle = levelStyles[alien.level]

        content.findViewById<AppCompatTextView>(R.id.txtPower).text = alien.power.toSmallCaps()

        content.findViewById<AppCompatTextView>(R.id.txtGame).text = alien.game

        // The sidebar, player and phases views all share the level's background color.
        content.findViewById<RelativeLayout>(R.id.alien_sidebar).setBackgroundResource(levelStyle.colorRes)

        val player = content.findViewById<AppCompatTextView>(R.id.alien_player)
        player.setBackgroundResource(levelStyle.colorRes)

        val phases = content.findViewById<AppCompatTextView>(R.id.alien_phases)
        phases.setBackgroundResource(levelStyle.colorRes)

        // The number of stars is level + 1: level 0 shows one star and level 2 shows three.
        content.findViewById<AppCompatImageView>(R.id.alien_level_star_1).visibility = View.VISIBLE
        content.findViewById<AppCompatImageView>(R.id.alien_level_star_2).visibility = if (alien.level > 0) View.VISIBLE else View.GONE
        content.findViewById<AppCompatImageView>(R.id.alien_level_star_3).visibility = if (alien.level > 1) View.VISIBLE else View.GONE

        content.findViewById<AppCompatTextView>(R.id.txtName).text = alien.name.toSmallCaps()
        content.findViewById<AppCompatTextView>(R.id.txtName).setTextColor(levelStyle.color)

        // The alert icon shows when the alien has restrictions, a setup, or both.
        content.findViewById<AppCompatImageView>(R.id.iconAlert).visibility = if (alien.hasRestrictions() || alien.hasSetup()) View.VISIBLE else View.GONE

        // The description is stored as HTML and rendered with legacy spacing between blocks.
        content.findViewById<AppCompatTextView>(R.id.txtDescription).text = HtmlCompat.fromHtml(alien.description, HtmlCompat.FROM_HTML_MODE_LEGACY)

        // An empty phaseSummary hides both the player and the phases rows. Otherwise use and
        // mandatory are filled into one string and phaseSummary into the other.
        if (alien.phaseSummary != "") {
            player.text = context.resources.getString(R.string.alien_use_mandatory, alien.use, alien.mandatory)
            phases.text = context.resources.getString(R.string.alien_phases_list, alien.phaseSummary)

            content.findViewById<AppCompatTextView>(R.id.alien_player).visibility = View.VISIBLE
            content.findViewById<AppCompatTextView>(R.id.alien_phases).visibility = View.VISIBLE
        } else {
            content.findViewById<AppCompatTextView>(R.id.alien_player).visibility = View.GONE
            content.findViewById<AppCompatTextView>(R.id.alien_phases).visibility = View.GONE
        }

        // The dialog theme comes from the alien's level. The close button has no listener, so
        // pressing it only dismisses the dialog.
        AlertDialog.Builder(context, levelStyle.styleRes)
            .setView(content)
            .setPositiveButton(R.string.alien_dialog_close_button, null)
            .show()
    }

    /**
     * It is inner so it can reach levelStyles and showAlienDialog on the adapter.
     */
    inner class AlienViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val container: View = v
        /**
         * bind sets this, and the click listener reads it, so a holder must be bound before it is
         * tapped.
         */
        private lateinit var item: Scenario

        init {
            // The listener is set once per holder and reads item when tapped. The cast needs the
            // card layout's root to be a ViewGroup.
            container.setOnClickListener { view -> showAlienDialog(item, view as ViewGroup) }
        }

        /**
         * Every view is set on each bind, including the GONE cases, because a recycled card keeps
         * what the previous alien left in it.
         */
        fun bind(newAlien: Scenario) {
            item = newAlien

            // Same level lookup as the dialog; a level outside 0..2 throws here too.
            val levelStyle = levelStyles[item.level]

            itemView.findViewById<RelativeLayout>(R.id.alien_sidebar).setBackgroundResource(levelStyle.colorRes)

            itemView.findViewById<AppCompatTextView>(R.id.txtName).setTextColor(levelStyle.color)
            itemView.findViewById<AppCompatTextView>(R.id.txtName).text = item.name.toSmallCaps()
            itemView.findViewById<AppCompatImageView>(R.id.iconAlert).visibility = if (item.hasRestrictions() || item.hasSetup()) View.VISIBLE else View.GONE

            itemView.findViewById<AppCompatImageView>(R.id.alien_level_star_1).visibility = View.VISIBLE
            itemView.findViewById<AppCompatImageView>(R.id.alien_level_star_2).visibility = if (item.level > 0) View.VISIBLE else View.GONE
            itemView.findViewById<AppCompatImageView>(R.id.alien_level_star_3).visibility = if (item.level > 1) View.VISIBLE else View.GONE

            itemView.findViewById<AppCompatTextView>(R.id.txtPower).text = item.power.toSmallCaps()
            itemView.findViewById<AppCompatTextView>(R.id.txtGame).text = item.game
        }
    }
}
