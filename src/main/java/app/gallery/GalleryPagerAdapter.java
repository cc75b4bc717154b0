/*
 * Shows each selected item as one full-size page. onBindViewHolder asks the content resolver for
 * the URI's MIME type. A video/ type blanks the image and shows the play mark. Any other type,
 * including an unknown null type, loads the URI into the image.
 */
package app.gallery;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvatra.android.R;

import java.util.ArrayList;

/**
 * One ViewPager2 page per selected URI: the picture itself, or the play mark for a video.
 */
public class GalleryPagerAdapter extends RecyclerView.Adapter<GalleryPagerAdapter.PageHolder> {
    private final FragmentActivity activity;
    /**
     * Raw list read by position and cast to Uri, so every element must be a Uri or binding throws
     * ClassCastException.
     */
    private final ArrayList photos;

    public GalleryPagerAdapter(FragmentActivity activity, ArrayList photos) {
        this.activity = activity;
        this.photos = photos;
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_page, parent, false);
        return new PageHolder(view);
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        Uri uri = (Uri) photos.get(position);
        String type = activity.getContentResolver().getType(uri);
        boolean video = type != null && type.startsWith("video/");
        // Null clears the image, so a recycled page does not keep the previous picture behind the
        // play mark.
        holder.image.setImageURI(video ? null : uri);
        holder.play.setVisibility(video ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView play;

        PageHolder(View view) {
            super(view);
            image = view.findViewById(R.id.gallery_page_image);
            play = view.findViewById(R.id.video_preview_play);
        }
    }
}
