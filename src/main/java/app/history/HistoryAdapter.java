/*
 * Shows a list of past search strings as rows, each with a text view and a remove button. Tapping
 * a row's text first records it again through the host fragment's addToHistory. It then hands that
 * text, with the host's board id and search type, to the host's search activity. Tapping remove
 * deletes that string from the list given to the constructor, which the adapter keeps by
 * reference, and asks the host to save the history.
 */
package app.history;

import com.pelvatra.android.R;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.search.SearchFragment;

import java.util.ArrayList;

public class HistoryAdapter extends RecyclerView.Adapter {
    private SearchFragment host;
    /**
     * Entries are cast to CharSequence when bound and removed by String equality, so each is
     * expected to be a string.
     */
    private ArrayList items;
    private FragmentActivity activity;
    private SharedPreferences prefs;

    private Boolean darkTheme;
    private String searchType;
    private String searchBoardId;

    public HistoryAdapter(SearchFragment host, FragmentActivity activity, ArrayList items, SharedPreferences prefs, boolean darkTheme, String searchBoardId, String searchType) {
        this.host = host;
        this.activity = activity;
        this.items = items;
        this.prefs = prefs;
        this.darkTheme = darkTheme;
        this.searchBoardId = searchBoardId;
        this.searchType = searchType;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing parent lets the row take its layout params, while attachToRoot false leaves
        // attaching to the RecyclerView.
        View itemView = inflater.inflate(R.layout.history_item, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so a removal changes the count on the next layout.
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder creates only ItemViewHolder instances.
        bindItem(((ItemViewHolder) holder), position);
    }

    public void bindItem(ItemViewHolder holder, final int position) {
        holder.text.setText((CharSequence) items.get(position));
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the text from the tapped view rather than items.get(position), so it
                // matches what the row shows even if the list shifted after binding.
                String text = ((TextView) v).getText().toString();
                HistoryAdapter.this.host.addToHistory(text);
                HistoryAdapter.this.host.searchActivity.returnSearchResult(
                    HistoryAdapter.this.host.searchBoardId,
                        HistoryAdapter.this.host.searchType,
                    text
                );
            }
        });
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the entry this row shows, which stays right when the list changed after
                // the row was bound, then persists the list through the host.
                HistoryAdapter.this.items.remove(holder.text.getText().toString());
                HistoryAdapter.this.host.saveHistory();
            }
        });
        // Alternate look: custom background and grey text
        if (HistoryAdapter.this.darkTheme) {
            holder.root.setBackgroundResource(R.drawable.history_item_background);
            holder.text.setTextColor(Color.rgb(153,153, 153));

        }
    }


    /**
     * Looks up the row's three child views by id once, when the row is inflated.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        final ConstraintLayout root;
        final TextView text;
        final ImageView removeButton;

        public ItemViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.root);
            text = itemView.findViewById(R.id.text);
            removeButton = itemView.findViewById(R.id.imageViewButton);
        }
    }
}
