/*
 * Shows the alien catalog in a staggered grid, filtered by an optional search query and sorted.
 * onCreateView builds the RecyclerView and its adapter, and reloadAliens later fills that adapter,
 * so reloadAliens needs the view to exist. reloadAliens runs on each resume and whenever the
 * search dialog changes the query. When nothing matches, the list is swapped for an empty view.
 */
package net.mibevia.cosmicgenerator.fragments

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.mibevia.cosmicgenerator.ActionFragment
import net.mibevia.cosmicgenerator.R
import net.mibevia.cosmicgenerator.getColumnCount
import net.mibevia.cosmicgenerator.hideKeyboard

class AliensReferenceFragment : Fragment(), ActionFragment {
    /**
     * An empty string means no filter.
     */
    private var searchQuery: String = ""

    /**
     * The edit box starts with the current query. Clear and Search reload only when the query
     * really changes.
     */
    private fun showSearchDialog() {
        val layout = LayoutInflater.from(context).inflate(R.layout.input_dialog, null)
        val text = layout.findViewById<AppCompatEditText>(R.id.txtSearch)
        val dialogContext = layout.context

        text.setText(searchQuery)

        val dialog: AlertDialog = AlertDialog.Builder(dialogContext)
            .setView(layout)
            .setTitle(R.string.reference_search_title)
            .setNeutralButton(R.string.reference_search_clear_button, { d: DialogInterface, _: Int ->
                hideKeyboard(dialogContext, text)

                d.dismiss()

                // If the query was already empty, the list is left as it is.
                if (searchQuery.isNotEmpty()) {
                    searchQuery = ""
                    reloadAliens()
                }
            })
            .setPositiveButton(R.string.reference_search_search_button, { d: DialogInterface, _: Int ->
                val newQuery = text.text.toString()

                hideKeyboard(dialogContext, text)

                d.dismiss()

                // For example, searching the same text twice does nothing the second time.
                if (searchQuery != newQuery) {
                    searchQuery = newQuery
                    reloadAliens()
                }
            })
            .setNegativeButton(R.string.reference_search_cancel_button, CancelClickListener(dialogContext, text))
            .create()

        dialog.show()
    }

    private fun reloadAliens() {
        // Returns without doing anything while the fragment is not attached to a context.
        val ctx = context ?: return
        // toMutableList makes a copy, so removing entries leaves the catalog's map untouched.
        var aliens = AlienCatalog.instance.getAlienMap(ctx, R.string.generator_datastore).values.toMutableList()

        if (searchQuery.isNotEmpty()) {
            // Removing through the iterator lets entries be dropped while looping.
            val iter = aliens.iterator()

            while (iter.hasNext()) {
                val alien = iter.next()

                if (!alien.matchesSearch(searchQuery)) {
                    iter.remove()
                }
            }
        }

        // Uses Scenario's own natural ordering.
        aliens.sort()

        // view!! throws if the view was never created or has been destroyed; onResume runs after
        // onCreateView.
        val listView: RecyclerView = view!!.findViewById(R.id.listAlien)
        val adapter: AliensListAdapter = listView.adapter as AliensListAdapter

        adapter.setAliens(aliens)

        // Shows either the list or the empty view, never both.
        if (adapter.itemCount > 0) {
            listView.visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.empty_view).visibility = View.GONE
        } else {
            listView.visibility = View.GONE
            view!!.findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view: View = inflater.inflate(R.layout.fragment_aliens_reference, container, false)
        val context: Context = view.context

        val listView: RecyclerView = view.findViewById(R.id.listAlien)

        val columnCount = getColumnCount(context)
        val layoutManager = StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL)

        listView.layoutManager = layoutManager
        val adapter: AliensListAdapter = AliensListAdapter(context)

        listView.adapter = adapter

        return view
    }

    /**
     * Returns false for other items so the caller can handle them.
     */
    override fun onMenuItemSelected(itemId: Int): Boolean {
        if (itemId != R.id.aliens_reference_search) {
            return false
        }

        showSearchDialog()

        return true
    }

    /**
     * Reloading on each resume picks up catalog changes and reapplies the current query.
     */
    override fun onResume() {
        reloadAliens()

        super.onResume()
    }
}
