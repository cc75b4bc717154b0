/*
 * Shows a list of MenuItem2 entries in a RecyclerView that has two modes. In normal mode, tapping
 * a row loads that item's page into the shared WebView. In check mode, each row shows a checkbox,
 * a subtitle and a drag handle. The adapter is also the SwipeDragCallback listener: drags reorder
 * the backing list through onItemMoved, and the end of a drag rebinds every row through
 * onItemClear. The checked flag lives on each MenuItem2, and each toggle recolors the host
 * MainActivity's checkActionView. setCheckMode switches between the modes, and leaving check mode
 * clears all checks.
 */
package app.list;

import app.pelvatra.api.WebUtil;

import app.dialog.AppLog;
import app.dialog.DialogHelper;
import app.dialog.FormatUtil;

import app.model.MenuItem2;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvatra.android.MainActivity;
import com.pelvatra.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CheckListAdapter extends RecyclerView.Adapter implements SwipeDragCallback.Listener {
    private Context context = null;
    private LayoutInflater inflater = null;
    /**
     * The backing list, read and reordered in place. It is the same reference passed to the
     * constructor and must be non-null once the adapter is attached.
     */
    public List items = null;
    public List checkedItems = null;
    /**
     * Receives a row's holder when that row's drag handle is pressed down.
     */
    private final DragStartListener dragStartListener;
    /**
     * Target for opened items. When it is null, or its current URL is blank, row taps do nothing.
     */
    private WebView webView = null;

    /**
     * False shows only the title. True shows the checkbox, subtitle and handle. bindItem reads it
     * on each bind.
     */
    private boolean checkMode = false;


    /**
     * Called when a drag ends. Rebinding all rows gives the click listeners, which keep the
     * position they were bound with, the positions after the reorder.
     */
    @Override
    public void onItemClear(CheckListAdapter.ItemViewHolder myViewHolder) {
        notifyDataSetChanged();
        refresh();
    }

    /**
     * Moves the item from oldPosition to newPosition by swapping neighbours one step at a time,
     * which shifts the rows in between by one. For example, old 1 and new 3 on [A,B,C,D] swaps 1↔2
     * and then 2↔3, giving [A,C,D,B].
     */
    public void onItemMoved(int oldPosition, int newPosition) {
        if (oldPosition < newPosition) {
            for (int i = oldPosition; i < newPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = oldPosition; i > newPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        // Only the moved row is animated here. Other rows are rebound in onItemClear.
        notifyItemMoved(oldPosition, newPosition);
    }

    /**
     * Nothing happens when a drag starts. The list changes only through onItemMoved.
     */
    public void onItemSelected(CheckListAdapter.ItemViewHolder myViewHolder) {

    }


    /**
     * Holds the row's subviews, looked up once per inflated view.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout itemLayout;
        private final TextView titleView;
        private final TextView subtitleView;
        private final CheckBox checkBox;
        private final ImageView imageView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.itemLayout);
            titleView = itemView.findViewById(R.id.titleView);
            subtitleView = itemView.findViewById(R.id.subtitleView);
            checkBox = itemView.findViewById(R.id.checkBox);
            imageView = itemView.findViewById(R.id.imageView);
        }
    }

    public int getItemCount() {
        return size();
    }

    public int size() {
        return items.size();
    }

    /**
     * Walks items in their current display order, so the result follows any drag reordering. It
     * returns the ids of checked items, or an empty list when none are checked.
     */
    public ArrayList getCheckedItems() {
        ArrayList out = new ArrayList();
        for (Iterator it = items.iterator(); it.hasNext(); ) {
            MenuItem2 item = (MenuItem2) it.next();
            if (item.checked) out.add(item.getId());
        }
        return out;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Resets every item's flag and then rebinds so that all checkboxes show as unchecked.
     */
    public void clearChecks() {
        for (MenuItem2 item : (List<MenuItem2>) items) {
            item.checked = false;
        }
        notifyDataSetChanged();
    }

    /**
     * Sets text, check state and visibility, and installs new listeners on every bind. The
     * listeners use the position passed here.
     */
    public void bindItem(final ItemViewHolder holder, final int position) {
        final MenuItem2 item = (MenuItem2) getItem(position);
        holder.titleView.setText(item.getTitle());
        holder.subtitleView.setText(item.getTitle());
        if (item.checked)
            holder.checkBox.setChecked(true);
        else holder.checkBox.setChecked(false);


        // Acts only in normal mode. Items without a www URL show a not_support toast. After any
        // tap made while the WebView has a non-blank URL, MainActivity.onMenuItemOpened runs,
        // including after the toast.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkMode) {
                    MenuItem2 item = (MenuItem2) getItem(position);

                    if (webView != null && !FormatUtil.isBlank(webView.getUrl())) {
                        String host = Uri.parse(webView.getUrl()).getHost();

                        // This null check guards both branches, so even the mobile load needs the
                        // item to have a www URL.
                        if (item.getWwwUrl() == null) {
                            DialogHelper.showToastResource(context, R.string.not_support);
                        } else {
                            if ("www.forum.example".equals(host)) {
                                // Adds a Referer to the header map from WebUtil before loading the
                                // www URL.
                                Map extraHeaders = WebUtil.UserAgentHelper.getExtraHeaders();
                                extraHeaders.put("Referer", "http://www.forum.example");
                                webView.loadUrl(WebUtil.UrlHelper.getWwwUrl(item.getWwwUrl()), extraHeaders);
                            } else {
                                webView.loadUrl(WebUtil.UrlHelper.getMobileUrl(item.getMobileUrl()));
                                AppLog.logDebug("URL(MOBILE)=" + WebUtil.UrlHelper.getMobileUrl(item.getMobileUrl()));
                            }
                        }
                        ((MainActivity) context).onMenuItemOpened();
                    }
                }
            }
        });

        // On ACTION_DOWN the drag starts at once, since SwipeDragCallback turns long-press drag
        // off. Returning false leaves the touch unconsumed.
        holder.imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() ==
                        MotionEvent.ACTION_DOWN) {
                    dragStartListener.onStartDrag(holder);
                }
                return false;
            }
        });


        // Tapping the subtitle toggles the item exactly as tapping the checkbox does.
        holder.subtitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuItem2 item = (MenuItem2) getItem(position);
                // The flag is flipped on the model. The checkbox is redrawn from it when the
                // rebind runs.
                item.checked = !item.checked;
                notifyDataSetChanged();
                updateTitleColor();
            }
        });


        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuItem2 item = (MenuItem2) getItem(position);
                item.checked = !item.checked;
                notifyDataSetChanged();
                updateTitleColor();
            }
        });
        // The checkbox is tagged with the item id. The handle is tagged with the bound position
        // further down.
        holder.checkBox.setTag(item.getId());
        if (checkMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.titleView.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.subtitleView.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
            holder.titleView.setVisibility(View.VISIBLE);
        }
        holder.imageView.setTag(Integer.valueOf(position));
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row view itself.
        View v = inflater.inflate(R.layout.list_item, parent, false);
        return new ItemViewHolder(v);
    }


    /**
     * The context must be a MainActivity, since row taps and updateTitleColor cast it. A null wv
     * disables row taps.
     */
    public CheckListAdapter(Context c, List menuItems, WebView wv, DragStartListener dragStartListener) {
        context = c;
        inflater = LayoutInflater.from(context);
        this.dragStartListener = dragStartListener;
        webView = wv;
        items = menuItems;
    }

    public void refresh() {
        notifyDataSetChanged();
        // Follows a full refresh with a range change over all rows, 0 to size().
        notifyItemRangeChanged(0, size());
    }

    /**
     * Recomputes the full checked list on each call. The text is white when at least one item is
     * checked and grey (153,153,153) when none are.
     */
    public void updateTitleColor() {
        if (getCheckedItems().size() > 0) {
            ((MainActivity) context).checkActionView.setTextColor(Color.WHITE);
        } else {
            ((MainActivity) context).checkActionView.setTextColor(Color.rgb(153, 153, 153));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    /**
     * Entering check mode only recolors, so rows switch layout on the next notify call. Leaving
     * check mode clears checks, which rebinds at once.
     */
    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
        if (checkMode) {
            updateTitleColor();
        } else {
            clearChecks();
        }
    }
}
