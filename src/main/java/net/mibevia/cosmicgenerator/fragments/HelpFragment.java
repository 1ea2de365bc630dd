/*
 * Shows the generator's actions as help cards in a vertical staggered grid whose column count
 * comes from UiUtilsKt.getColumnCount. An anonymous adapter takes each card's title and
 * description from two string-array resources and its icon from a fixed list of six drawables. All
 * three are picked by the same position, so position i pairs titles[i], descriptions[i] and
 * iconIds[i]. The view holder shows the icon as the title's left compound drawable, next to the
 * description text.
 */
package net.mibevia.cosmicgenerator.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import net.mibevia.cosmicgenerator.R;
import net.mibevia.cosmicgenerator.UiUtilsKt;

public final class HelpFragment extends Fragment {
    private HashMap viewCache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);
        final Context ctx = rootView.getContext();
        RecyclerView listActions = rootView.findViewById(R.id.listActions);
        int columnCount = UiUtilsKt.getColumnCount(ctx);
        listActions.setLayoutManager(new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL));
        listActions.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // The item count comes from titles, so descriptions needs at least as many entries and
            // titles at most six, one per icon id. A longer array throws
            // ArrayIndexOutOfBoundsException when its card is bound.
            private final String[] titles = HelpFragment.this.getResources().getStringArray(R.array.aliens_help_titles);
            private final String[] descriptions = HelpFragment.this.getResources().getStringArray(R.array.aliens_help_descriptions);
            private final int[] iconIds = new int[]{R.drawable.ic_generator, R.drawable.ic_gen_hide, R.drawable.ic_gen_show, R.drawable.ic_gen_redo, R.drawable.ic_gen_reset, R.drawable.ic_gen_start};

            // Every icon but the first is tinted dark gray.
            private final Drawable loadIcon(int i) {
                // Context.getDrawable exists only from Lollipop, so older versions fall back to
                // the Resources overload.
                Drawable drawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? ctx.getDrawable(this.iconIds[i]) : HelpFragment.this.getResources().getDrawable(this.iconIds[i]);
                if (drawable != null) {
                    // mutate gives this drawable its own state, so the color filter does not tint
                    // other drawables loaded from the same resource.
                    drawable.mutate();
                    if (i > 0) {
                        drawable.setColorFilter(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? HelpFragment.this.getResources().getColor(R.color.darkGray, null) : HelpFragment.this.getResources().getColor(R.color.darkGray), PorterDuff.Mode.SRC_ATOP);
                    }

                    // setCompoundDrawables draws nothing for a drawable without bounds, so the
                    // intrinsic size is set here.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }

                return drawable;
            }

            @Override
            public int getItemCount() {
                return this.titles.length;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
                ((ActionViewHolder) viewHolder).bind(this.titles[position], this.descriptions[position], this.loadIcon(position));
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The view is not attached to parent here because RecyclerView adds it itself.
                View v = LayoutInflater.from(HelpFragment.this.getContext()).inflate(R.layout.help_action_description, parent, false);
                return new ActionViewHolder(v);
            }

            public final class ActionViewHolder extends RecyclerView.ViewHolder {
                private final TextView titleView;
                private final TextView descriptionView;

                public ActionViewHolder(View v) {
                    super(v);
                    this.titleView = v.findViewById(R.id.txtTitle);
                    this.descriptionView = v.findViewById(R.id.txtDescription);
                }

                public final void bind(String title, String description, Drawable icon) {
                    this.titleView.setText(title);
                    this.titleView.setCompoundDrawables(icon, null, null, null);
                    this.descriptionView.setText(description);
                }
            }
        });
        return rootView;
    }

    public void clearViews() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViews();
    }
}
