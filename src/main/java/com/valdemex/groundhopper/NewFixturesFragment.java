/*
 * Shows a list of messages downloaded from a remote text file, and opens a competition fixture
 * search when a message with code 42 is tapped. The list lives in the application object's
 * newFixtures, which the adapter reads directly. GetNewFixtures fetches the text off the UI
 * thread, then processNewFixtures parses it into Aktivitet items, sorts them with
 * CompareActivityDates and refreshes the adapter. A load starts on each resume until one has gone
 * through, and again on every pull-to-refresh.
 */
package com.valdemex.groundhopper;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class NewFixturesFragment extends Fragment {
    private GroundhopperApplication delegate;
    /**
     * Set only when a download is parsed through to the end of processNewFixtures. The "error",
     * "zero" and empty cases leave it false, so the next onResume tries again.
     */
    private Boolean newFixturesLoaded = false;
    private ListView fixTable;
    private MyAdapter mAdapter;
    public UserDrawerActivity parentActivity;
    public SwipeRefreshLayout swipeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requires the fragment to be attached, since the adapter created here also calls
        // getActivity(). The host must be a UserDrawerActivity, because parentActivity is cast to
        // it.
        delegate = (GroundhopperApplication) getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
        mAdapter = new MyAdapter();
        parentActivity = (UserDrawerActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.newfixtures, container, false);
        swipeLayout = rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the flag first means that if this refresh fails, the next onResume
                // retries even when an earlier load had succeeded.
                newFixturesLoaded = false;
                loadNewFixtures();
            }
        });
        // Sorts any list kept from an earlier load before the adapter is attached, so a recreated
        // view shows it in order right away.
        Collections.sort(delegate.newFixtures, new CompareActivityDates());
        fixTable = (ListView) rootView.findViewById(R.id.fixTable);
        fixTable.setAdapter(mAdapter);
        fixTable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Aktivitet actItem = delegate.newFixtures.get(position);
                // Only rows with code 42 react to taps; for them actText is used as the
                // competition and countryID as its country.
                if (actItem.code == 42) {
                    delegate.searchList = "";
                    String subStatus = delegate.subscriptionStatus;
                    // Any status other than subscribed or grace, compared without regard to case,
                    // gets the premium dialog instead of the search.
                    if (!subStatus.equalsIgnoreCase("subscribed") && !subStatus.equalsIgnoreCase("grace")) {
                        parentActivity.showPremiumDialog();
                    } else {
                        // The search window starts now and ends 180 days later. It is stored on
                        // the shared application object together with the competition and country
                        // before the activity starts with the compsearch extra set to 1.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new Date());
                        delegate.fromFixDate = cal.getTime();
                        cal.add(Calendar.DAY_OF_YEAR, 180);
                        delegate.toFixDate = cal.getTime();
                        delegate.selectedComp = actItem.actText;
                        delegate.compCountry = actItem.countryID;
                        Intent loadFixScreen = new Intent(parentActivity, FixturesActivity.class);
                        loadFixScreen.putExtra("compsearch", 1);
                        startActivity(loadFixScreen);
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (newFixturesLoaded == false) {
            loadNewFixtures();
        }
    }

    public void loadNewFixtures()
    {
        delegate.out2("In NewFixturesFragment, loadNewFixtures()...");
        new GetNewFixtures().execute();
    }

    private void processNewFixtures (String fixtures)
    {
        // Stops the refresh spinner first so that it also ends on the early returns below.
        swipeLayout.setRefreshing(false);
        try {
            if (fixtures == "error") {return;}
            if (fixtures == "zero") {return;}
            if (fixtures.length() == 0) {return;}
            // The shared list is cleared only after real content has arrived, so a failed download
            // keeps the old rows.
            delegate.newFixtures.clear();
            String lines[] = fixtures.split("/-/");
            for (String entry: lines) {
                String[] props = entry.split("@@");
                // A record without an "@@" separator throws here. The outer catch logs it and
                // drops the remaining records, but the rows parsed so far are still sorted and
                // shown, and the loaded flag is set.
                String type = props[1];
                String actUID = props[0];
                if (type.equalsIgnoreCase("msg"))
                {
                    int code;
                    String actDate;
                    String timeStamp;
                    String country;
                    String actText;
                    try {
                        code = Integer.parseInt(props[2]);
                        actDate = props[3];
                        timeStamp = props[4];
                        country = props[5];
                        actText = props[6];
                    }
                    catch (Exception ee) { continue; }

                    Aktivitet newActivity = new Aktivitet(2);
                    // The date text is converted by the application's dbStringAsMS; an exception
                    // there also ends parsing through the outer catch.
                    newActivity.date = new Date(delegate.dbStringAsMS(actDate));
                    newActivity.actText = actText;
                    newActivity.code = code;
                    newActivity.countryID = country;
                    newActivity.actTimestamp = timeStamp;
                    delegate.newFixtures.add(newActivity);
                }
            }
        } catch (Exception e) {
            delegate.out2(e.toString());
        }
        newFixturesLoaded = true;
        Collections.sort(delegate.newFixtures, new CompareActivityDates());
        mAdapter.notifyDataSetChanged();
    }
    /**
     * Reads rows straight from delegate.newFixtures by position. getItem returns an empty string
     * and getItemId returns the position, so callers such as the click listener index the shared
     * list themselves.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public MyAdapter() {
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            return delegate.newFixtures.size();
        }
        @Override
        public String getItem(int i) {
            return "";
        }
        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Aktivitet anActivity = delegate.newFixtures.get(position);
            // A fresh row view is inflated on every call; the view passed in is not reused.
            View v = mInflater.inflate(R.layout.activitycellmsg, parent, false);
            ImageView cellIcon = (ImageView)v.findViewById(R.id.cellIcon);
            TextView actdate = (TextView)v.findViewById(R.id.actdate);
            TextView actdetails = (TextView)v.findViewById(R.id.actdetails);
            actdate.setVisibility(View.VISIBLE);
            actdetails.setVisibility(View.VISIBLE);
            actdate.setText(delegate.dateAsString(anActivity.date));
            actdetails.setText(anActivity.actText);
            actdetails.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            actdate.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
            // The flag image is looked up by reflection as the drawable named "c" plus the country
            // ID, so country 44 looks for R.drawable.c44. If no such field exists, resourceId
            // stays -1 and the layout's default icon remains.
            if (anActivity.countryID.length() > 0) {
                String imName = "c"+anActivity.countryID;
                int resourceId = -1;
                try {
                    resourceId = R.drawable.class.getField(imName).getInt(null);
                }
                catch (Exception ee) { }
                if (resourceId > -1) {
                    cellIcon.setImageResource(resourceId);
                }
            }
            else
            {
                int resourceId = -1;
                try {
                    resourceId = R.drawable.class.getField("icon_rounded").getInt(null);
                }
                catch (Exception ee) { }
                if (resourceId > -1) {
                    cellIcon.setImageResource(resourceId);
                }
            }
            v.setBackgroundColor(getResources().getColor(R.color.viewbgcolor));
            return v;
        }
    }
    /**
     * Puts kActivityOnThisDay items first, ordered by ascending match date, then all other items
     * by actTimestamp in descending string order. For example, "b" sorts before "a", because
     * "b".compareTo("a") is positive and the multiplication by -1 makes it negative.
     */
    protected class CompareActivityDates implements Comparator<Aktivitet> {
        @Override
        public int compare(Aktivitet v1, Aktivitet v2) {
            if (v1.type == Aktivitet.kActivityOnThisDay && v2.type == Aktivitet.kActivityOnThisDay) {
                return v1.actMatch.date.compareTo(v2.actMatch.date);
            }
            if (v1.type == Aktivitet.kActivityOnThisDay) {
                return -1;
            }
            if (v2.type == Aktivitet.kActivityOnThisDay) {
                return 1;
            }
            return (v1.actTimestamp.compareTo(v2.actTimestamp))*-1;
        }
    }
    private class GetNewFixtures extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String fixtures = "error";
            try {
                // Random query parameter to bypass caches
                int random = (int) (Math.random() * 10000);
                URL url = new URL("https://data.sample-host.example/newfixtures.data?" + random);
                URLConnection urlc = url.openConnection();
                urlc.setUseCaches(false);
                // The \A delimiter makes next() return the whole stream as one token. An empty
                // body throws NoSuchElementException, which is reported as "zero"; any other
                // failure leaves "error".
                fixtures = new Scanner(urlc.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            } catch (NoSuchElementException e) {
                fixtures = "zero";
            } catch (Exception e) { }
            return fixtures;
        }

        /**
         * onPostExecute runs on the UI thread, so processNewFixtures can change the shared list
         * and the views there.
         */
        @Override
        protected void onPostExecute(String loadedfixtures) {
            processNewFixtures (loadedfixtures);
        }
    }
}
