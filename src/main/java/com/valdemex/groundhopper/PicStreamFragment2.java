/*
 * Shows a pull-to-refresh list of match photos read from one feed file in a single download.
 * onResume or a swipe calls loadPhotos, which starts LoadPhotosTask to fetch the text off the main
 * thread. The task's onPostExecute hands the text to processPhotos, which rebuilds photos and
 * mvids from the delimited records and notifies MyAdapter. photosLoaded keeps the feed from being
 * fetched again on each resume: it becomes true when a reply is processed, and only the refresh
 * listener clears it. Each row opens the poster's profile on tap and a full-screen view of the
 * photo on long press.
 */
package com.valdemex.groundhopper;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Ground;

import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

public class PicStreamFragment2 extends Fragment {
    /**
     * Set once a reply has been processed, even an error one, and cleared only by a swipe refresh;
     * this stops onResume from fetching again.
     */
    private Boolean photosLoaded;
    private MyAdapter mAdapter;
    private ArrayList<UserPhoto> photos;
    /**
     * Photo urls already added, used to skip repeated records; it is cleared together with photos
     * on each successful reload.
     */
    private ArrayList<String> mvids;
    private ListView picsTable;
    public SwipeRefreshLayout swipeLayout;
    private GroundhopperApplication delegate;
    public UserDrawerActivity parentActivity;

    public PicStreamFragment2() {
        photosLoaded = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // delegate is set before super.onCreate, and getActivity is already available here, as is
        // needed by the MyAdapter constructor below.
        delegate = (GroundhopperApplication) getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
        mAdapter = new MyAdapter();
        parentActivity = (UserDrawerActivity) getActivity();
        photos = new ArrayList<>();
        mvids = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.picstream2, container, false);

        delegate.out2("NewsfeedFragment onCreateView()");

        swipeLayout = rootView.findViewById(R.id.swipe_container);
        // A swipe clears photosLoaded first, because loadPhotos returns at once while the flag is
        // set.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                photosLoaded = false;
                loadPhotos();
            }
        });

        picsTable = rootView.findViewById(R.id.picsTable);
        picsTable.setAdapter(mAdapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches on the first resume and after any resume that follows a failed start; once a
        // reply is processed, returning to the fragment keeps the current list.
        if (!photosLoaded) {
            loadPhotos();
        }
    }

    public void loadPhotos() {
        if (photosLoaded){
            return;
        }
        delegate.out2("Loading photos in fragment...");
        // The AsyncTask downloads in doInBackground on a worker thread and delivers the text to
        // processPhotos on the main thread.
        new LoadPhotosTask().execute();
    }

    private void processPhotos(String feedData){
        delegate.out2(feedData);
        // Marked loaded before the error check, so a failed fetch is not retried on resume; only a
        // swipe triggers another attempt.
        photosLoaded = true;

        // Stops the swipe spinner for every outcome, including errors.
        swipeLayout.setRefreshing(false);

        // On an error reply, the list built from the last good reply stays on screen.
        if (feedData.contains("error")){
            return;
        }

        // Both lists are rebuilt from scratch, so each reload replaces the whole feed instead of
        // appending to it.
        photos.clear();
        mvids.clear();
        // Records are separated by "/-/" and their fields by "@@": ground, details, user name,
        // photo url and an optional user id.
        String[] stringPhotos = feedData.split("/-/");

        delegate.out2("Got " + stringPhotos.length + " photos.");

        for (String onePhoto : stringPhotos){
            UserPhoto submission = new UserPhoto();
            String[] components = onePhoto.split("@@");
            if (components.length >= 4) {

                // Returning here drops the rest of the feed, and the adapter is not notified on
                // this path.
                if (delegate.grounds.size() == 0) {
                    //not caught up yet
                    return;
                }

                Ground photoGround = delegate.addGroundIfNotExists(components[0]);

                // Records whose ground cannot be resolved are skipped.
                if (photoGround == null) {
                    continue;
                }

                submission.groundName = photoGround.name;
                submission.cid = photoGround.pCountry.dbID;
                submission.userName = components[2];

                // Details split on "%%" into a database date string, the home team and the away
                // team, formatted as in the date and teams code below.
                String[] detailString = components[1].split("%%");

                if (detailString.length >= 3) {

                    Date date = new Date(delegate.dbStringAsMS(detailString[0]));
                    SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy");
                    String dString = format.format(date);
                    submission.dateString = dString;

                    String hTeamName = "";
                    String aTeamName = "";

                    String homeTeamString = detailString[1];
                    String[] homeComponents = homeTeamString.split("\\|");
                    if (homeComponents.length == 2) {
                        String teamId = homeComponents[0];
                        String teamName = homeComponents[1];
                        // An id containing the letter "a" uses the name sent with it; any other id
                        // must be found in delegate.nationalTeams, or the record is skipped.
                        if (teamId.indexOf("a") > -1) {
                            hTeamName = teamName;
                        }
                        else {
                            Club homeTeam = delegate.nationalTeams.get(teamId);
                            if (homeTeam != null) {
                                hTeamName = homeTeam.name;
                            } else {
                                continue;
                            }
                        }
                    }
                    else {
                        // A team string without exactly one "|" is resolved as a whole; a null
                        // result skips the record.
                        Club homeTeam = delegate.addClubIfNotExists(homeTeamString);
                        if (homeTeam != null) {
                            hTeamName = homeTeam.name;
                        } else {
                            continue;
                        }
                    }

                    String awayTeamString = detailString[2];
                    String[] awayComponents = awayTeamString.split("\\|");
                    if (awayComponents.length == 2) {
                        String teamId = awayComponents[0];
                        String teamName = awayComponents[1];
                        if (teamId.indexOf("a") > -1) {
                            aTeamName = teamName;
                        }
                        else {
                            Club awayTeam = delegate.nationalTeams.get(teamId);
                            if (awayTeam != null) {
                                aTeamName = awayTeam.name;
                            } else {
                                continue;
                            }
                        }
                    }
                    else {
                        Club awayTeam = delegate.addClubIfNotExists(awayTeamString);
                        if (awayTeam != null) {
                            aTeamName = awayTeam.name;
                        } else {
                            continue;
                        }
                    }

                    String teamsString = hTeamName + " - " + aTeamName;
                    submission.teams = teamsString;
                    submission.url = components[3];

                    // The fifth field is optional; when it is absent, the index exception is
                    // caught and userDBID keeps whatever value UserPhoto gives it.
                    try {
                        submission.userDBID = components[4];
                    }
                    catch (Exception e) {
                        delegate.out2(e.toString());
                    }

                    // The first record with a given url wins, and later repeats are dropped.
                    if (!mvids.contains(submission.url)) {
                        mvids.add(submission.url);
                        photos.add(submission);
                    }
                }
            }
        }

        // Redraws the ListView from the rebuilt photos list.
        mAdapter.notifyDataSetChanged();
    }

    //INNER CLASS
    private class LoadPhotosTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... strings) {
            String feedData;
            try {
                URL url = new URL( "https://data.example/picsext.data");
                // The "\A" delimiter makes the whole stream a single token, so next() returns the
                // full file.
                Scanner s = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A");
                // (\\A means the beginning of the input)
                feedData = s.next();
            }
            catch (Exception e){
                delegate.out2("Exception: " + e.toString());
                // Any failure, including an empty stream where next() throws, becomes "error",
                // which processPhotos treats as an error reply.
                feedData = "error";
            }
            return feedData;
        }

        @Override
        protected void onPostExecute(String result) {
            processPhotos(result);
        }
    }

    //INNER CLASS
    private class MyAdapter extends BaseAdapter {

        /**
         * The inflater is taken from the activity when the adapter is built in onCreate.
         */
        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        /**
         * Rows are built from photos by position in getView, so this value is not used for
         * display.
         */
        @Override
        public String getItem(int arg0) {
            return "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final UserPhoto post = photos.get(position);

            if (post == null){
                return null;
            }

            // A new row is inflated for every call, and convertView is not reused.
            View v = mInflater.inflate(R.layout.picstreamcell3, parent, false);
            final PhotoView matchImage = (PhotoView)v.findViewById(R.id.matchImage);

            TextView userLabel = v.findViewById(R.id.userLabel);
            TextView dateLabel = v.findViewById(R.id.dateLabel);
            TextView teamsLabel = v.findViewById(R.id.teamsLabel);
            TextView groundLabel = v.findViewById(R.id.groundLabel);
            ImageView flagImage = v.findViewById(R.id.pictureFlag);

            userLabel.setText(post.getUserName());
            dateLabel.setText(post.getDateString());
            teamsLabel.setText(post.getTeams());
            groundLabel.setText(post.getGroundName());

            int fImgResource = -1;
            try {
                String countryCID = post.getCID();
                String flagFile = "c" + countryCID;
                // Flag drawable looked up by name through reflection, for example field c12 for
                // country id "12"; when none exists, the exception is swallowed and flagImage
                // keeps its layout default.
                Field idField = R.drawable.class.getField(flagFile);
                fImgResource = idField.getInt(null);
            } catch (Exception e) {
            }

            if (fImgResource > -1) {
                flagImage.setImageResource(fImgResource);
            }

            try {
                String pURLString = post.getURL();
                pURLString = "https://photos.example/" + pURLString + ".jpg";

                Glide.with(PicStreamFragment2.this)
                        .load(pURLString)
                        .transform(new RoundedCorners(20))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Returning false lets Glide handle the failure in its usual way.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                int drawableHeight = resource.getIntrinsicHeight();
                                int drawableWidth = resource.getIntrinsicWidth();
                                // Example: a 1600 by 900 image gives 1.7777778, which becomes the
                                // view's aspect ratio.
                                float imageRatio = (float)drawableWidth/drawableHeight;
                                ConstraintLayout.LayoutParams matchImageParams = (ConstraintLayout.LayoutParams) matchImage.getLayoutParams();
                                matchImageParams.dimensionRatio=String.valueOf(imageRatio);
                                // Zero width and height mean match constraints, so
                                // ConstraintLayout sizes the view from dimensionRatio.
                                matchImageParams.height=0;
                                matchImageParams.width=0;
                                matchImage.setLayoutParams(matchImageParams);
                                // Returning false lets Glide still set the drawable on matchImage
                                // after the layout change.
                                return false;
                            }
                        })
                        .into(matchImage);

            }catch (Exception e){
                delegate.out2(e.getMessage());
            }

            // Tapping a photo opens its poster's profile, except when the id is empty or belongs
            // to the signed-in user.
            matchImage.setOnClickListener(view -> {

                String userID = post.getUserDBID();
                if (userID.length() == 0){
                    return;
                }

                // Case is ignored when comparing against the signed-in user's id.
                if (userID.equalsIgnoreCase(delegate.gUserDBID)){
                    return;
                }

                // The chosen user is passed through the application object, not as an intent
                // extra.
                delegate.selectedUserID = userID;
                Intent classIntent = new Intent(view.getContext(), OtherUserActivity.class);
                view.getContext().startActivity(classIntent);
            });

            matchImage.setOnLongClickListener(view -> {

                String pURLString = post.getURL();
                if (pURLString.length() == 0){
                    return false;
                }

                Intent intent = new Intent(view.getContext(), FullscreenImageActivity.class);
                // The "mvid" extra carries the photo's url key, not a full address.
                intent.putExtra("mvid", pURLString);
                view.getContext().startActivity(intent);
                // Returning true consumes the long press, so the tap listener does not also fire.
                return true;
            });

            return v;
        }
    }
}
