/*
 * Supplies the pages of a swipeable full-screen wallpaper viewer, one page per WallpaperItem.
 * instantiateItem inflates a page and loads the item's Full HD image from three addresses with
 * Glide, moving on after each failure. It adds the page to the container and returns the page view
 * itself as the page's key. destroyItem and isViewFromObject cast that key to HackyDrawerLayout,
 * so the root of image_swipe_layout must be of that type. The name label stays hidden until long
 * presses raise longPressCount, a counter shared by every page, and a long press on the label
 * copies the name to the clipboard.
 */
package com.quasavia.uhdwallpaper.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quasavia.uhdwallpaper.R;
import com.quasavia.uhdwallpaper.hacky.HackyDrawerLayout;
import com.quasavia.uhdwallpaper.models.WallpaperItem;

import java.util.ArrayList;

public class WallpaperPagerAdapter extends PagerAdapter {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<WallpaperItem> images = new ArrayList<>();
    /**
     * Shared by all pages for the adapter's lifetime; it stops rising at 2, after which labels are
     * shown.
     */
    private int longPressCount = 0;

    public WallpaperPagerAdapter(ArrayList<WallpaperItem> images, Context context) {
        this.images = images;
        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view that instantiateItem returned; removing it from the
        // container drops the page.
        container.removeView((HackyDrawerLayout) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        View myImageLayout = inflater.inflate(R.layout.image_swipe_layout, view, false);
        final ImageView myImage = (ImageView) myImageLayout.findViewById(R.id.view_pager_image_method2);
        // One name plus .jpg in the Full_HD folder of three hosts, tried in order.
        final String url = "http://images.example/images/Full_HD/" + images.get(position).getName() + ".jpg";
        final String url2nd = "http://backup.example/data/wallpapers/images/Full_HD/" + images.get(position).getName() + ".jpg";
        final String url3rd = "http://www.backup.example/data/wallpapers/images/Full_HD/" + images.get(position).getName() + ".jpg";
        final TextView nameView = (TextView) myImageLayout.findViewById(R.id.imagename_txview);

        nameView.setText(images.get(position).getName());

        // Pages built after the counter has passed 1 show the label at once.
        if (longPressCount > 1) {
            nameView.setVisibility(View.VISIBLE);
        } else {
            nameView.setVisibility(View.GONE);
        }

        // The image name is revealed only after repeated long presses.
        myImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Starting from 0, the first two long presses only raise the count to 2; the
                // third, on any page, shows this page's label. Returning true consumes the press.
                if (longPressCount > 1) {
                    nameView.setVisibility(View.VISIBLE);
                } else {
                    longPressCount++;
                }
                return true;
            }
        });

        nameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Copies the shown name to the clipboard as plain text labelled IMAGENAME.
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("IMAGENAME",nameView.getText());
                clipboard.setPrimaryClip(clip);
                return true;
            }
        });

        // Each failed load falls back to the next host.
        Glide.with(context)
                .load(url)
                .error(R.mipmap.ic_launcher)
                .placeholder(R.drawable.placeholder)
                .skipMemoryCache(true)
                .thumbnail(0.3f)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .dontAnimate()
                .listener(new RequestListener<String, GlideDrawable>() {
                    // Returning false lets Glide show the image; before it arrives, a preview at
                    // 30 percent of full size is shown.
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning true below marks the failure handled, so Glide skips the first
                        // request's ic_launcher error image while the second address loads.
                        Glide.with(context)
                                .load(url2nd)
                                .error(R.drawable.error_holder)
                                .placeholder(R.drawable.placeholder)
                                .skipMemoryCache(true)
                                .thumbnail(0.3f)
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .listener(new RequestListener<String, GlideDrawable>() {
                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {

                                        // The third address has no listener; if it fails too,
                                        // Glide shows error_holder.
                                        Glide.with(context)
                                                .load(url3rd)
                                                .error(R.drawable.error_holder)
                                                .placeholder(R.drawable.placeholder)
                                                .skipMemoryCache(true)
                                                .thumbnail(0.3f)
                                                .dontAnimate()
                                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                .into(myImage);
                                        return true;
                                    }
                                })
                                .into(myImage);
                        return true;
                    }
                })
                .into(myImage);

        view.addView(myImageLayout);

        // The returned view is the key the pager later passes back to destroyItem and
        // isViewFromObject.
        return myImageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's view matches its key only by identity, since instantiateItem returns the view
        // itself.
        return view == ((HackyDrawerLayout) object);
    }
}
