/*
 * Loads a trending wallpaper list by POSTing the chosen sort key through the shared Volley queue,
 * parses the JSON array reply into WallpaperItem objects and shows them in a two-column grid with
 * a label naming the sort. The options menu sets sortOrder and calls reload(), which resets the
 * host chain, clears the list and calls fetchWallpapers when no load is running; swipe-to-refresh
 * and Snackbar Retry use the same reload(). On a failed request the error listener switches
 * trendingUrl to the next mirror and fetches again, up to three attempts. initViews may replace
 * the sort at random before the first fetch, and onCreateView sets context, then calls initViews,
 * then fetchWallpapers. The loading flag, retryCount, sortOrder and the wallpapers list are shared
 * by all these paths.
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
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingFragment extends Fragment {
    private SwipeRefreshLayout swipeRefresh;
    String trendingUrl;
    RecyclerView recyclerView;
    /**
     * The single list filled by every load and shared with the adapter; reload() empties it in
     * place after telling the adapter.
     */
    ArrayList<WallpaperItem> wallpapers = new ArrayList<>();
    ImageGridAdapter adapter;
    SharedPreferences sharedPrefs;
    Context context;
    /**
     * Only the latest request is kept, as each retry replaces it; onDestroy cancels that one.
     */
    StringRequest request;
    View rootView;
    /**
     * Server sort key posted as the "sort" field; set by the menu items and possibly by the random
     * draw in initViews, and read by getParams and updateLabel.
     */
    private String sortOrder = "todays";
    TextView sortNameView;
    /**
     * Set from the start of fetchWallpapers until a callback ends it; while set, reload() is
     * refused and sort items in the menu are ignored.
     */
    boolean loading = false;
    /**
     * 0 while the first host is in use, then 1 and 2 for the two mirrors the error listener moves
     * to.
     */
    int retryCount = 0;

    /**
     * Needed so the framework calls the menu callbacks below for this fragment.
     */
    public TrendingFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_trending, container, false);
        // Trending starts on a different host than the gallery and falls back in a different
        // order. reload() resets to this same first host. A new view starts the fallback chain
        // from the top and loads a fresh list.
        trendingUrl = "http://uhdwallpapers.primary.example/script/get_trending_order.php";
        retryCount = 0;
        wallpapers.clear();
        // context is read by initViews and later by the response listener and the request queue
        // lookup, so it is set first.
        context = getContext();
        // initViews binds swipeRefresh, which fetchWallpapers uses at once, and may draw a new
        // sortOrder that the first request then sends.
        initViews();
        fetchWallpapers();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.trending_sec_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Each sort item sets sortOrder before calling reload(). A sort picked while a load is
        // running is ignored, so the label shown when that load ends still names its sort.
        if (loading && id != R.id.options_reload) {
            return super.onOptionsItemSelected(item);
        }
        // Each sort item maps to one server key; for example weekly_hit sets "weekly", the request
        // posts sort=weekly, and updateLabel shows "Weekly Hit". options_reload keeps the current
        // sort, and an unmatched id does nothing.
        switch (id) {
            // Passes the guard above even while loading, but reload() itself then refuses and only
            // hides the spinner.
            case R.id.options_reload:
                reload();
                break;
            case R.id.todays_hit:
                sortOrder = "todays";
                reload();
                break;
            case R.id.weekly_hit:
                sortOrder = "weekly";
                reload();
                break;
            case R.id.monthly_hit:
                sortOrder = "monthly";
                reload();
                break;
            case R.id.sixmonths_hit:
                sortOrder = "6months";
                reload();
                break;
            case R.id.yearly_hit:
                sortOrder = "yearly";
                reload();
                break;
            case R.id.most_viewed:
                sortOrder = "views";
                reload();
                break;
            case R.id.most_favorite:
                sortOrder = "favorites";
                reload();
                break;
            case R.id.most_download:
                sortOrder = "downloads";
                reload();
                break;
            case R.id.old_latest:
                sortOrder = "old";
                reload();
                break;
            case R.id.latest_old:
                sortOrder = "latest";
                reload();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Appends to wallpapers; only reload() and onCreateView clear it. loading is set before the
     * request, so a reload() in the meantime is refused.
     */
    public void fetchWallpapers() {
        swipeRefresh.setRefreshing(true);
        loading = true;
        // Volley runs both listeners on the main thread, so they can touch views; the body comes
        // from getParams.
        request = new StringRequest(Request.Method.POST, trendingUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    // A reply that is not a JSON array throws here; the outer catch logs it and
                    // the empty-list branch ends the load.
                    JSONArray arr = new JSONArray(s);
                    for (int i = 0; i < arr.length(); i++) {
                        // Only a non-object element is lost to this catch; the loop goes on with
                        // the next one.
                        try {
                            JSONObject obj = arr.getJSONObject(i);
                            // An entry needs "id" to be kept; absent "catname" and "uhd" become ""
                            // and absent "viewcount" becomes "1000", so
                            // {"id":"9","catname":"Cars"} gives WallpaperItem("9", "Cars", "1000",
                            // "").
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
                // A non-empty result is shown. An empty or unparseable reply only clears the
                // spinner and loading, so a later reload can run.
                if (wallpapers.size() != 0) {
                    try {
                        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
                        // A fresh adapter is made on each successful load, over the same list.
                        adapter = new ImageGridAdapter(context, wallpapers);
                        recyclerView.setAdapter(adapter);
                        swipeRefresh.setRefreshing(false);
                        loading = false;
                        // The label is updated only once a non-empty result is shown.
                        updateLabel();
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
                // Both reset here; a retry's fetchWallpapers sets them straight back.
                swipeRefresh.setRefreshing(false);
                loading = false;
                // At most three attempts per chain: the first host, then case 1, then case 2. A
                // retry does not reset retryCount; only reload() and a new view do.
                if (retryCount < 2) {
                    retryCount++;
                    // fall back to the next mirror
                    switch (retryCount) {
                        case 1:
                            trendingUrl = "http://backup.example/data/uhdwallpapers/script/get_trending_order.php";
                            break;
                        case 2:
                            trendingUrl = "http://www.backup.example/data/uhdwallpapers/script/get_trending_order.php";
                            break;
                    }
                    try {
                        fetchWallpapers();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // After the last attempt the message depends on the error type, and Retry
                    // calls reload() to start again from the primary host; an error type not
                    // listed here shows no message.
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
            // Called by Volley when it builds the body, so each attempt posts sortOrder as it
            // stands then; the menu cannot change the key between attempts of one chain, because
            // sort items are refused during a load.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("sort", sortOrder);
                return params;
            }
        };
        // No response caching, so every fetch reaches the server.
        request.setShouldCache(false);
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * The host reset runs even when the call is refused, so a request still running that then
     * fails resumes from retryCount 1 with up to two more attempts.
     */
    public void reload() {
        retryCount = 0;
        trendingUrl = "http://uhdwallpapers.primary.example/script/get_trending_order.php";
        if (!loading) {
            if (wallpapers.size() != 0) {
                // Must come before clear() because it reports the old size; the adapter exists
                // because the load that filled the list built it.
                adapter.notifyItemRangeRemoved(0, wallpapers.size());
            }
            loading = true;
            wallpapers.clear();
            fetchWallpapers();
        } else {
            // A refused reload only stops the swipe spinner; the running load is left alone.
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Always makes the label visible.
     */
    public void updateLabel() {
        sortNameView.setVisibility(View.VISIBLE);
        // Each of the ten keys the menu can set has a text here; a value not listed keeps the
        // previous text while the label is still made visible.
        switch (sortOrder) {
            case "downloads":
                sortNameView.setText("Most Downloaded");
                break;
            case "todays":
                sortNameView.setText("Todays Hit");
                break;
            case "weekly":
                sortNameView.setText("Weekly Hit");
                break;
            case "monthly":
                sortNameView.setText("Monthly Hit");
                break;
            case "6months":
                sortNameView.setText("Six Months Hit");
                break;
            case "yearly":
                sortNameView.setText("Yearly Hit");
                break;
            case "views":
                sortNameView.setText("Most Viewed");
                break;
            case "favorites":
                sortNameView.setText("Most Favorited");
                break;
            case "old":
                sortNameView.setText("OLDEST");
                break;
            case "latest":
                sortNameView.setText("RECENT");
                break;
        }
    }

    /**
     * Reads context, so it needs onCreateView to have set it first; it also looks up views in
     * rootView, which must already be inflated.
     */
    public void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Both branches make the same call on context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            sharedPrefs = context.getSharedPreferences("WALL", Context.MODE_PRIVATE);
        } else {
            sharedPrefs = context.getSharedPreferences("WALL", Context.MODE_PRIVATE);
        }
        sortNameView = (TextView) rootView.findViewById(R.id.trend_sortname_cat_name);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.view_refresh);
        // Swipe-to-refresh reuses reload(), like the reload item and Retry.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        // one time in five, start with a randomly chosen sort order
        int[] rand = {1, 2, 3, 4, 5};
        // Draws one of five equal values, so the branch below runs with probability 1/5.
        int random = rand[new Random().nextInt(rand.length)];
        if (random == 1) {
            // On a new fragment "todays" starts with probability 4/5 + 1/20 = 17/20 and each of
            // "weekly", "favorites" and "downloads" with 1/20; when the view is made again on the
            // same instance, a miss keeps whatever sort was last chosen.
            String[] sortOrders = {"todays", "weekly", "favorites", "downloads"};
            sortOrder = sortOrders[new Random().nextInt(sortOrders.length)];
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling stops Volley from delivering this request's listeners once the fragment is
        // gone, so they do not touch its views.
        if (request != null && !request.isCanceled()) {
            request.cancel();
        }
        super.onDestroy();
    }
}
