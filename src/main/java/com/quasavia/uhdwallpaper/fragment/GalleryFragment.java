/*
 * Loads a wallpaper list by POSTing a "sort" form field through the shared Volley queue, turns the
 * JSON array reply into WallpaperItem objects and shows them in a two-column grid. onCreateView
 * inflates the layout, sets context, binds views in initViews and then calls fetchWallpapers, in
 * that order because the fetch needs the bound refresh view. Swipe-to-refresh, the reload menu
 * item and every Snackbar Retry action go through reload(), which restarts the host chain and
 * empties the list only when no load is running. The loading flag, retryCount, galleryUrl and the
 * wallpapers list are shared by these methods and by the Volley callbacks.
 */
package com.quasavia.uhdwallpaper.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quasavia.uhdwallpaper.R;
import com.quasavia.uhdwallpaper.adapters.ImageGridAdapter;
import com.quasavia.uhdwallpaper.models.WallpaperItem;
import com.quasavia.uhdwallpaper.network.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryFragment extends Fragment {

    private SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerView;
    String galleryUrl;
    /**
     * The one list this fragment fills and hands to each new ImageGridAdapter; reload() clears it
     * in place, so the adapter is told about the removal before the clear.
     */
    ArrayList<WallpaperItem> wallpapers = new ArrayList<>();
    ImageGridAdapter adapter;
    SharedPreferences sharedPrefs;
    Context context;
    /**
     * Holds only the latest request, since each retry replaces it; onDestroy cancels that one.
     */
    StringRequest request;
    View rootView;
    /**
     * Sent as the "sort" form field; nothing in this class assigns it again, so updateSortLabel
     * always takes the "random" branch.
     */
    private String sortOrder = "random";
    TextView sortNameView;
    /**
     * True from the start of fetchWallpapers until its response or error callback ends; reload()
     * refuses to start a new load while it is set.
     */
    boolean loading = false;
    /**
     * Position in the host fallback chain: 0 for the first host, then 1 and 2 for the mirrors
     * chosen in the error listener.
     */
    int retryCount = 0;

    /**
     * Without setHasOptionsMenu(true) the framework would not call onCreateOptionsMenu or
     * onOptionsItemSelected for this fragment.
     */
    public GalleryFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        // The URL and retryCount go back to the first host whenever the view is created, so each
        // new view starts the fallback chain from the top, and a new view loads a fresh list.
        galleryUrl = "http://backup.example/data/uhdwallpapers/script/get_gallery_array.php";
        retryCount = 0;
        wallpapers.clear();
        // context must be set before initViews, whose pre-KitKat branch reads it, and before the
        // response listener builds the grid with it.
        context = getContext();
        initViews();
        // Runs after initViews because fetchWallpapers calls swipeRefresh, which initViews binds
        // to this view.
        fetchWallpapers();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.gallery_sec_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Only the reload item is handled; any other id goes straight to the superclass.
        if (id == R.id.options_reload) {
            reload();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Appends to wallpapers without clearing it; reload() and onCreateView empty the list first.
     * loading is set before the request goes out, so a reload() during the call is refused.
     */
    public void fetchWallpapers() {
        loading = true;
        // Each way out of the request (a shown list, an empty reply or an error) sets this back to
        // false.
        swipeRefresh.setRefreshing(true);

        // Volley delivers both listeners on the main thread, so they update views directly; the
        // request body comes from getParams below.
        request = new StringRequest(Request.Method.POST, galleryUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    // If the reply is not a JSON array this throws, the outer catch logs it,
                    // nothing is added and the empty-list branch below ends the load.
                    JSONArray arr = new JSONArray(s);
                    for (int i = 0; i < arr.length(); i++) {
                        // The inner catch skips only an element that is not an object, so one bad
                        // entry does not drop the rest.
                        try {
                            JSONObject obj = arr.getJSONObject(i);
                            // Entries without "id" are skipped; a missing "catname" or "uhd"
                            // becomes "" and a missing "viewcount" becomes "1000", so
                            // {"id":"7","uhd":"1"} yields WallpaperItem("7", "", "1000", "1").
                            if (obj.has("id")) {
                                if (obj.has("catname")) {
                                    if (obj.has("viewcount")) {
                                        if (obj.has("uhd")) {
                                            wallpapers.add(new WallpaperItem(obj.getString("id"), obj.getString("catname"), obj.getString("viewcount"), obj.getString("uhd")));
                                        } else {
                                            wallpapers.add(new WallpaperItem(obj.getString("id"), obj.getString("catname"), obj.getString("viewcount"), ""));
                                        }
                                    } else {
                                        if (obj.has("uhd")) {
                                            wallpapers.add(new WallpaperItem(obj.getString("id"), obj.getString("catname"), "1000", obj.getString("uhd")));
                                        } else {
                                            wallpapers.add(new WallpaperItem(obj.getString("id"), obj.getString("catname"), "1000", ""));
                                        }
                                    }
                                } else {
                                    if (obj.has("viewcount")) {
                                        if (obj.has("uhd")) {
                                            wallpapers.add(new WallpaperItem(obj.getString("id"), "", obj.getString("viewcount"), obj.getString("uhd")));
                                        } else {
                                            wallpapers.add(new WallpaperItem(obj.getString("id"), "", obj.getString("viewcount"), ""));
                                        }
                                    } else {
                                        if (obj.has("uhd")) {
                                            wallpapers.add(new WallpaperItem(obj.getString("id"), "", "1000", obj.getString("uhd")));
                                        } else {
                                            wallpapers.add(new WallpaperItem(obj.getString("id"), "", "1000", ""));
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A non-empty list is shown. An empty or unparseable reply only clears the spinner
                // and the loading flag, so a later reload can run.
                if (wallpapers.size() != 0) {
                    try {
                        int spanCount = 2;
                        recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
                        // A new adapter is built on every successful load, over the same
                        // wallpapers list.
                        adapter = new ImageGridAdapter(context, wallpapers);
                        recyclerView.setAdapter(adapter);
                        swipeRefresh.setRefreshing(false);
                        loading = false;
                        updateSortLabel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    swipeRefresh.setRefreshing(false);
                    loading = false;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Cleared before the retry decision; a retry's fetchWallpapers sets both again at
                // once.
                swipeRefresh.setRefreshing(false);
                loading = false;
                // A retry does not reset retryCount, so there are at most three attempts: the
                // first host, then case 1, then case 2. Only reload() and a new view set it back
                // to 0.
                if (retryCount < 2) {
                    retryCount++;
                    // fall back to the next mirror
                    switch (retryCount) {
                        case 1:
                            galleryUrl = "http://uhdwallpapers.primary.example/script/get_gallery_array.php";
                            break;
                        case 2:
                            galleryUrl = "http://www.backup.example/data/uhdwallpapers/script/get_gallery_array.php";
                            break;
                    }
                    try {
                        fetchWallpapers();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // After the last attempt a long Snackbar on the grid names the error type and
                    // offers Retry, which calls reload() and so starts again from the first host;
                    // an error of a type not listed here shows no message.
                    if (volleyError instanceof NetworkError) {
                        Snackbar.make(recyclerView, "Network not Available. Please Check Internet Connection!", Snackbar.LENGTH_LONG).setAction("Retry!", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                reload();
                            }
                        }).show();
                    } else if (volleyError instanceof ServerError) {
                        Snackbar.make(recyclerView, "Server might be down. Please Try Again after few minutes!", Snackbar.LENGTH_LONG).setAction("Retry!", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                reload();
                            }
                        }).show();
                    } else if (volleyError instanceof ParseError) {
                        Snackbar.make(recyclerView, "Something went wrong. Please Try Again!", Snackbar.LENGTH_LONG).setAction("Retry!", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                reload();
                            }
                        }).show();
                    } else if (volleyError instanceof NoConnectionError) {
                        Snackbar.make(recyclerView, "Network not Available. Please Try Again!", Snackbar.LENGTH_LONG).setAction("Retry!", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                reload();
                            }
                        }).show();
                    } else if (volleyError instanceof TimeoutError) {
                        Snackbar.make(recyclerView, "Something went wrong. Please Try Again!", Snackbar.LENGTH_LONG).setAction("Retry!", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                reload();
                            }
                        }).show();
                    }
                }
            }
        }) {
            // Volley calls this when it builds the body, so sortOrder is read at send time and
            // posted as sort=random.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("sort", sortOrder);
                return params;
            }
        };
        // Turns off Volley's response cache so each fetch reaches the server.
        request.setShouldCache(false);
        VolleySingleton.getInstance(getContext()).addToRequestQueue(request);
    }

    /**
     * Only "random" and "latest" are matched; "random" hides the label and any other value leaves
     * it as it was.
     */
    public void updateSortLabel() {
        switch (sortOrder) {
            case "random":
                sortNameView.setText("RECOMMENDED");
                sortNameView.setVisibility(View.GONE);
                break;
            case "latest":
                sortNameView.setText("LATEST");
                sortNameView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The chain reset happens even when the call is refused, so if the running request then fails,
     * its error listener moves to retryCount 1 again and still gets up to two more attempts.
     */
    public void reload() {
        retryCount = 0;
        galleryUrl = "http://backup.example/data/uhdwallpapers/script/get_gallery_array.php";
        if (!loading) {
            if (wallpapers.size() != 0) {
                // Uses the size before clear(); the adapter was made by the response that filled
                // the list and shares that list, so clearing first would report zero rows.
                adapter.notifyItemRangeRemoved(0, wallpapers.size());
            }
            loading = true;
            wallpapers.clear();
            fetchWallpapers();
        } else {
            // A refused call only hides the spinner the swipe gesture turned on; the running load
            // goes on.
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Looks up views in rootView, so it must follow the inflate in onCreateView.
     */
    public void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        sortNameView = (TextView) rootView.findViewById(R.id.trend_sortname_cat_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            sharedPrefs = getContext().getSharedPreferences("WALL", Context.MODE_PRIVATE);
        } else {
            sharedPrefs = context.getSharedPreferences("WALL", Context.MODE_PRIVATE);
        }
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.view_refresh);
        // A swipe gesture goes through reload(), the same path as the menu item and Retry.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Volley does not deliver a cancelled request's listeners, so this last request's
        // callbacks do not run once the fragment is destroyed.
        if (request != null && !request.isCanceled()) {
            request.cancel();
        }
        super.onDestroy();
    }
}
