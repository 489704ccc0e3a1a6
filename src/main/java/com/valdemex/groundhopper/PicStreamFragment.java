/*
 * Shows a paged, vertically scrolling stream of match photos fetched from the backend by form
 * POST. onCreate builds a LiveData of PagedList from PhotoDataSourceFactory. Each PhotoDataSource
 * load calls getPhotos, which posts the shared offset, parses the delimited text reply into
 * UserPhoto items and hands them to the paging callback. The observer then submits each resulting
 * list to PhotosAdapter. The fields offset and mvids are shared by every load: offset advances by
 * the records parsed, and mvids drops photos whose url was already seen. Loads fetch only once
 * delegate.initiated is set.
 */
package com.valdemex.groundhopper;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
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
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Ground;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class PicStreamFragment extends Fragment {

    /**
     * Number of records consumed so far, sent to the server as the start of the next page and
     * advanced by getPhotos after each successful parse.
     */
    private int offset = 0;
    /**
     * Page size given to the PagedList config; the number of records per reply is decided by the
     * server, not by this value.
     */
    private int pageSize = 50;
    /**
     * Upper bound checked by loadAfter: once offset reaches 500, later pages are not requested.
     */
    private int maxPics = 500;
    private TextView header;
    private ProgressBar pb;
    private GroundhopperApplication delegate;
    private PhotosAdapter adapter;
    /**
     * Photo urls already added to the stream, used to drop repeats across pages as well as within
     * one reply.
     */
    private ArrayList<String> mvids;
    public UserDrawerActivity parentActivity;

    /**
     * Kept as a field so the LiveData stays reachable for as long as the fragment's observer is
     * registered.
     */
    LiveData<PagedList<UserPhoto>> userPhotos;

    public PicStreamFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object holds the session ids, the ground and team caches and the
        // initiated flag that the data source reads.
        delegate = (GroundhopperApplication) getActivity().getApplicationContext();
        parentActivity = (UserDrawerActivity) getActivity();

        mvids = new ArrayList<>();
        // Created here rather than in onCreateView, so the observer below and the RecyclerView
        // share the same adapter instance.
        adapter = new PhotosAdapter();

        PagedList.Config myPagingConfig = new PagedList.Config.Builder()
                .setPageSize(pageSize)
                .build();

        PhotoDataSourceFactory picsSourceFactory = new PhotoDataSourceFactory();
        // LivePagedListBuilder runs the data source loads on a background executor, which lets
        // getPhotos make its blocking HTTP call directly.
        userPhotos = new LivePagedListBuilder<>(picsSourceFactory, myPagingConfig).build();
        // Observed with the fragment as lifecycle owner, so new lists are delivered only while the
        // fragment is started and observation ends when it is destroyed.
        userPhotos.observe(this, new Observer<PagedList<UserPhoto>>() {
            @Override
            public void onChanged(PagedList<UserPhoto> usersPhotos) {
                adapter.submitList(usersPhotos);
            }
        });

    }

    /**
     * Gives the paging library a new PhotoDataSource each time it builds a list; every source
     * shares the enclosing fragment's offset and mvids.
     */
    public class PhotoDataSourceFactory extends DataSource.Factory<Long, UserPhoto>{

        @Override
        public DataSource<Long, UserPhoto> create() {
            return new PhotoDataSource();
        }
    }

    /**
     * Loads are keyed by Long, but the key passed in params is never read; position in the stream
     * comes only from the fragment's offset field.
     */
    public class PhotoDataSource extends ItemKeyedDataSource<Long, UserPhoto> {

        @Override
        public void loadInitial(@NonNull LoadInitialParams<Long> params, @NonNull LoadInitialCallback<UserPhoto> callback) {
            // When delegate.initiated is false, no fetch is made and callback is not called.
            if (delegate.initiated)
                getPhotos(callback);
        }

        @Override
        public void loadAfter(@NonNull LoadParams<Long> params, @NonNull LoadCallback<UserPhoto> callback) {
            // Example: after ten replies of 50 parsed records each, offset is 500 and no further
            // page is fetched; a reply that moves offset from 480 to 510 stops the stream the same
            // way.
            if (offset < maxPics && delegate.initiated)
                getPhotos(callback);

        }

        @Override
        public void loadBefore(@NonNull LoadParams<Long> params, @NonNull LoadCallback<UserPhoto> callback){
            if (delegate.initiated) {
                // The stream only grows forward, so nothing is loaded before the first item.
                callback.onResult(new ArrayList<UserPhoto>());
            }
        }

        @NonNull
        @Override
        public Long getKey(@NonNull UserPhoto userPhoto) {
            // Every item reports the current offset as its key, not a per-item value.
            return (long) offset;
        }

        /**
         * Fetches the records after offset and hands the parsed photos to callback.
         * LoadInitialCallback extends LoadCallback, so one method serves all three loads. A thrown
         * exception passes an empty list to callback. A response containing "error" or an empty
         * ground list returns without calling callback.
         */
        private void getPhotos(LoadCallback<UserPhoto> callback) {

            delegate.out2("getPhotos...");

            String httpsURL = "https://backend.example/getpicstream2ext";
            String messageBody;

            try {
                URL myurl = new URL(httpsURL);
                // LinkedHashMap keeps insertion order, so the body always reads gUserDBID, gSID
                // and then offset.
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("gUserDBID", delegate.gUserDBID);
                params.put("gSID", delegate.gUserSID);
                params.put("offset", offset);

                StringBuilder postData = new StringBuilder();
                // Builds an application/x-www-form-urlencoded body, with each key and value
                // encoded and pairs joined by '&'; with offset 100, the last pair is "offset=100".
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                // The byte array is computed before connecting, because its length is sent as
                // Content-Length.
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection con = (HttpURLConnection) myurl.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                // Only the connection setup is limited to 60 seconds; no read timeout is set for
                // the response.
                con.setConnectTimeout(60000);

                con.setDoOutput(true);
                con.getOutputStream().write(postDataBytes);
                // getInputStream throws on an HTTP error status, which the catch below turns into
                // an empty result.
                Reader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                StringBuilder msgBody = new StringBuilder();
                // Reads the whole response one character at a time until end of stream.
                for (int c; (c = in.read()) >= 0; )
                    msgBody.append((char) c);
                messageBody = msgBody.toString();
            } catch (Exception e) {
                delegate.out2("getPhotos failed: " + e.getMessage());
                callback.onResult(new ArrayList<UserPhoto>());
                return;
            }

            if (messageBody.contains("error")) {
                return;
            }

            ArrayList<UserPhoto> newUserPhotos = new ArrayList<>();

            // Records are separated by "/-/"; within each record, "@@" splits ground, details,
            // user name and photo url in that order.
            String[] stringPhotos = messageBody.split("/-/");
            delegate.out2("Got " + stringPhotos.length + " photos.");

            int fCount = 0;
            for (String onePhoto : stringPhotos) {
                UserPhoto submission = new UserPhoto();
                String[] components = onePhoto.split("@@");
                // Records with fewer than four fields are skipped and not counted toward offset.
                if (components.length >= 4) {

                    // Any photos already parsed from this reply are discarded along with the rest,
                    // and offset is left unchanged.
                    if (delegate.grounds.size() == 0) {
                        //not caught up yet
                        return;
                    }
                    else {
                        // Resolves the ground from components[0] and takes the country id from it,
                        // which later selects the flag drawable.
                        Ground photoGround = delegate.addGroundIfNotExists(components[0]);
                        submission.groundName = photoGround.name;
                        submission.cid = photoGround.pCountry.dbID;
                        submission.userName = components[2];
                        // Details split on "%%" into a database date string, the home team and the
                        // away team.
                        String[] detailString = components[1].split("%%");
                        if (detailString.length >= 3) {

                            // The date prints in the device's default locale, for example "5 March
                            // 2021".
                            Date date = new Date(delegate.dbStringAsMS(detailString[0]));
                            SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy");
                            String dString = format.format(date);
                            submission.dateString = dString;

                            String hTeamName = "";
                            String aTeamName = "";

                            String homeTeamString = detailString[1];
                            // A team given as "id|name" splits into exactly two parts; any other
                            // form is resolved as a whole through addClubIfNotExists.
                            String[] homeComponents = homeTeamString.split("\\|");
                            if (homeComponents.length == 2) {
                                String teamId = homeComponents[0];
                                String teamName = homeComponents[1];
                                // An id containing the letter "a" uses the name sent with it; any
                                // other id must be found in delegate.nationalTeams, or the whole
                                // record is skipped.
                                if (teamId.indexOf("a") > -1) {
                                    hTeamName = teamName;
                                } else {
                                    Club homeTeam = delegate.nationalTeams.get(teamId);
                                    if (homeTeam != null) {
                                        hTeamName = homeTeam.name;
                                    } else {
                                        continue;
                                    }
                                }
                            } else {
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
                                } else {
                                    Club awayTeam = delegate.nationalTeams.get(teamId);
                                    if (awayTeam != null) {
                                        aTeamName = awayTeam.name;
                                    } else {
                                        continue;
                                    }
                                }
                            } else {
                                Club awayTeam = delegate.addClubIfNotExists(awayTeamString);
                                if (awayTeam != null) {
                                    aTeamName = awayTeam.name;
                                } else {
                                    continue;
                                }
                            }

                            // Example: home "Ajax" and away "PSV" give "Ajax - PSV".
                            String teamsString = hTeamName + " - " + aTeamName;
                            submission.teams = teamsString;
                            submission.url = components[3];

                            // A photo whose url is already in mvids is not added again but is
                            // still counted below.
                            if (!mvids.contains(submission.url)) {
                                mvids.add(submission.url);
                                newUserPhotos.add(submission);
                            }

                            // Example: 50 records with 3 unresolved teams and 2 repeated urls give
                            // an fCount of 47 and a callback list of 45 photos.
                            fCount++;
                        }
                    }
                }
            }

            // offset moves by parsed records, not by photos delivered, so the next request starts
            // after every record seen, including repeats.
            offset += fCount;
            callback.onResult(newUserPhotos);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.picstreamfragmentrecycler, container, false);

        pb = (ProgressBar)rootView.findViewById(R.id.pbar);
        // The progress bar starts hidden.
        pb.setVisibility(View.INVISIBLE);

        RecyclerView rvPhotos = (RecyclerView) rootView.findViewById(R.id.rvPhotos);
        rvPhotos.setAdapter(adapter);
        // A default LinearLayoutManager lays the photo cells out in one vertical column.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvPhotos.setLayoutManager(layoutManager);

        return rootView;

    }

    /**
     * Binds UserPhoto items from the PagedList to picstreamcell2 rows; UserPhoto.DIFF_CALLBACK
     * decides which rows change when a new list is submitted.
     */
    public class PhotosAdapter extends PagedListAdapter<UserPhoto, PhotosAdapter.ViewHolder> {

        public PhotosAdapter() {
            super(UserPhoto.DIFF_CALLBACK);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflate the custom layout
            View photoView = inflater.inflate(R.layout.picstreamcell2, parent, false);
            // Return a new holder instance
            ViewHolder viewHolder = new ViewHolder(photoView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

            final UserPhoto pic = getItem(position);

            // getItem can return null for a position without a loaded item, and such a row is left
            // as it is.
            if (pic == null){
                return;
            }

            TextView userLabel = holder.userLabel;
            userLabel.setText(pic.getUserName());
            TextView dateLabel = holder.dateLabel;
            dateLabel.setText(pic.getDateString());
            TextView teamsLabel = holder.teamsLabel;
            teamsLabel.setText(pic.getTeams());
            TextView groundLabel = holder.groundLabel;
            groundLabel.setText(pic.getGroundName());

            ImageView flagImage = holder.flagImage;

            int fImgResource = -1;
            try {
                String countryCID = pic.getCID();
                String flagFile = "c" + countryCID;
                // The flag drawable is found by name through reflection: a country id of "12"
                // looks up the field R.drawable.c12.
                Field idField = R.drawable.class.getField(flagFile);
                fImgResource = idField.getInt(null);
            } catch (Exception e) {
            }

            // When no drawable matches, the exception is swallowed, fImgResource stays -1 and
            // flagImage is left unchanged.
            if (fImgResource > -1) {
                flagImage.setImageResource(fImgResource);
            }

            ImageView matchImage = holder.matchImage;

            try {
                String pURLString = pic.getURL();
                pURLString = "https://photos.example/" + pURLString + ".jpg";
                // The photo url field is the name of a .jpg on the photo host, and Glide.with(this
                // fragment) ties the request to the fragment's lifecycle.
                Glide.with(PicStreamFragment.this)
                        .load(pURLString)
                        .into(matchImage);
            } catch (Exception e) {
                delegate.out2(e.getMessage());
            }

            RelativeLayout creditView = holder.creditView;
            // Raises the credit overlay above its sibling views so the loaded photo does not cover
            // it.
            creditView.bringToFront();
        }

        /**
         * Holds the cell's views, found once per holder so rebinding a recycled row does not
         * search the layout again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView userLabel;
            public TextView dateLabel;
            public TextView teamsLabel;
            public TextView groundLabel;
            public ImageView matchImage;
            public ImageView flagImage;
            public RelativeLayout creditView;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);

                userLabel = itemView.findViewById(R.id.userLabel);
                dateLabel = itemView.findViewById(R.id.dateLabel);
                teamsLabel = itemView.findViewById(R.id.teamsLabel);
                groundLabel = itemView.findViewById(R.id.groundLabel);
                matchImage = itemView.findViewById(R.id.matchImage);
                flagImage = itemView.findViewById(R.id.pictureFlag);
                creditView = itemView.findViewById(R.id.creditView);
            }
        }
    }
}
