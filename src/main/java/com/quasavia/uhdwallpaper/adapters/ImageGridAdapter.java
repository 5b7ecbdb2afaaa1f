/*
 * Shows wallpaper thumbnails in a RecyclerView grid and opens a full-screen viewer when one is
 * tapped. onBindViewHolder builds three small-image addresses from the item's name and loads them
 * with Glide, moving to another address each time a load fails. The holder's click listener reads
 * the tapped position and copies a window of up to 1010 items around it. It sends that window, the
 * position and the item's name to ImageDisplayActivity. The list is the caller's own, held by
 * reference.
 */
package com.quasavia.uhdwallpaper.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quasavia.uhdwallpaper.R;
import com.quasavia.uhdwallpaper.activities.ImageDisplayActivity;
import com.quasavia.uhdwallpaper.models.WallpaperItem;

import java.util.ArrayList;

public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ImageViewHolder> {

    private Context context;
    /**
     * The constructor replaces this empty list with the caller's list itself, not a copy.
     */
    private ArrayList<WallpaperItem> images = new ArrayList<>();
    private LayoutInflater inflater;

    public ImageGridAdapter(Context context, ArrayList<WallpaperItem> images) {
        this.context = context;
        this.images = images;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same grid_image_view layout.
        View v = inflater.inflate(R.layout.grid_image_view, parent, false);
        ImageViewHolder holder = new ImageViewHolder(v);
        return holder;

    }

    @Override
    public void onBindViewHolder(final ImageViewHolder holder, int position) {

        // One name plus .jpg in the small-image folder of three hosts; a name of sunset gives
        // sunset.jpg on each.
        final String url = "http://images.example/images/small/" + images.get(holder.getAdapterPosition()).getName() + ".jpg";
        final String url2nd = "http://backup.example/data/wallpapers/images/small/" + images.get(holder.getAdapterPosition()).getName() + ".jpg";
        // Loading starts with the second address, then tries the first, then the third; each
        // request caches the source on disk, skips the memory cache and shows a preview at a tenth
        // of full size.
        final String url3rd = "http://www.backup.example/data/wallpapers/images/small/" + images.get(holder.getAdapterPosition()).getName() + ".jpg";

        // Each failed load falls back to another host.
        Glide.with(context)
                .load(url2nd)
                .error(R.mipmap.ic_launcher)
                .placeholder(R.drawable.placeholder)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .skipMemoryCache(true)
                .thumbnail(0.1f)
                .dontAnimate()
                .listener(new RequestListener<String, GlideDrawable>() {
                    // Returning false lets Glide show the loaded image in the cell.
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning true below marks the failure handled, so Glide does not set
                        // the first request's ic_launcher error image; this request and the last
                        // one use error_holder instead.
                        Glide.with(context)
                                .load(url)
                                .error(R.drawable.error_holder)
                                .placeholder(R.drawable.placeholder)
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .thumbnail(0.1f)
                                .skipMemoryCache(true)
                                .dontAnimate()
                                .listener(new RequestListener<String, GlideDrawable>() {
                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        // The last attempt has no listener, so if it fails too,
                                        // Glide shows error_holder in the cell.
                                        Glide.with(context)
                                                .load(url3rd)
                                                .error(R.drawable.error_holder)
                                                .placeholder(R.drawable.placeholder)
                                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                .thumbnail(0.1f)
                                                .skipMemoryCache(true)
                                                .dontAnimate()
                                                .into(holder.thumbnail);
                                        return true;
                                    }
                                })
                                .into(holder.thumbnail);
                        return true;
                    }
                })
                .into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * Inner class so the click listener can read the adapter's images and context.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public RelativeLayout mainLayout;

        public ImageViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.grid_image_small);
            mainLayout = (RelativeLayout) itemView.findViewById(R.id.main_relative);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The position is read at click time; NO_POSITION means the row is gone or
                    // awaiting layout, and the tap is ignored.
                    int pos = getAdapterPosition();

                    if (pos != RecyclerView.NO_POSITION) {
                        Intent intent = new Intent(context, ImageDisplayActivity.class);
                        Bundle bundle = new Bundle();
                        // IMAGENUM holds the position in the full list, while the ARRAY window
                        // below may begin at a later index.
                        bundle.putInt("IMAGENUM", pos);
                        bundle.putString("IMAGEID", images.get(pos).getName());


                        // Pass only a slice of the list around the tapped position.
                        ArrayList<WallpaperItem> pageArray;

                        // With pos 10 and 500 items, the whole list is sent as is. With pos 10 and
                        // 5000 items, indices 0 to 999 are sent. With pos 100 and 600 items,
                        // indices 60 to 599 are sent. With pos 100 and 5000 items, indices 80 to
                        // 1089 are sent, 1010 items.
                        if ((pos - 50) < 0) {
                            if ((pos + 1000) > images.size()) {
                                pageArray = images;
                            } else {
                                // subList returns a view backed by images, so each window is
                                // copied into its own ArrayList before going into the bundle.
                                pageArray = new ArrayList<>(images.subList(0, pos + 990));
                            }
                        } else {
                            if ((pos + 1000) > images.size()) {
                                pageArray = new ArrayList<>(images.subList(pos - 40, images.size()));
                            } else {
                                pageArray = new ArrayList<>(images.subList(pos - 20, pos + 990));
                            }
                        }

                        bundle.putSerializable("ARRAY", pageArray);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                }
            });
        }
    }
}
