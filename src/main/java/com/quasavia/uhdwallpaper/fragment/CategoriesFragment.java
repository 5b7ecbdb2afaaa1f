/*
 * Loads the category list with a Volley POST, parses the JSON array into Category objects, and
 * installs a new CategoryAdapter on each success. On failure it walks a chain of three URLs:
 * FIRST_URL, then the second host, then the third. After the third failure it shows a Snackbar
 * whose Retry calls reload. reload resets the chain and uses the loading flag to avoid starting a
 * second request while one is in flight. onDestroy cancels the last request sent.
 */
package com.quasavia.uhdwallpaper.fragment;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quasavia.uhdwallpaper.R;
import com.quasavia.uhdwallpaper.adapters.CategoryAdapter;
import com.quasavia.uhdwallpaper.models.Category;
import com.quasavia.uhdwallpaper.network.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of wallpaper categories and app entries. Like the gallery, a failed load is retried
 * against up to two further hosts before a Snackbar offers to retry.
 */
public class CategoriesFragment extends Fragment {

    /**
     * First URL in the fallback chain; onCreateView and reload both reset categoriesUrl to it.
     */
    private static final String FIRST_URL = "http://backup.example/data/uhdwallpapers/script/get_categories.php";
    private SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerView;
    String categoriesUrl;
    ArrayList<Category> categories = new ArrayList<>();
    StringRequest request;
    /**
     * True from the moment a request is sent until either of its listeners runs; reload reads it.
     */
    boolean loading = false;
    /**
     * Number of fallbacks used: 0 means the first URL, 1 the second, 2 the third.
     */
    int retryCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        // Reset here because fragment fields survive when the view is recreated.
        categoriesUrl = FIRST_URL;
        retryCount = 0;
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.view_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        fetchCategories();
        return rootView;
    }

    public void fetchCategories() {
        loading = true;
        swipeRefresh.setRefreshing(true);
        request = new StringRequest(Request.Method.POST, categoriesUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The list is cleared before parsing. The catch sits outside the loop, so if entry
                // 3 is malformed, entries 1 and 2 are still shown.
                categories.clear();
                try {
                    JSONArray arr = new JSONArray(s);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        // As in the drawer's more-apps list: the name falls back to the id, and
                        // an empty package name marks a category.
                        if (obj.has("id")) {
                            // Entries without "id" are skipped.
                            categories.add(new Category(obj.getString("id"), obj.optString("name", obj.getString("id")), obj.optString("package_name", "")));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The adapter is replaced even after a JSON error, so the list shows whatever was
                // parsed, possibly nothing.
                recyclerView.setAdapter(new CategoryAdapter(getContext(), categories, "categories"));
                swipeRefresh.setRefreshing(false);
                loading = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                swipeRefresh.setRefreshing(false);
                loading = false;
                // Trace: first failure, retryCount 0 to 1, second URL; second failure, 1 to 2,
                // third URL; third failure, count is 2, so the Snackbar shows. That makes three
                // attempts in all.
                if (retryCount < 2) {
                    retryCount++;
                    categoriesUrl = retryCount == 1
                            ? "http://uhdwallpapers.primary.example/script/get_categories.php"
                            : "http://www.backup.example/data/uhdwallpapers/script/get_categories.php";
                    // fetchCategories sets loading and the spinner again, undoing the two lines
                    // above.
                    fetchCategories();
                } else {
                    Snackbar.make(recyclerView, "Something went wrong. Please Try Again!", Snackbar.LENGTH_LONG).setAction("Retry!", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reload();
                        }
                    }).show();
                }
            }
        });
        // Caching is off, so every refresh reaches the server.
        request.setShouldCache(false);
        VolleySingleton.getInstance(getContext()).addToRequestQueue(request);
    }

    /**
     * The counter and URL are reset even while a request is in flight; if that request then fails,
     * the chain restarts from the second URL.
     */
    public void reload() {
        retryCount = 0;
        categoriesUrl = FIRST_URL;
        if (!loading) {
            fetchCategories();
        } else {
            // A load is already running, so this only stops the spinner that the swipe started.
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onDestroy() {
        // Only the most recent request is tracked; cancelling it stops Volley from delivering
        // callbacks that would touch views after the fragment is destroyed.
        if (request != null && !request.isCanceled()) {
            request.cancel();
        }
        super.onDestroy();
    }
}
