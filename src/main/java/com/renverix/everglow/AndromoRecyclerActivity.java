package com.renverix.everglow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the app's menu as a grid: one title per entry, and tapping an entry opens its activity.
 * The layout also holds R.id.contentAdLayout for subclasses that show a content ad.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
    /**
     * Columns the grid starts from; ColumnGridLayoutManager may raise it on large screens.
     */
    private static final int SPAN_COUNT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);

        final DetachingRecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        recyclerView.setAdapter(new MenuAdapter(getResources().getStringArray(R.array.dashboard_titles),
                getMenuActivityNames()));
    }

    /**
     * Class names of the menu's activities, relative to the package name.
     */
    protected String[] getMenuActivityNames() {
        return getResources().getStringArray(R.array.dashboard_activity_names);
    }

    /**
     * Binds the titles to the entries; the activity names run parallel to the titles.
     */
    private final class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] titles;
        private final String[] activityNames;

        MenuAdapter(String[] titles, String[] activityNames) {
            this.titles = titles;
            this.activityNames = activityNames;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_item, parent, false);
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
            };
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Menu entries are relative names: the package name plus "." plus the entry
                    final String className = getPackageName() + "." + activityNames[holder.getAdapterPosition()];
                    startActivity(new Intent().setClassName(AndromoRecyclerActivity.this, className));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(titles[position]);
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }
    }
}
