/*
 * Shows the photos posted for the match held in the application's selectedMatch as a vertical
 * list, fetched page by page from a web service. onCreate builds the list and loads the first
 * page, and a scroll listener asks for more pages as the user nears the end. Each load runs
 * fetchPhotos in a background AsyncTask. Its onPostExecute appends the parsed photos, advances
 * currentPage and decides whether more pages exist. The isLoading, hasMorePages and currentTask
 * fields are shared by the scroll listener, loadNextPage and the task callbacks to stop a second
 * load from starting while one is running. Tapping a photo opens the uploader's profile, and a
 * long press opens a full-screen view.
 */
package com.valdemex.groundhopper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PictureStreamMatchActivity extends AppCompatActivity {

    /**
     * Set to null in onDestroy, so a task that finishes afterwards sees null and skips updating
     * the list.
     */
    private PhotosAdapter adapter;
    private RecyclerView rvPhotos;
    /**
     * Backing list shared with the adapter. Pages are only appended here with addAll, so the
     * positions of existing rows stay the same.
     */
    private ArrayList<UserPhoto> photos;
    /**
     * Placeholder that updateEmptyState shows instead of the list when no photos were loaded.
     */
    private LinearLayout llNoPhotos;
    private TextView tvNoPhotos;
    private ImageView headerLogo;
    private ProgressBar loadingIndicator;

    /**
     * Display width in pixels, read once in onCreate and used as the decode width for each photo
     * request.
     */
    private int screenWidth;
    private GroundhopperApplication delegate;
    /**
     * Built once in onCreate and applied to every Glide request in onBindViewHolder.
     */
    private RequestOptions imageOptions;

    private RoundedCorners roundedCorners;

    // For pagination
    private int currentPage = 0;
    /**
     * Page size the server's offset paging is assumed to use. The offset is currentPage times 50,
     * and a page with fewer than 50 items is taken to be the last one.
     */
    private int pageSize = 50;
    /**
     * True from loadNextPage until the task finishes or is cancelled, which blocks a second load.
     */
    private boolean isLoading = false;
    /**
     * Cleared once a page comes back short, empty or failed. After that, loadNextPage starts no
     * further loads.
     */
    private boolean hasMorePages = true;

    /**
     * Only the default state is kept, so after recreation onCreate refetches the list from offset
     * 0.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.picstreammatchrecycler);

        // The screen depends on an initialised application object. If it is not initialised, the
        // app's launch intent is started with CLEAR_TOP and this activity closes without building
        // any views.
        delegate = (GroundhopperApplication)getApplicationContext();
        if (delegate == null || delegate.initiated == false) {
            Context context = getBaseContext();
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;

            // Shared image options reused for every photo load
            roundedCorners = new RoundedCorners(20);
            // RGB_565 uses half the memory per pixel of ARGB_8888. AT_MOST downsampling keeps
            // decoded bitmaps no larger than the requested size, and caching everything on disk
            // avoids downloading again when rows are rebound.
            imageOptions = new RequestOptions()
                    .transform(roundedCorners)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .downsample(DownsampleStrategy.AT_MOST)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .skipMemoryCache(false);

            rvPhotos = (RecyclerView)findViewById(R.id.rvPhotos);
            tvNoPhotos = (TextView)findViewById(R.id.tvnophotos);
            llNoPhotos = (LinearLayout)findViewById(R.id.llnophotos);
            photos = new ArrayList<>();
            adapter = new PhotosAdapter(photos);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            rvPhotos.setAdapter(adapter);
            rvPhotos.setLayoutManager(layoutManager);

            // Keeps up to ten rows that have scrolled off screen ready for reuse, so scrolling
            // back a little does not rebind and reload them.
            rvPhotos.setItemViewCacheSize(10);
            rvPhotos.setHasFixedSize(false);

            // Add scroll listener for pagination
            rvPhotos.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Only downward scrolls move toward the end, so upward and zero moves are
                    // ignored.
                    if (dy <= 0) return;

                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager == null) return;

                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    // Load more when user is 5 items from the end
                    if (!isLoading && hasMorePages) {
                        // Example: with 4 rows visible, the first at position 42 and 50 items
                        // loaded, 4 + 42 + 5 = 51, which is at least 50, so the next page is
                        // requested.
                        if ((visibleItemCount + firstVisibleItem + 5) >= totalItemCount) {
                            loadNextPage();
                        }
                    }
                }
            });

            headerLogo = (ImageView)findViewById(R.id.ghlogo);
            // The header logo leaves the stream for UserDrawerActivity, reusing an existing
            // instance through CLEAR_TOP and SINGLE_TOP, and closes this screen.
            headerLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(PictureStreamMatchActivity.this, UserDrawerActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    finish();
                }
            });

            // First page, offset 0.
            loadNextPage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked again on each resume. If onCreate took its redirect branch, llNoPhotos was never
        // set, so the return here keeps the code below from touching views that were never looked
        // up.
        if (delegate == null || !delegate.initiated) {
            Intent intent = new Intent(this, UserDrawerActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        int nightMode = getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;

        // Tells the shared system-bar helper whether night mode is off.
        boolean isDayMode = (nightMode != Configuration.UI_MODE_NIGHT_YES);
        GroundhopperApplication.updateSystemBarIcons(getWindow(), isDayMode, this);

        // Hides the empty-state placeholder until a load finishes and updateEmptyState decides.
        // INVISIBLE keeps its layout space, unlike GONE.
        llNoPhotos.setVisibility(View.INVISIBLE);
        // Turns off the transition animation for this activity change.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change pins the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Image loads are paused in onStop and resumed here, so rows do not keep downloading while
        // the activity is not visible.
        Glide.with(this).resumeRequests();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Glide.with(this).pauseRequests();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the running task and nulling adapter make a late result return early instead
        // of updating the views of a destroyed activity. Detaching the adapter releases the row
        // views.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        if (adapter != null) {
            adapter = null;
        }
        if (rvPhotos != null) {
            rvPhotos.setAdapter(null);
        }
    }

    /**
     * Task started by loadNextPage. The task clears this field itself when it finishes or is
     * cancelled, but only while it is still the current task.
     */
    private LoadPhotosTask currentTask;

    /**
     * Starts a background fetch for the page after the last one loaded. For example, after two
     * pages currentPage is 2 and the offset is 2 * 50 = 100. Returns at once while a load is
     * running or after the last page.
     */
    private void loadNextPage() {
        if (isLoading || !hasMorePages) {
            return;
        }
        isLoading = true;

        // Cancelling the old task means AsyncTask calls its onCancelled instead of onPostExecute,
        // so its result is never appended.
        if (currentTask != null) {
            currentTask.cancel(true);
        }

        int offset = currentPage * pageSize;
        currentTask = new LoadPhotosTask();
        currentTask.execute(offset);
    }

    /**
     * Runs on the background thread. It posts the match's ground, date and offset as a form and
     * parses the text reply into UserPhoto objects. Any exception is logged and returns the list
     * built so far, usually empty, which onPostExecute treats as the end of the stream.
     */
    private ArrayList<UserPhoto> fetchPhotos(int offset) {
        String urlParameters;
        URL url;
        HttpURLConnection conn;
        ArrayList<UserPhoto> retval = new ArrayList<>();

        try {
            url = new URL("https://api.stadiumapp.example/getpicstreammatch");
            Map<String,Object> params = new LinkedHashMap<>();

            String currentGround;
            // For a match without a ground object, the kickoff value is sent as gid in place of a
            // ground ID.
            if (this.delegate.selectedMatch.ground == null) {
                currentGround = this.delegate.selectedMatch.kickoff;
            } else {
                currentGround = this.delegate.selectedMatch.ground.dbID;
            }

            this.delegate.out2("Loading photos - offset: " + offset);

            params.put("gid", currentGround);
            params.put("dato", this.delegate.dateAsDBString(this.delegate.selectedMatch.date));
            params.put("offset", offset);

            // Builds an application/x-www-form-urlencoded body in the LinkedHashMap's insertion
            // order: gid, then dato, then offset. Each key and value is URL-encoded.
            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String,Object> param : params.entrySet()) {
                if (postData.length() != 0) postData.append('&');
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            urlParameters = postData.toString();
            byte[] postDataBytes = urlParameters.getBytes("UTF-8");

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            // Content-Length is the byte count of the UTF-8 body, not its character count.
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            conn.setConnectTimeout(60000);
            conn.setDoOutput(true);
            conn.getOutputStream().write(postDataBytes);

            Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder rbuilder = new StringBuilder();
            // Reads the whole reply one character at a time into a single string.
            for (int c; (c = in.read()) >= 0;)
                rbuilder.append((char)c);
            String r = rbuilder.toString();

            this.delegate.out2("PIC response: " + r);

            // An empty reply, or the text nophotos in any case, gives an empty list.
            if ((r.length() == 0) || (r.equalsIgnoreCase("nophotos"))) {
                this.delegate.out2("Empty response!");
            } else {
                // The reply is split on /---/, and only the second section holds photo records,
                // separated by /-/. A reply with no /---/ gives no photos.
                String[] elements = r.split("/---/");
                if (elements.length == 1) {
                    // No photos
                } else {
                    String[] values = elements[1].split("/-/");
                    this.delegate.out2("Got " + values.length + " photos");

                    for (String v: values) {
                        UserPhoto ph = new UserPhoto();
                        // Each record's fields are separated by @@ in the order user DB ID, user
                        // name, image key. Records with fewer than three fields are dropped.
                        String[] items = v.split("@@");
                        if (items.length >= 3) {
                            ph.userName = items[1];
                            ph.userDBID = items[0];
                            ph.url = items[2];
                            retval.add(ph);
                        }
                    }
                }
            }
        } catch (Exception e) {
            this.delegate.out2(e.toString());
        }

        return retval;
    }

    /**
     * Called after each load. With no photos the placeholder replaces the list; otherwise the list
     * is shown and the placeholder is removed from the layout.
     */
    private void updateEmptyState() {
        boolean isEmpty = photos.isEmpty();
        llNoPhotos.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        rvPhotos.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * Adapter showing the match photos with their uploaders
     */
    public class PhotosAdapter extends RecyclerView.Adapter<PhotosAdapter.ViewHolder> {

        private ArrayList<UserPhoto> photoList;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView userLabel;
            public PhotoView matchImage;

            public ViewHolder(View itemView) {
                super(itemView);
                userLabel = itemView.findViewById(R.id.userLabel);
                matchImage = itemView.findViewById(R.id.matchImage);
            }
        }

        /**
         * Keeps the activity's own photos list, so appending to that list and notifying the
         * adapter is enough to show new rows.
         */
        public PhotosAdapter(ArrayList<UserPhoto> photoList) {
            this.photoList = photoList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.picstreammatchconstraintcell, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int position) {
            final UserPhoto uph = photoList.get(position);
            if (uph == null) {
                return;
            }

            viewHolder.userLabel.setText(uph.getUserName());

            // The stored URL is only a key. The full address adds the picture host before it and
            // .jpg after it.
            String imageURL = "https://pics.stadiumapp.example/"
                    + uph.getURL() + ".jpg";

            // Until the image arrives, the row gets a 4:3 box with height 0, so ConstraintLayout
            // works out its height from the width. A recycled row therefore does not keep the
            // previous photo's ratio.
            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) viewHolder.matchImage.getLayoutParams();
            layoutParams.dimensionRatio = "W,4:3";
            layoutParams.height = 0;
            viewHolder.matchImage.setLayoutParams(layoutParams);

            // Shared options, full screen width and original height
            RequestBuilder<Drawable> requestBuilder = Glide.with(viewHolder.itemView.getContext())
                    .load(imageURL)
                    .apply(imageOptions)
                    .override(screenWidth, Integer.MIN_VALUE);

            // Once the image is decoded, the box's ratio is switched to the picture's own width
            // divided by height; for example, 1200 by 800 gives 1.5. Both sizes are set to 0 so
            // the constraints apply. Returning false in both callbacks lets Glide still set the
            // image or error state itself.
            requestBuilder.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                            Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model,
                                               Target<Drawable> target, DataSource dataSource,
                                               boolean isFirstResource) {
                    int width = resource.getIntrinsicWidth();
                    int height = resource.getIntrinsicHeight();

                    // Drawables with no intrinsic size report -1, so those keep the 4:3 default.
                    if (width > 0 && height > 0) {
                        ConstraintLayout.LayoutParams lp =
                                (ConstraintLayout.LayoutParams) viewHolder.matchImage.getLayoutParams();
                        float aspectRatio = (float) width / (float) height;
                        lp.dimensionRatio = String.valueOf(aspectRatio);
                        lp.height = 0;
                        lp.width = 0;
                        viewHolder.matchImage.setLayoutParams(lp);
                    }
                    return false;
                }
            }).into(viewHolder.matchImage);

            // A tap stores the uploader ID in selectedUserID and opens OtherUserActivity, unless
            // that ID equals delegate.gUserDBID, ignoring case.
            viewHolder.matchImage.setOnClickListener(view -> {
                String dbid = uph.getUserDBID();
                if (dbid != null && !dbid.equalsIgnoreCase(delegate.gUserDBID)) {
                    delegate.selectedUserID = dbid;
                    Intent intent = new Intent(view.getContext(), OtherUserActivity.class);
                    view.getContext().startActivity(intent);
                }
            });

            // A long press opens the full-screen viewer with the image key as mvid. An empty key
            // leaves the press unhandled.
            viewHolder.matchImage.setOnLongClickListener(v -> {
                String mvid = uph.getURL();
                if (mvid.length() == 0) {
                    return false;
                }
                Intent intent = new Intent(v.getContext(), FullscreenImageActivity.class);
                intent.putExtra("mvid", mvid);
                v.getContext().startActivity(intent);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return photoList.size();
        }
    }

    /**
     * Fetches one page off the main thread and applies the result on the main thread.
     */
    private class LoadPhotosTask extends AsyncTask<Integer, Void, ArrayList<UserPhoto>> {

        @Override
        protected ArrayList<UserPhoto> doInBackground(Integer... params) {
            int offset = params[0];
            // A task cancelled before it runs skips the network call.
            if (isCancelled()) {
                return null;
            }
            return fetchPhotos(offset);
        }

        @Override
        protected void onPostExecute(ArrayList<UserPhoto> result) {
            // Only the current task clears currentTask, so an older task cannot drop the reference
            // to a newer one.
            if (currentTask == this) {
                currentTask = null;
            }

            isLoading = false;

            // Results that arrive after onDestroy, or while the activity is finishing, are
            // discarded.
            if (adapter == null || isFinishing() || isDestroyed()) {
                return;
            }

            // New rows go after the old end. For example, 50 existing plus 30 new notifies
            // positions 50 to 79, and since 30 is below pageSize no more pages are requested. A
            // null or empty result also ends paging.
            if (result != null && !result.isEmpty()) {
                int currentSize = photos.size();
                photos.addAll(result);
                adapter.notifyItemRangeInserted(currentSize, result.size());

                currentPage++;

                if (result.size() < pageSize) {
                    hasMorePages = false;
                }
            } else {
                hasMorePages = false;
            }

            updateEmptyState();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            isLoading = false;
            if (currentTask == this) {
                currentTask = null;
            }
        }
    }
}
