/*
 * Gives a RecyclerView exactly one row, a footer inflated from list_item_footer; onBindViewHolder
 * casts the holder and hands it to bindFooter, which sets nothing, so the row shows the layout as
 * inflated.
 */
package app.obdenia;

import com.pelvatra.android.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class FooterAdapter extends RecyclerView.Adapter {
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindFooter((FooterViewHolder) viewHolder, position);
    }

    public void bindFooter(FooterViewHolder viewHolder, int position) {
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public FooterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing false leaves attaching the view to the RecyclerView, while the parent still
        // supplies the layout params.
        return new FooterViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_footer, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return 1;
    }
}
