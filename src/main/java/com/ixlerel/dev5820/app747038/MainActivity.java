/*
 * Builds its whole UI in code: a DetachingRecyclerView laid out by ColumnGridLayoutManager, with
 * one TextView row for each TITLES entry. A click turns its row back into a position and passes it
 * to openEntry, which maps the position to a screen. TITLES and the switch in openEntry must stay
 * in the same order, because the position is the only link between a row's title and its action.
 */
package com.ixlerel.dev5820.app747038;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: a grid of the app's entries, the two player screens and the store link.
 */
public class MainActivity extends AppCompatActivity {
    private static final int COLUMNS = 2;

    /**
     * The index here is the position openEntry switches on: 0 and 1 open the player screens, and
     * any other index opens the store entry.
     */
    private static final int[] TITLES = {
            R.string.Audioplayer_1589846249_c88643ee22_activity_title,
            R.string.Audioplayer_1589847081_3f26c444ce_activity_title,
            R.string.Googleplay_1589920769_c8f80cd199_title,
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final DetachingRecyclerView grid = new DetachingRecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        grid.setAdapter(new EntryAdapter());
        setContentView(grid);
    }

    void openEntry(final int position) {
        switch (position) {
            case 0:
                startActivity(new Intent(this, Audioplayer_1589846249_c88643ee22.class));
                break;
            case 1:
                startActivity(new Intent(this, Audioplayer_1589847081_3f26c444ce.class));
                break;
            // Every position from 2 upward lands here, so a row added to TITLES without a new case
            // also runs the store entry.
            default:
                new Googleplay_1589920769_c8f80cd199().runIntent(this);
                break;
        }
    }

    private final class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final TextView view = new TextView(parent.getContext());
            // Turns 24 dp into pixels, so a density of 2.0 gives 48 px of padding on each side.
            final int padding = (int) (24 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            view.setTextSize(18);
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            ((TextView) holder.itemView).setText(TITLES[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Asks the holder for its position at click time instead of capturing the
                    // bound position, which can be stale after the rows change.
                    openEntry(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return TITLES.length;
        }
    }
}
