/*
 * Binds a list of Category items to RecyclerView rows in one of two modes, picked by the
 * categoryType string given to the constructor: "categories" or any other value. The mode decides
 * the row layout in onCreateViewHolder, which views and click listener the holder wires up, and
 * how onBindViewHolder fetches the row image with Glide, so all three read the same field and must
 * stay in step. In category mode a tap opens a wallpaper grid for the category or launches another
 * app. In the other mode a tap always launches an app or opens its store page. updateItems swaps
 * in a copied list and redraws every row.
 */
package com.quasavia.uhdwallpaper.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quasavia.uhdwallpaper.R;
import com.quasavia.uhdwallpaper.activities.CatGridViewActivity;
import com.quasavia.uhdwallpaper.models.Category;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    private Context context;
    /**
     * The constructor replaces this empty list with the caller's list itself rather than a copy,
     * so later edits the caller makes show up here, though rows only redraw after a notify call.
     */
    private ArrayList<Category> items = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Compared with "categories" in three places; equals is called on it, so it must not be null.
     */
    private String categoryType;

    public CategoryAdapter(Context context, ArrayList<Category> items, String categoryType) {
        this.context = context;
        this.items = items;
        // Fetched once and reused for every row this adapter inflates.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.categoryType = categoryType;
    }

    /**
     * Category rows use cat_image_view, which must contain redirect_icon because the holder looks
     * it up there in that mode; all other rows use more_apps_view.
     */
    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (categoryType.equals("categories")) {
            v = inflater.inflate(R.layout.cat_image_view, parent, false);
        } else {
            v = inflater.inflate(R.layout.more_apps_view, parent, false);
        }
        CategoryViewHolder holder = new CategoryViewHolder(v);
        return holder;
    }

    /**
     * Looks up the item through holder.getAdapterPosition() rather than the position parameter,
     * and sets the title the same way in both modes.
     */
    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, int position) {
        holder.title.setText(items.get(holder.getAdapterPosition()).getTitle());
        if (categoryType.equals("categories")) {
            // Cover images share one file name, the category id plus .jpg, under three hosts; an
            // id of 12 gives 12.jpg on each.
            final String url = "http://images.example/coverImages/" + items.get(holder.getAdapterPosition()).getId() + ".jpg";
            final String url2nd = "http://backup.example/data/wallpapers/coverImages/" + items.get(holder.getAdapterPosition()).getId() + ".jpg";
            // Every request in this chain caches the downloaded source on disk, skips the memory
            // cache, shows a preview at a tenth of full size while loading, and sets the image
            // without a fade.
            final String url3rd = "http://www.backup.example/data/wallpapers/coverImages/" + items.get(holder.getAdapterPosition()).getId() + ".jpg";
            // Each failed load falls back to the next host.
            Glide.with(context)
                    .load(url)
                    .placeholder(R.drawable.cat_placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .skipMemoryCache(true)
                    .thumbnail(0.1f)
                    .dontAnimate()
                    .listener(new RequestListener<String, GlideDrawable>() {
                        // Returning false lets Glide put the loaded image into the ImageView
                        // itself.
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // The second-host request targets the same ImageView, so Glide clears
                            // the failed request bound to that view and this one takes its place.
                            Glide.with(context)
                                    .load(url2nd)
                                    .placeholder(R.drawable.cat_placeholder)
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

                                            // This third request has no listener, so a failure
                                            // here ends the chain.
                                            Glide.with(context)
                                                    .load(url3rd)
                                                    .placeholder(R.drawable.cat_placeholder)
                                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                    .thumbnail(0.1f)
                                                    .skipMemoryCache(true)
                                                    .dontAnimate()
                                                    .into(holder.thumbnail);
                                            // Returning true marks the failure as handled, so
                                            // Glide skips its own error handling for the request
                                            // that failed.
                                            return true;
                                        }
                                    })
                                    .into(holder.thumbnail);
                            return true;
                        }
                    })
                    .into(holder.thumbnail);

            // Only category rows reach here, the only mode in which redirectIcon was looked up; a
            // non-empty package name marks a row that launches an app, and getPackageName must not
            // return null.
            if (!items.get(holder.getAdapterPosition()).getPackageName().equals("")) {
                holder.redirectIcon.setVisibility(View.VISIBLE);
            } else {
                holder.redirectIcon.setVisibility(View.GONE);
            }

        } else {
            // App images are PNGs named by id on a single host.
            final String url = "http://backup.example/data/wallpapers/more_apps/" + items.get(holder.getAdapterPosition()).getId() + ".png";
            // Failed loads are retried with the same address.
            Glide.with(context)
                    .load(url)
                    .placeholder(R.drawable.more_apps_placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .skipMemoryCache(true)
                    .thumbnail(0.1f)
                    .dontAnimate()
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {

                            // With no other host, this is a second attempt at the same address; a
                            // third attempt follows without a listener, giving three tries in all.
                            Glide.with(context)
                                    .load(url)
                                    .placeholder(R.drawable.more_apps_placeholder)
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
                                            Glide.with(context)
                                                    .load(url)
                                                    .placeholder(R.drawable.more_apps_placeholder)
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
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Inner rather than static so its constructor and listeners can read the adapter's
     * categoryType, items and context; the listener is chosen once here by mode and kept for the
     * holder's lifetime across rebinds.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView title;
        /**
         * Assigned only in category mode and left null for rows of the other mode.
         */
        public RelativeLayout redirectIcon;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.grid_image_small);
            title = (TextView) itemView.findViewById(R.id.tx_cat_title);

            View.OnClickListener onClickListener = null;

            if (categoryType.equals("categories")) {
                redirectIcon = (RelativeLayout) itemView.findViewById(R.id.redirect_icon);
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so it follows moves and removals;
                        // NO_POSITION means the row is gone or awaiting layout, and the tap is
                        // ignored.
                        int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            Intent intent;
                            // An empty package name opens the wallpaper grid for this category,
                            // passing its id as CAT and its title as TITLE.
                            if (items.get(pos).getPackageName().equals("")) {
                                intent = new Intent(context, CatGridViewActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("CAT", items.get(pos).getId());
                                bundle.putString("TITLE", items.get(pos).getTitle());
                                intent.putExtras(bundle);
                            } else {
                                String packageName = items.get(pos).getPackageName();
                                // getLaunchIntentForPackage returns null when no app with a
                                // launchable activity is installed under that package name.
                                intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                                if (intent == null) {
                                    // App not installed: open its store page instead.
                                    try {
                                        // The market link needs a store app to handle it; if none
                                        // exists, ActivityNotFoundException is thrown and the web
                                        // store page is opened instead.
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                    }
                                    // Returning here skips the startActivity call below, which
                                    // would otherwise receive the null intent.
                                    return;
                                } else {
                                    // The launched app's activity is started in its own task.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                            }
                            context.startActivity(intent);
                        }
                    }
                };
            } else {
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every tap in this mode launches the row's app, falling back to the store
                        // page when no launch intent exists, with the same market-then-web order
                        // as category mode.
                        int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            String packageName = items.get(pos).getPackageName();
                            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                            if (intent != null) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } else {
                                // App not installed: open its store page instead.
                                try {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                }
                            }
                        }
                    }
                };
            }
            // Set once per holder; because the listener looks up the item at click time, rebinding
            // the holder to another row needs no new listener.
            itemView.setOnClickListener(onClickListener);
        }
    }

    public void updateItems(ArrayList<Category> items) {
        // Unlike the constructor, this copies into a fresh list, so later edits to the argument do
        // not reach the adapter; the argument must not be null, and notifyDataSetChanged then
        // rebinds every visible row.
        this.items = new ArrayList<>();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }
}
