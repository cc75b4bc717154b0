/*
 * Shows HistoryItem rows in a RecyclerView and opens an item's URL when its row is tapped.
 * setHistoryData drops null entries, sorts the rest newest first by getDate() and submits them to
 * the ListAdapter. getItemCount, bindItem and indexOfKey all read that submitted list. bindItem
 * styles each row by its readFlag, where 1 means read, and labels its timestamp as a date, hours
 * or minutes. A tap marks the URL read in the database and stores the author in preferences on a
 * background thread, then asks the presenter's activity to open the URL.
 */
package app.obdenia;

import com.pelvatra.android.R;

import app.pelvatra.api.NotificationDatabase;
import app.pelvatra.api.PrefValues;
import app.dialog.AppLog;
import app.dialog.DateInfo;
import app.gallery.HistoryItem;
import app.gallery.ItemDiffCallback;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ObdeNiaAdapter extends ListAdapter {
    /**
     * Holds a copy of the last unsorted list given to setHistoryData, nulls included; rows are
     * bound from getCurrentList(), not from here.
     */
    private final ArrayList historyItems = new ArrayList();
    /**
     * Both fields are set from outside through setActivity and setPresenter, and a row click uses
     * both, so they must be set before the first click.
     */
    private FragmentActivity activity;
    private ObdeNiaFragment presenter;

    public ObdeNiaAdapter() {
        super(new ItemDiffCallback());
    }

    /**
     * These static accessors let the anonymous click listener in bindItem reach the activity and
     * presenter of the enclosing adapter.
     */
    static FragmentActivity getActivity(ObdeNiaAdapter obdeNiaAdapter) {
        return obdeNiaAdapter.activity;
    }

    static ObdeNiaFragment getPresenter(ObdeNiaAdapter obdeNiaAdapter) {
        return obdeNiaAdapter.presenter;
    }

    /**
     * Maps any position outside 0..size-1 of the current list to -1. With 3 items, positions 0 to
     * 2 pass, while 3 or -1 give -1, which makes bindItem return without touching the holder.
     */
    private int validPosition(int i) {
        if (i < 0 || getCurrentList().size() <= i) {
            return -1;
        }
        return i;
    }

    /**
     * The text is "[board] title", cut to its first 60 characters plus "..." when longer. A
     * readFlag of 1 returns it unstyled, and any other value gets the unread styling below.
     */
    private static SpannableStringBuilder buildTitle(String boardName, String title, Long readFlag) {
        String format = String.format("[%s] %s", boardName, title);
        if (format.length() > 60) {
            format = format.substring(0, 60) + "...";
        }
        if (readFlag.longValue() == 1) {
            return new SpannableStringBuilder(format);
        }
        // Unread items get a trailing "N" marker
        String markedTitle = format + " N";
        // length + 2 is where the "[board]" prefix ends: for board "free", length 4 gives 6, so
        // the first colour span covers "[free]".
        int length = boardName.length();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(markedTitle);
        // The last character, the "N", gets its own colour and is drawn at 11dp bold. The rest is
        // drawn at 16dp.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#537ddf")), 0, length + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // This span runs from just after "]" up to, but not including, the "N", so it also colours
        // the space before the marker.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), length + 2, markedTitle.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#ff4800")), markedTitle.length() - 1, markedTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(16, true), 0, markedTitle.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(11, true), markedTitle.length() - 1, markedTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), markedTitle.length() - 1, markedTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    @Override
    public int getItemCount() {
        return getCurrentList().size();
    }

    /**
     * Returns the first position with this key. Returns -1 for a null or empty key, a null
     * list, or no match. Null entries and null keys are skipped, not matched.
     */
    public int indexOfKey(String key) {
        if (key == null || key.isEmpty()) {
            AppLog.logError("wtf!!!!!!!!!!!!!!!!!!!!!!!! not found");
            return -1;
        }
        List list = getCurrentList();
        if (list == null) {
            AppLog.logError("wtf! null!");
            return -1;
        }
        AppLog.logIntDebug(list.size());
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null && ((HistoryItem) list.get(i)).getKey() != null && ((HistoryItem) list.get(i)).getKey().equals(key)) {
                return i;
            }
        }
        AppLog.logError("wtf!!!!!!!!!!!!!!!!!!!!!!!! not found2");
        return -1;
    }

    /**
     * Binds from getCurrentList(), so rows follow the sorted order from setHistoryData. Read rows
     * (readFlag 1) get a white background and grey title and time. All other rows get a tinted
     * background and darker time text.
     */
    public void bindItem(HistoryViewHolder holder, int position) {
        AppLog.logDebug("position: ");
        AppLog.logIntDebug(position);
        int validatedPosition = validPosition(position);
        if (validatedPosition == -1) {
            return;
        }
        HistoryItem item = (HistoryItem) getCurrentList().get(validatedPosition);
        String author = item.author;
        Long readFlag = item.readFlag;
        String url = item.url;

        if (readFlag == 1L) {
            holder.container.setBackgroundColor(Color.parseColor("#ffffff"));
        } else {
            holder.container.setBackgroundColor(Color.parseColor("#eff6ff"));
        }

        holder.titleText.setMaxLines(2);
        SpannableStringBuilder spannableStringBuilder = buildTitle(item.boardName, item.title, readFlag);
        holder.titleText.setText(spannableStringBuilder);
        // Only read rows set a title colour here; an unread title is coloured entirely by its
        // spans from buildTitle.
        if (readFlag == 1L) {
            holder.titleText.setTextColor(Color.parseColor("#999999"));
        }
        holder.urlText.setText(item.url);
        holder.authorText.setText(author);
        Long timestamp = item.timestamp;

        DateInfo dateInfo = new DateInfo(timestamp);
        DateInfo now = new DateInfo();
        // Items from another day of the year, or whose isModern() is false, show month and day. On
        // the same day a different hour gives whole hours from the hour fields alone: 14:50 to
        // 16:10 gives 2. The same hour gives minutes: 14:05 to 14:40 gives 35.
        String format = (!dateInfo.isModern() || dateInfo.getDayOfYear() != now.getDayOfYear()) ? String.format("%d월 %d일", Integer.valueOf(dateInfo.getMonth()), Integer.valueOf(dateInfo.getDayOfMonth())) : dateInfo.getHour() != now.getHour() ? String.format("%d시간 전", Integer.valueOf(now.getHour() - dateInfo.getHour())) : String.format("%d분 전", Integer.valueOf(now.getMinute() - dateInfo.getMinute()));
        holder.timeText.setText(format);
        if (readFlag == 1L) {
            holder.timeText.setTextColor(Color.parseColor("#999999"));
        } else {
            holder.timeText.setTextColor(Color.parseColor("#666666"));
        }

        // The listener captures this bind's url and author, so rebinding the holder replaces it
        // with one for the new item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mark the item as read in the background; the executor is shut down once both
                // tasks have run.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // try-with-resources closes the database even when the update throws; the
                        // exception is only logged, so the preference task still runs.
                        try (NotificationDatabase database = new NotificationDatabase(view.getContext())) {
                            // Writes 1 under "is_readed" for this URL, the value bindItem treats
                            // as read on the next bind.
                            database.updateTimestampByUrl("is_readed", 1L, url);
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLog.logDebug("EEEEERRRRR APP_DEBUG");
                        }
                    }
                });

                // Queued second on the same single thread, so it runs after the database task
                // finishes.
                executor.execute(new PrefValues.PrefStringSaver(ObdeNiaAdapter.getActivity(ObdeNiaAdapter.this), "ppom_obdenia_recent_position2", author));
                // shutdown() stops new tasks but lets both queued ones run. It returns at once, so
                // the open call below does not wait for the database write.
                executor.shutdown();
                // Runs on the click thread and dereferences presenter, so setPresenter must have
                // been called.
                ObdeNiaAdapter.getPresenter(ObdeNiaAdapter.this).activity.openUrl(url);
            }
        });
    }

    /**
     * viewType is ignored; every row uses list_item_history.
     */
    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new HistoryViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_history, viewGroup, false));
    }

    public void setPresenter(ObdeNiaFragment obdeNiaFragment) {
        this.presenter = obdeNiaFragment;
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((HistoryViewHolder) viewHolder, position);
    }

    /**
     * Looks up the five views once per holder, so binding does not search the view tree again.
     */
    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView timeText;
        final TextView urlText;
        final TextView authorText;
        final ConstraintLayout container;

        public HistoryViewHolder(View view) {
            super(view);
            this.titleText = view.findViewById(R.id.title_text);
            this.timeText = view.findViewById(R.id.time_text);
            this.container = view.findViewById(R.id.item_container);
            this.urlText = view.findViewById(R.id.url_text);
            this.authorText = view.findViewById(R.id.author_text);
        }
    }

    /**
     * A null list submits an empty list, which clears the rows; runnable, when given, is passed to
     * submitList, which runs it after the new list is committed.
     */
    public void setHistoryData(ArrayList items, Runnable runnable) {

        if(items == null) {
            AppLog.logError("wtf null. in setmObdeNiaData");
            if(runnable != null) {
                submitList(new ArrayList(), runnable);
            } else {
                submitList(new ArrayList());
            }
            return;
        }

        // Null entries are logged with their index and skipped, so the submitted list can be
        // shorter than items.
        List sortedItems = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            if(items.get(i) == null) {
                AppLog.logError("WTF why null? setObdeNiaData " + i);
                continue;
            }

            sortedItems.add((HistoryItem) items.get(i));
        }


        // Sorts newest first: dates 100, 300, 200 become 300, 200, 100.
        sortedItems.sort(new RecentFirstComparator());

        historyItems.clear();
        // Copies the original unsorted items, not the sorted list.
        historyItems.addAll(items);
        if(runnable != null) {
            submitList(sortedItems, runnable);
        } else {
            submitList(sortedItems);
        }
    }

    // Orders items newest first; nulls compare as equal
    private static class RecentFirstComparator implements Comparator {
        public int compare(HistoryItem item, HistoryItem other) {
            Long historyItemDate;
            Long otherDate;

            if(item == null) return 0;
            if(other == null) return 0;

            historyItemDate = item.getDate();
            otherDate = other.getDate();

            if(historyItemDate == null || otherDate == null) return 0;

            // Comparing other to item reverses the natural order: for item 100 and other 300 the
            // result is positive, so item sorts after other.
            return otherDate.compareTo(historyItemDate);
        }

        @Override
        public int compare(Object obj, Object obj2) {
            return compare((HistoryItem) obj, (HistoryItem) obj2);
        }
    }

    /**
     * Returns the same result as indexOfKey(key), with -1 when the key is not found.
     */
    public int getPositionOf(String key, int position){
        int index = indexOfKey(key);

        if(index == -1) return -1;
        
        return index;
    }
}
