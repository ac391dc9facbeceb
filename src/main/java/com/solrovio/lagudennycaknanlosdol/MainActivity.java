/*
 * Parallel arrays drive the launcher grid: the adapter position indexes TITLES for a cell's text
 * and SCREENS for the activity that a tap starts.
 */
package com.solrovio.lagudennycaknanlosdol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The launcher: lists the three player screens in a grid; a tap on a cell starts that screen. */
public class MainActivity extends Activity {
    /**
     * Item count comes from TITLES, so SCREENS must hold at least as many classes, in the same
     * order, for each cell to open its own screen.
     */
    private static final int[] TITLES = {
            R.string.audioplayer_1592924378_56ebea12aa,
            R.string.audioplayer_1592924381_5998b29b32,
            R.string.audioplayer_1592924381_5b64b5980f
    };
    private static final Class<?>[] SCREENS = {
            AudioplayerActivity.class,
            Audioplayer_1592924381_5998b29b32.class,
            Audioplayer_1592924381_5b64b5980f.class
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        RecyclerView screens = findViewById(R.id.screens);
        screens.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        screens.setAdapter(new ScreenAdapter());
    }

    private final class ScreenAdapter extends RecyclerView.Adapter<ScreenHolder> {
        @Override
        public ScreenHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with the parent but without attaching gives the view the parent's layout
            // params; RecyclerView attaches the view itself.
            return new ScreenHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_screen, parent, false));
        }

        /**
         * The root view of item_screen must be a TextView, or this cast throws.
         */
        @Override
        public void onBindViewHolder(ScreenHolder holder, int position) {
            ((TextView) holder.itemView).setText(TITLES[position]);
        }

        @Override
        public int getItemCount() {
            return TITLES.length;
        }
    }

    private final class ScreenHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ScreenHolder(View itemView) {
            super(itemView);
            // The listener is set once per holder and kept as the holder is rebound to other
            // positions.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so the holder's current binding decides which
            // screen opens.
            startActivity(new Intent(MainActivity.this, SCREENS[getAdapterPosition()]));
        }
    }
}
