/*
 * Shows a scrolling feed of match photos for the fan club selected in the application object,
 * loaded page by page from a backend over HTTP. onCreate wires a RecyclerView to PhotosAdapter and
 * builds a LiveData of PagedLists from PhotoDataSourceFactory; each new list is handed to the
 * adapter, which diffs it with UserPhoto.DIFF_CALLBACK and binds each photo's labels, flag and
 * image. PhotoDataSource posts a request, parses the text reply into UserPhoto objects and passes
 * them to the paging callback. The offset counter and the seen-URL list live in the activity and
 * are shared across loads, so later pages stop at maxPics and repeated photos are skipped.
 */
package com.valdemex.groundhopper;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.paging.DataSource;
import androidx.paging.ItemKeyedDataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.valdemex.ghlib.Ground;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class PictureStreamActivity2 extends AppCompatActivity {

    private GroundhopperApplication delegate;
    private TextView header;
    private ImageView headerLogo;
    /**
     * URLs of photos already handed to the adapter. getPhotos checks this list so a photo returned
     * again by a later request is added only once. It is created in onCreate, so every data source
     * this activity builds shares it.
     */
    private ArrayList<String> mvids;


    private PhotosAdapter adapter;
    /**
     * Running count of parsed entries, duplicates included, added after each successful response.
     * loadAfter compares it with maxPics and getKey returns it.
     */
    private int offset = 0;
    /**
     * Page size for the PagedList config, which also sets how far ahead the list asks for more;
     * each load still adds however many entries the server returns.
     */
    private int pageSize = 50;
    /**
     * Cap on offset: once this many entries have been parsed, loadAfter makes no further requests.
     */
    private int maxPics = 500;
    LiveData<PagedList<UserPhoto>> userPhotos;

    private ProgressBar pb;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.picstreamrecycler);

        delegate = (GroundhopperApplication)getApplicationContext();
        // When the application object is not initialised, the app's launch activity is restarted
        // with CLEAR_TOP and this one finishes. The return keeps the rest of onCreate from reading
        // delegate state.
        if(delegate == null || !delegate.initiated){
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        this.mvids = new ArrayList<String>();


        final RecyclerView rv = (RecyclerView)findViewById(R.id.rvPhotos);
        adapter = new PhotosAdapter();
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(this));

        // Only the page size is set; the other paging options keep the library defaults.
        PagedList.Config config = new PagedList.Config.Builder().setPageSize(pageSize).build();

        PhotoDataSourceFactory photoDataSourceFactory = new PhotoDataSourceFactory();

        headerLogo = (ImageView) findViewById(R.id.ghlogo);
        headerLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PictureStreamActivity2.this, UserDrawerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });


        // The PagedList is built once the LiveData becomes active, and loadInitial then runs on
        // the paging library's background executor, not the main thread.
        LivePagedListBuilder pagedListBuilder = new LivePagedListBuilder(photoDataSourceFactory, config);

        userPhotos = pagedListBuilder.build();

        // The observer is tied to this activity's lifecycle. Each replacement PagedList is
        // submitted whole, and the adapter diffs it against the current one.
        userPhotos.observe(this, new Observer<PagedList<UserPhoto>>() {
            @Override
            public void onChanged(PagedList<UserPhoto> list) {
                adapter.submitList(list);
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();

        // This is the same guard as in onCreate, but here it opens UserDrawerActivity instead of
        // the launch activity.
        if(delegate == null || !delegate.initiated){
            Intent intent = new Intent(this, UserDrawerActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // Reads the night bit of the current UI mode; updateSystemBarIcons gets true outside night
        // mode and false in it.
        boolean nightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !nightMode, this);

        // Disables the enter/exit animation for this transition.
        overridePendingTransition(0, 0);
    }

    // Instance state is neither saved nor restored; configuration changes just force portrait mode.
    @Override
    protected void onRestoreInstanceState( Bundle inState )
    {
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every configuration change asks for portrait orientation again.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public class PhotosAdapter extends PagedListAdapter<UserPhoto, PhotosAdapter.ViewHolder>
    {
        public PhotosAdapter() {
            super(UserPhoto.DIFF_CALLBACK);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.picstreamcell2, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull PhotosAdapter.ViewHolder holder, int position) {
            UserPhoto userPhoto = getItem(position);

            // getItem can return null for a position whose item is not loaded yet; the holder is
            // then left as it was.
            if(userPhoto == null) return;


            holder.userLabel.setText(userPhoto.getUserName());
            holder.dateLabel.setText(userPhoto.getDateString());
            holder.teamsLabel.setText(userPhoto.getTeams());
            holder.groundLabel.setText(userPhoto.getGroundName());

            ImageView cFlag = holder.flagImage;
            // The flag drawable is found by reflection on R.drawable under the name "c" plus the
            // country id, so id 12 looks up c12. If no such field exists, the exception is
            // ignored, resId stays -1 and the flag image is not set.
            int resId = -1;
            try{
                String fieldname = "c" + userPhoto.getCID();
                Class res = R.drawable.class;
                Field field = res.getField(fieldname);
                resId = field.getInt(null);
            } catch (Exception ex){ }
            if(resId > -1) cFlag.setImageResource(resId);

            PhotoView pv = holder.matchImage;

            // The image address is the photo's url key plus ".jpg". Glide loads it with the
            // application context, so the request is not bound to this activity's lifecycle.
            String imgname = "https://images.example/" + userPhoto.getURL() + ".jpg";
            Glide.with(getApplicationContext()).load(imgname).into(pv);

            // Keeps the credit overlay drawn above the photo view inside the cell.
            holder.creditView.bringToFront();
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView userLabel;
            public TextView dateLabel;
            public TextView teamsLabel;
            public TextView groundLabel;
            public PhotoView matchImage;
            public ImageView flagImage;
            public RelativeLayout creditView;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);

                userLabel = (TextView) itemView.findViewById(R.id.userLabel);
                dateLabel = (TextView) itemView.findViewById(R.id.dateLabel);
                teamsLabel = (TextView) itemView.findViewById(R.id.teamsLabel);
                groundLabel = (TextView) itemView.findViewById(R.id.groundLabel);
                matchImage = (PhotoView) itemView.findViewById(R.id.matchImage);
                flagImage = (ImageView) itemView.findViewById(R.id.pictureFlag);
                creditView = (RelativeLayout) itemView.findViewById(R.id.creditView);
            }
        }
    }

    /**
     * Gives the LiveData a new PhotoDataSource whenever it needs a fresh source; state kept in the
     * activity carries over between them.
     */
    public class PhotoDataSourceFactory extends DataSource.Factory<Long, UserPhoto>
    {
        @Override
        public DataSource<Long, UserPhoto> create() {
            return new PhotoDataSource();
        }
    }

    public class PhotoDataSource extends ItemKeyedDataSource<Long, UserPhoto>
    {
        @Override
        public void loadInitial(@NonNull LoadInitialParams<Long> params, @NonNull LoadInitialCallback<UserPhoto> callback) {
            // The requested key and load size are ignored; the first load sends the same request
            // as later pages.
            getPhotos(callback);
        }

        @Override
        public void loadAfter(@NonNull LoadParams<Long> params, @NonNull LoadCallback<UserPhoto> callback) {
            // Stops requesting once offset reaches maxPics; for example, ten responses of 50
            // entries bring offset to 500 and end loading.
            if(offset < maxPics) getPhotos(callback);

        }

        /**
         * Nothing is ever prepended, so the list only grows at its end.
         */
        @Override
        public void loadBefore(@NonNull LoadParams<Long> params, @NonNull LoadCallback<UserPhoto> callback) {}


        @NonNull
        @Override
        public Long getKey(@NonNull UserPhoto item) {

            // Every item's key is the shared offset at the moment of the call, not a value stored
            // with the item.
            return Long.valueOf(offset);
        }


        /**
         * Runs a blocking POST and parses the reply on the calling thread. loadInitial can pass
         * its callback here because LoadInitialCallback extends LoadCallback.
         */
        private void getPhotos(LoadCallback<UserPhoto> loadCallback)
        {
            delegate.out2("getPhotos...");
            String data = "";

            //---------------------------------------------------------------
            // START POST-REQUEST TO GET PHOTOS
            //---------------------------------------------------------------

            try{

                URL url = new URL("https://backend.example/getpicstreamfcext");

                Map<String,Object> params = new LinkedHashMap<>();
                // The only form field is the selected fan club's dbid, URL-encoded as UTF-8,
                // giving a body like fcid=7.
                params.put("fcid", delegate.selectedFanclub.dbid);
                StringBuilder postData = new StringBuilder();
                for(Map.Entry<String,Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                // Only a connect timeout is set; reading the reply has no timeout of its own.
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);

                conn.getOutputStream().write(postDataBytes);

                BufferedReader bin = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                // Reads the reply one character at a time until the stream ends.
                for (int c; (c = bin.read()) >= 0;) { sb.append((char)c); }

                data = sb.toString();
            }
            catch (Exception ex) { delegate.out2(ex.toString()); return; }

            //---------------------------------------------------------------
            // END POST-REQUEST TO GET PHOTOS
            //---------------------------------------------------------------


            // Get out if the server response contains an error
            if(data.contains("error")) return;
            // An empty reply also ends the load without a result.
            if(data.length() == 0) return;

            delegate.out2(data);
            int entryCounter = 0;

            ArrayList<UserPhoto> photos = new ArrayList<UserPhoto>();

            // Entries are separated by "/-/". Within an entry, "@@" separates the ground key, the
            // match data, the user name and the photo's url key.
            String[] entries = data.split("/-/");
            for(String entry : entries)
            {
                UserPhoto photo = new UserPhoto();
                String[] fields = entry.split("@@");

                // Entries with fewer than four fields are skipped and do not count toward offset.
                if (fields.length < 4) continue;

                // The delegate resolves the ground key and adds the ground if it is unknown. The
                // ground's country id later picks the flag.
                Ground ground = delegate.addGroundIfNotExists(fields[0]);
                photo.groundName = ground.name;
                photo.cid = ground.pCountry.dbID;
                photo.userName = fields[2];

                // The match data splits on "%%" into date, home team and away team. With fewer
                // than three parts the entry is skipped, after its ground has already been added.
                String[] matchfieldsSubArr = fields[1].split("%%");
                if(matchfieldsSubArr.length < 3) continue;

                Long utcMS = delegate.dbStringAsMS(matchfieldsSubArr[0]);
                Date calender = new Date(utcMS);
                // The pattern gives the day without a leading zero, the full month name and a
                // four-digit year, in the default locale and time zone.
                SimpleDateFormat sdf2 = new SimpleDateFormat("d MMMM yyyy");

                photo.dateString = sdf2.format(calender);

                String team1Str, team2Str;

                String hteamFieldSubArr = matchfieldsSubArr[1];
                // A team token of the form "x|y" whose first part contains "a" uses the second
                // part as the name as it stands. Any other two-part token looks up nationalTeams
                // by its first part. A token without exactly one split goes to addClubIfNotExists
                // whole.
                String[] hTeamSplit = hteamFieldSubArr.split("\\|");
                if(hTeamSplit.length == 2){
                    if(hTeamSplit[0].contains("a")){
                        team1Str = hTeamSplit[1];
                    }else{
                        team1Str = delegate.nationalTeams.get(hTeamSplit[0]).name;
                    }
                }else{
                    team1Str = delegate.addClubIfNotExists(hteamFieldSubArr).name;
                }

                String ateamFieldSubArr = matchfieldsSubArr[2];
                String[] aTeamSplit = ateamFieldSubArr.split("\\|");
                if(aTeamSplit.length == 2){
                    // The away team follows the same three cases as the home team.
                    team2Str = aTeamSplit[0].indexOf("a") > -1 ? aTeamSplit[1] : delegate.nationalTeams.get(aTeamSplit[0]).name;
                }else{
                    team2Str = delegate.addClubIfNotExists(ateamFieldSubArr).name;
                }

                photo.teams = team1Str + " - " + team2Str;
                photo.url = fields[3];

                // A photo whose url is already in mvids is not added again, including one seen in
                // an earlier response.
                if(!mvids.contains(photo.url)){
                    mvids.add(photo.url);
                    photos.add(photo);
                }

                // The counter includes duplicates, so offset tracks entries the server sent, not
                // photos shown.
                entryCounter++;
            }

            offset += entryCounter;

            // The result list may be empty when every entry was skipped or already seen.
            loadCallback.onResult(photos);

        }
    }
}
