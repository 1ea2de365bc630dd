/*
 * Runs an alien draw deck on screen. onCreate builds the DrawDeck before any view exists,
 * onCreateView loads the deck and picks which list and menu items to show from its state, and
 * onPause saves it. Menu actions go through onMenuItemSelected into the pick, hide, letter-reveal,
 * redo, start and reset flows. Each flow changes the deck, the list adapter, the status text and
 * the menu visibility together. setMenuItems keeps the last visibility in savedState, so
 * restoreMenuItems can apply it again once the host activity's menu exists.
 */
package net.mibevia.cosmicgenerator.fragments

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.Snackbar
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import net.mibevia.cosmicgenerator.ActionFragment
import net.mibevia.cosmicgenerator.CosmicActivity
import net.mibevia.cosmicgenerator.R
import net.mibevia.cosmicgenerator.getColumnCount
import net.mibevia.cosmicgenerator.hideKeyboard

class AliensGeneratorFragment : Fragment(), ActionFragment {

    /**
     * Four flags in the order pick, hide, show, redo, matching setMenuItems' parameters; null
     * until setMenuItems first runs.
     */
    private var savedState: Array<Boolean>? = null
    private lateinit var statusText: AppCompatTextView
    private lateinit var chooseInput: EditText
    private lateinit var listAdapter: AliensListAdapter
    private lateinit var generator: DrawDeck

    /**
     * Does nothing while the fragment has no context. Otherwise the names are resolved through
     * AlienCatalog, Pick shows only if the deck has enough aliens, Hide shows and undo-hide is
     * hidden. The current draw is then marked visible and the attempt count is cleared.
     */
    private fun refreshList(list: ArrayList<String>, showRedo: Boolean) {
        context?.let {
            listAdapter.setAliens(AlienCatalog.instance.getAliens(list, it))
            setMenuItems(generator.hasEnoughAliens(), true, false, showRedo)
            generator.resetAttempts()
            generator.setCurrentHidden(false)
        }
    }

    /**
     * Undo-hide is offered only while the deck still holds a current draw, and Redo is always
     * hidden here.
     */
    private fun resetAliens(fromHide: Boolean) {
        listAdapter.clearAliens()
        val enoughAliens = generator.hasEnoughAliens()
        setMenuItems(enoughAliens, false, generator.hasCurrent(), false)
        // fromHide true marks the current draw as not hidden, and false marks it hidden; the pick
        // and hide actions both pass false.
        generator.setCurrentHidden(!fromHide)
        generator.resetAttempts()
    }

    @Suppress("KDocUnresolvedReference")
    /**
     * Update menu items.
     * First save values in case we have to restore later.
     *
     * @param pickPlayable    should the Pick item be visible?
     * @param hidePlayable    should the Hide item be visible?
     * @param showPlayable    should the undo-hide item be visible?
     * @param redoPlayable    should the Redo item be visible?
     */
    private fun setMenuItems(pickPlayable: Boolean, hidePlayable: Boolean, showPlayable: Boolean,
                             redoPlayable: Boolean) {

        savedState = arrayOf(pickPlayable, hidePlayable, showPlayable, redoPlayable)

        // The states are stored before this check, so a menu that is still null is later updated
        // through restoreMenuItems. The cast requires the host to be a CosmicActivity.
        activity?.let { act: Activity ->
            (act as CosmicActivity).menu?.let { menu: Menu ->
                try {
                    // If findItem returns null, setting isVisible throws; the catch then leaves
                    // this item and the items after it unchanged.
                    menu.findItem(R.id.action_pick).isVisible = pickPlayable
                    menu.findItem(R.id.action_hide).isVisible = hidePlayable
                    menu.findItem(R.id.action_show).isVisible = showPlayable
                    menu.findItem(R.id.action_redo).isVisible = redoPlayable
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun showStartDialog() {
        context?.let { ct ->
            AlertDialog.Builder(ct).setTitle(R.string.generator_start_game_confirm).setMessage(R.string.generator_start_game_explanation).setPositiveButton(R.string.generator_start_button, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    // The current draw moves to the given pile before the list is cleared, and the
                    // status text is refreshed last so it shows the counts after
                    // removeUnavailable.
                    generator.moveCurrentToGiven()
                    resetAliens(true)
                    generator.removeUnavailable()
                    updateStatus()
                }
            }).setNegativeButton(android.R.string.cancel, null).create().show()
        }
    }

    private fun showLetterDialog() {
        val letters = resources.getStringArray(R.array.alphabet)

        context?.let { ct ->
            AlertDialog.Builder(ct).setTitle(R.string.generator_show_prompt_title).setItems(letters, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    // The first character of the chosen letter is compared, case-sensitively, with
                    // the first character of each current name. One match reveals the whole
                    // current draw with Redo offered.
                    val letter = letters[which][0]
                    val curAliens = generator.getCurrent()
                    for (name in curAliens) {
                        if (name[0] == letter) {
                            refreshList(curAliens, true)
                            return
                        }
                    }
                    // Reached only when no current name starts with the letter; view!! relies on
                    // the view still existing when the dialog is answered.
                    Snackbar.make(view!!.findViewById<ConstraintLayout>(R.id.mainLayout), R.string.generator_show_wrong, Snackbar.LENGTH_SHORT).show()
                }
            }).create().show()
        }
    }

    private fun pickAliens() {
        // The current draw is hidden before the new draw; refreshList then shows the new names and
        // marks them visible again.
        resetAliens(false)
        val aliensToShow = generator.drawAliens()
        updateStatus()
        refreshList(aliensToShow, true)
    }

    private fun generateAliens() {
        generator.reset()
        resetAliens(true)
        updateStatus()
        // Posted: on the first open the page's view is only set, and attached, after onCreateView.
        statusText.post {
            view?.findViewById<ConstraintLayout>(R.id.mainLayout)?.let {
                Snackbar.make(it, R.string.generator_ready, Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    private fun updateStatus() {
        val res = resources
        // Each count is passed twice, once to choose the plural form and once as the format
        // argument; the redrawn part is added only when its count is above zero.
        var text = res.getQuantityString(R.plurals.generator_aliens_left, generator.getPoolSize(), generator.getPoolSize()) +
                ' ' +
                res.getQuantityString(R.plurals.generator_aliens_picked, generator.getDrawCount(), generator.getDrawCount())

        if (generator.getRedrawCount() > 0) {
            text += " " + res.getQuantityString(R.plurals.generator_aliens_redrawn, generator.getRedrawCount(), generator.getRedrawCount())
        }

        statusText.text = text

        // The deck is given its own current number again, and when setNumberToDraw returns true
        // the input field is rewritten with the number the deck now holds.
        if (generator.setNumberToDraw(generator.getNumberToDraw())) {
            chooseInput.setText(generator.getNumberToDraw().toString())
        }
    }

    /**
     * Reapply the last saved menu item visibility, if any.
     */
    fun restoreMenuItems() {
        if (savedState != null) {
            setMenuItems(savedState!![0], savedState!![1], savedState!![2], savedState!![3])
        }
    }

    private fun showResetDialog(prompt: Int) {
        // A deck that isUntouched reports as untouched is reset at once, without a confirmation
        // dialog.
        if (generator.isUntouched()) {
            generateAliens()
        } else {
            context?.let { ct ->
                AlertDialog.Builder(ct)
                        .setTitle(prompt)
                        .setMessage(R.string.generator_reset_prompt)
                        .setPositiveButton(R.string.generator_reset_button, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                generateAliens()
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                // Each cancel counts one attempt. After too many, the current draw
                                // is handed out as given and the given names are listed without
                                // Redo.
                                generator.incrementAttempts()
                                if (generator.hasExceededAttempts()) {
                                    generator.moveCurrentToGiven()
                                    setMenuItems(true, true, false, false)
                                    // refreshList sets the menu again, so Pick follows
                                    // hasEnoughAliens rather than the true passed just before.
                                    refreshList(generator.getGiven(), false)
                                }
                            }
                        })
                        .create()
                        .show()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_aliens_generator, container, false)
        val context = view.context

        statusText = view.findViewById(R.id.txtStatus)
        val numberWrapper = view.findViewById<TextInputLayout>(R.id.numChooseWrapper)
        chooseInput = numberWrapper.editText!!
        // Reads the deck, so onCreate must already have set generator.
        chooseInput.setText(generator.getNumberToDraw().toString())
        chooseInput.addTextChangedListener(ChooseWatcher())
        chooseInput.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                hideKeyboard(context, chooseInput)
            }
        }

        val recycler = view.findViewById<RecyclerView>(R.id.listAlien)
        val columnCount = getColumnCount(context)
        recycler.layoutManager = StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL)

        listAdapter = AliensListAdapter(context)
        recycler.adapter = listAdapter

        // Must run before the checks below, so the restored deck state decides what is shown.
        generator.load()

        // A hidden current draw offers only undo-hide. A visible one is listed again. With no
        // current draw, an untouched deck is reset and any other deck just offers Pick when it has
        // enough aliens.
        if (generator.hasCurrent()) {
            if (generator.isCurrentHidden()) {
                setMenuItems(generator.hasEnoughAliens(), false, true, false)
            } else {
                refreshList(generator.getCurrent(), true)
            }
        } else {
            if (generator.isUntouched()) {
                generateAliens()
            } else {
                setMenuItems(generator.hasEnoughAliens(), false, false, false)
            }
        }

        updateStatus()

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The deck is created before super.onCreate, and context!! requires the fragment to be
        // attached at this point.
        generator = DrawDeck(context!!)

        super.onCreate(savedInstanceState)
    }

    override fun onMenuItemSelected(menuItemId: Int): Boolean {
        // Clearing focus fires the focus listener from onCreateView, which hides the keyboard
        // before any dialog opens.
        chooseInput.clearFocus()
        return when (menuItemId) {
            R.id.action_start -> {
                showStartDialog()
                true
            }
            R.id.action_show -> {
                showLetterDialog()
                true
            }
            R.id.action_pick -> {
                pickAliens()
                true
            }
            R.id.action_redo -> {
                // Without a current draw, Redo is consumed as handled and does nothing.
                if (!generator.hasCurrent()) {
                    return true
                }
                // The current draw is ended with true before a fresh pick is made.
                generator.endDraw(true)
                pickAliens()
                true
            }
            R.id.action_hide -> {
                resetAliens(false)
                true
            }
            R.id.action_reset -> {
                showResetDialog(R.string.generator_action_reset)
                true
            }
            else -> false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        // When consumeSettingChanged returns true, the reset confirmation is shown with the
        // setting-changed title, or the deck is reset directly if untouched.
        if (generator.consumeSettingChanged()) {
            showResetDialog(R.string.generator_setting_changed_prompt)
        }

        super.onResume()
    }

    override fun onPause() {
        // Saving on every pause keeps what load reads in the next onCreateView.
        generator.save()

        super.onPause()
    }

    private inner class ChooseWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable) {

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Parse input
            if (s.isEmpty()) {
                return
            }

            // Text that is no base-10 Int yet, such as a lone sign, is ignored like an empty field.
            val newNumber = s.toString().toIntOrNull(10) ?: return
            // When setNumberToDraw returns true, the field is rewritten with the deck's number,
            // which calls this watcher again with that text.
            if (generator.setNumberToDraw(newNumber)) {
                chooseInput.setText(generator.getNumberToDraw().toString())
            }
        }
    }
}
