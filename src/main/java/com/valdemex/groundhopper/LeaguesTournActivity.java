/*
 * Shows a single list in one of two modes, chosen in onResume from the "g" intent extra:
 * tournaments grouped under confederation headers, or confederation headers followed by the
 * countries named in a downloaded ID list. The cells list is shared by the builders, the adapter
 * and the click listener, so a row's position indexes the same cell everywhere. A tap stores the
 * choice in fields of the application object and opens another activity. In grounds mode a tap may
 * first start an AsyncTask to download data, whose onPostExecute decodes it into the application's
 * caches and then opens TopListActivity.
 */
package com.valdemex.groundhopper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.Tournament;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Scanner;

public class LeaguesTournActivity extends AppCompatActivity {

    /**
     * Application object holding the shared selections and cached ground lists; cast in onCreate
     * and checked in onResume.
     */
    private GroundhopperApplication delegate;
    /**
     * Rows shown by MyAdapter; rebuilt by createCells or createCellsForGrounds, then the adapter
     * is notified.
     */
    private ArrayList<ListCell> cells;
    private TextView headerText;
    private ListView confedList;
    private MyAdapter mAdapter;
    /**
     * Current mode; if the intent has no extras it keeps its previous value, initially false.
     */
    private Boolean showGrounds = false;

    /**
     * Country dbIDs from the downloaded list; in grounds mode only countries whose dbID is in it
     * get a row.
     */
    private ArrayList<String> gcids;
    private Boolean gcidsLoaded = false;


    /**
     * Builds only the views and the click handler; the rows are filled in onResume, which runs
     * after this method.
     */
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.leaguestourn);

        delegate=(GroundhopperApplication) getApplicationContext();

        // finish() does not end this method, so it returns right after; the views and click
        // listener below are not set up.
        if(delegate==null || !delegate.initiated) {
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);

            finish();
            return;
        }


        cells = new ArrayList<ListCell>();
        gcids=new ArrayList<String>();

        headerText = (TextView) findViewById(R.id.headerText);

        confedList=(ListView)findViewById(R.id.confedlist);

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new MyAdapter();
        confedList.setAdapter(mAdapter);

         confedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header cells have special set and carry the confederation index in numValue; the
                // other cells carry a tournament or a country.
                ListCell cell = cells.get(position);

                if(showGrounds)
                {
                    if(cell.special)
                    {
                        Boolean loaded=false;
                        delegate.selectedConfed =Integer.parseInt(cell.numValue);

                        // Each index 0 to 6 maps to its own cached list in the application; a
                        // non-empty list counts as loaded, and any other index leaves loaded
                        // false.
                        switch(delegate.selectedConfed) {
                            case 0:
                                loaded=(delegate.top100AFCGrounds.size()>0);
                                break;
                            case 1:
                                loaded=(delegate.top100CAFGrounds.size()>0);
                                break;
                            case 2:
                                loaded=(delegate.top100CONCACAFGrounds.size()>0);
                                break;
                            case 3:
                                loaded=(delegate.top100CONMEBOLFGrounds.size()>0);
                                break;
                            case 4:
                                loaded=(delegate.top100UEFAGrounds.size()>0);
                                break;
                            case 5:
                                loaded=(delegate.top100OFCGrounds.size()>0);
                                break;
                            case 6:
                                loaded=(delegate.top100Grounds.size()>0);
                                break;
                        }

                        // The download path also ends in showTopGroundsConfed, called from
                        // processTop100Confedlist once the cache is filled.
                        if(!loaded) loadTop100ConfedGrounds();
                        else showTopGroundsConfed();
                    }
                    else{
                        // Country
                        delegate.selectedCountry=delegate.countries.get(cell.secondaryText);

                        // secondaryText holds the country's dbID. top100Loaded is also set after a
                        // failed download, so a later tap shows the cached list instead of
                        // fetching again.
                        if(!delegate.selectedCountry.top100Loaded)
                        {
                            loadTop100Grounds();
                        }
                        else
                        {
                            // Sorted again here because grounds may have been added to the country
                            // since the last sort.
                            delegate.sortCountryGrounds();
                            showTopGroundsCountry();
                        }
                    }
                }
                else{
                    if(cell.special)
                    {
                        // In tournament mode a header opens LeaguesActivity for that
                        // confederation.
                        delegate.selectedConfed =Integer.parseInt(cell.numValue);

                        Intent myIntent = new Intent(LeaguesTournActivity.this,LeaguesActivity.class);
                        startActivity(myIntent);
                    }
                    else{
                        delegate.selectedTournament =cell.tournament;

                        Intent myIntent = new Intent(LeaguesTournActivity.this,TournamentsActivity.class);
                        startActivity(myIntent);
                    }
                }
            }
        });
    }

    /**
     * Inflates a new row view on every call and does not reuse convertView.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return cells.size();
        }

        public String getItem(int position) {
            ListCell cell=cells.get(position);
            return cell.mainText;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ListCell cell=cells.get(position);

            if(cell.special ) {
                v = mInflater.inflate(R.layout.confedcell, parent, false);

                TextView mainText = (TextView) v.findViewById(R.id.tctext);

                ImageView confederationIcon = (ImageView) v.findViewById(R.id.cellicon);

                mainText.setText(cell.mainText);

                // Drawable name built from the index; for numValue "3" it is "c103". It is looked
                // up on R.drawable by reflection, and if no such field exists the icon is left
                // unchanged.
                String flagID="c"+ (100+Integer.parseInt(cell.numValue));

                int resID = -1;
                try {
                    resID = R.drawable.class.getField(flagID).getInt(null);
                } catch (Exception e) {
                    resID=-1;
                }
                if (resID > -1) {
                    confederationIcon.setImageResource(resID);
                }

                mainText.setTextColor(Color.parseColor("#afffff"));
                v.setBackgroundColor(getResources().getColor(R.color.headercolor));
            }
            else
            {
                v = mInflater.inflate(R.layout.usertableiconcell, parent, false);

                ImageView logoIcon=(ImageView) v.findViewById(R.id.cellicon);

                TextView userText=(TextView) v.findViewById(R.id.tctext);

                userText.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                if(!showGrounds) {

                    // Tournament mode: the row text comes from the Tournament, not from mainText.
                    String cellText=cell.tournament.name;
                    // names containing "@" are keys of translated string resources
                    if(cellText.contains("@")){
                        // For example, "@abc" looks up R.string.abc through getResId.
                        int trnanslationResId=getResId(cellText.replace("@",""), R.string.class);
                        cellText=(String) LeaguesTournActivity.this.getResources().getText(trnanslationResId);
                    }

                    userText.setText(cellText);

                    Glide.with(getApplicationContext())
                            .load(cell.tournament.logoURL)
                            .placeholder(R.drawable.defaultclublogo)
                            .into(logoIcon);

                    // Stripes count the header rows too, because position indexes all cells; odd
                    // positions get row1color.
                    if ((position % 2) != 0) {
                        v.setBackgroundColor(getResources().getColor(R.color.row1color));
                    } else {
                        v.setBackgroundColor(getResources().getColor(R.color.row2color));
                    }
                }
                else{
                    // Country mode: the logo location is built from the country's dbID, which was
                    // stored in secondaryText.
                    String logoURL="https://logos.stadiumlist.example/c"+cell.secondaryText+".png";
                    Glide.with(getApplicationContext())
                            .load(logoURL)
                            .into(logoIcon);

                    userText.setText(cell.mainText);
                    userText.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                    if ((position % 2) != 0) {
                        v.setBackgroundColor(getResources().getColor(R.color.row1color));
                    }
                    else{
                        v.setBackgroundColor(getResources().getColor(R.color.row2color));
                    }
                }
            }
            return v;
        }
    }

    /**
     * For each confederation index x it adds a header, then that confederation's non-qualification
     * cups ordered by compareLevels. confTorn is reused across headers; this works because each
     * cell keeps the Tournament reference and not the list.
     */
    private void createCells()
    {
        cells.clear();
        ListCell cell;
        ArrayList<Tournament> confTorn=new ArrayList<Tournament>();

        for(int x=0;x<delegate.confederations.length;x++)
        {
            String confName=delegate.confederations[x];
            cell=new ListCell();
            cell.mainText =confName;
            cell.numValue=""+x;
            cell.special=true;
            cells.add(cell);

            confTorn.clear();

            for(Tournament trn : delegate.confedCups)
            {
                // A cup belongs under header x when its confedID equals the array index x.
                if(trn.confedID==x && !trn.isQualification) confTorn.add(trn);
            }

            Collections.sort(confTorn, new compareLevels());

            for(Tournament confTr : confTorn)
            {
                cell=new ListCell();
                cell.tournament =confTr;
                cell.special=false;
                cells.add(cell);
            }

        }
    }

    /**
     * Header order is index 6 first, then 0 up to length-2. Countries under each header keep their
     * order from sortedCountries.
     */
    private void createCellsForGrounds(){

        cells.clear();
        ListCell cell;

        // the entry at index 6 is listed first
        cell=new ListCell();
        cell.mainText =delegate.confederations[6];
        cell.numValue=""+6;
        cell.special=true;
        cells.add(cell);

        // Stops before the last entry; with seven entries that is index 6, which is already listed
        // first.
        for(int x=0;x<delegate.confederations.length-1;x++) {
            String confName = delegate.confederations[x];
            cell = new ListCell();
            cell.mainText = confName;
            cell.numValue = "" + x;
            cell.special = true;
            cells.add(cell);

            for (Country cntr : delegate.sortedCountries) {
                if (cntr.confed == x) {
                    // Countries missing from the downloaded ID list get no row, so before
                    // processGCIDs runs no country rows appear.
                    if (gcids.contains(cntr.dbID)) {

                        cell = new ListCell();
                        cell.mainText = cntr.name;
                        cell.secondaryText = cntr.dbID;
                        cell.special = false;
                        cells.add(cell);
                    }
                }
            }
        }
    }

    /**
     * Requests portrait orientation on every configuration change this activity receives.
     */
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return;
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // state is not restored
    }

    protected void onSaveInstanceState (Bundle outState){
        // state is not saved
    }

    /**
     * Runs on every return to the screen. It rereads the mode and rebuilds the rows, so cached
     * data added in the meantime is shown.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (delegate!=null && delegate.initiated) {

            // The second argument is true when night mode is not active.
            int nightModeFlags =getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK;
            GroundhopperApplication.updateSystemBarIcons(getWindow(),
                    nightModeFlags != Configuration.UI_MODE_NIGHT_YES, this);


            overridePendingTransition(0, 0);
            delegate.returnedFromLogin = false;

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // A missing "g" key reads as 0, which selects tournament mode.
                int gl = extras.getInt("g");
                showGrounds = (gl == 1);
            }

            if (showGrounds) {
                CharSequence title = getResources().getText(R.string.largestgrounds);
                headerText.setText(title);

                // The first grounds-mode visit downloads the ID list. processGCIDs builds the rows
                // when it arrives, so until then the list keeps its earlier contents.
                if(!gcidsLoaded) loadGCIDs();
                else{
                    createCellsForGrounds();
                    mAdapter.notifyDataSetChanged();
                }
            }
            else{
                String title = (String) getResources().getText(R.string.leagues)+" "+getResources().getText(R.string.and)+" "+getResources().getText(R.string.tournaments);
                headerText.setText(title);


                createCells();
                mAdapter.notifyDataSetChanged();
            }

        }
        else
        {
            // Without an initialised application it leaves for UserDrawerActivity and closes
            // itself.
            Intent myIntent = new Intent(this,UserDrawerActivity.class);
            startActivity(myIntent);

            finish();
        }
    }

    /**
     * Reads a static int field of the given R class by name. Any failure, such as a missing field,
     * is printed and returns -1.
     */
    private static int getResId(String resName, Class<?> c) {

        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Lower level comes first; equal levels are ordered by name, ignoring case. For example, level
     * 1 sorts before level 2, and at the same level "alpha" sorts before "Beta".
     */
    protected class compareLevels implements Comparator<Tournament> {
        @Override
        public int compare(Tournament tournament, Tournament tournament2) {
            if (tournament.level != tournament2.level) {
                return tournament.level - tournament2.level;
            } else return tournament.name.compareToIgnoreCase(tournament2.name);
        }
    }


    private void loadTop100Grounds(){

        // The country's dbID becomes part of the file name requested.
        new GetToplistTask().execute(new String[]{delegate.selectedCountry.dbID});

    }

    /**
     * Downloads one text file in the background. The "\A" delimiter makes Scanner return the whole
     * stream as a single token, and any exception, including an empty body, turns the result into
     * "error".
     */
    private class GetToplistTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... values) {
            String result;
            try {
                String urlString = "https://data.stadiumlist.example/100_" + values[0] + ".data";

                URL url = new URL(urlString);
                Scanner s = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A");

                result = s.next();

            } catch (Exception e) {
                delegate.out2(e.toString());
                result = "error";
            }
            return result;
        }

        /**
         * Runs on the main thread, so the processing below may touch views and application state.
         */
        protected void onPostExecute(String result) {
            processTop100list(result);
        }
    }

    private void processTop100list(String result){
        // The download can finish after the user has left this screen, and then the result is
        // dropped.
        if(LeaguesTournActivity.this.isFinishing() || LeaguesTournActivity.this.isDestroyed()) return;

        if (result.length()== 0) {
            return;
        }

        if (result.equalsIgnoreCase("error")) {

            delegate.selectedCountry.top100Loaded=true;
            return;
        }

        String grounds[];
        Ground gr;

        // The response is decoded by the application and split on "@" into one record per ground.
        String dataIs=delegate.decrypt(result);
        grounds=dataIs.split("@");

        for(String geodata: grounds){
            gr=delegate.addGroundWithCapIfNotExists(geodata);
            // Grounds returned without any clubs are flagged as other and filed under their
            // country's other grounds. A null return adds nothing.
            if(gr!=null && gr.clubs.size()==0){
                gr.other=true;
                gr.pCountry.addOtherGround(gr);
            }
        }

        // Marks the country so later taps use the cache, then sorts before showing the list.
        delegate.selectedCountry.top100Loaded=true;
        delegate.sortCountryGrounds();

        showTopGroundsCountry();
    }

    private void loadGCIDs(){
        new GetGCIDsTask().execute(new String[]{});
    }

    private class GetGCIDsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... values) {
            String result;
            try {
                String urlString = "https://data.stadiumlist.example/gc100ids.txt";

                URL url = new URL(urlString);
                Scanner s = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A");

                result = s.next();

            } catch (Exception e) {
                delegate.out2(e.toString());
                result = "error";
            }
            return result;
        }

        protected void onPostExecute(String result) {
            processGCIDs(result);
        }
    }

  /**
   * The body is a comma-separated list of country dbIDs, stored as they come without trimming. On
   * "error" gcidsLoaded stays false, so the next onResume tries again.
   */
  private void processGCIDs(String result){
      if(LeaguesTournActivity.this.isFinishing() || LeaguesTournActivity.this.isDestroyed()) return;

      delegate.out2("Result: "+result);

      if (result.length()== 0) {
          return;
      }

      if (result.equalsIgnoreCase("error")) {

          return;
      }


      String[] gcSplitIds=result.split(",");

      for(String s : gcSplitIds)
      {
          gcids.add(s);
      }

      gcidsLoaded=true;

      createCellsForGrounds();
      mAdapter.notifyDataSetChanged();

  }

    private void loadTop100ConfedGrounds(){

        // The confederation index is sent as a string and forms part of the requested file name.
        new GetTopConfedlistTask().execute(new String[]{""+ delegate.selectedConfed});

    }

    private class GetTopConfedlistTask extends AsyncTask<String, Void, String> {
        // The confederation this list is for: a tap on another one moves selectedConfed on meanwhile.
        private final int confed = delegate.selectedConfed;

        @Override
        protected String doInBackground(String... values) {
            String result;
            try {
                String urlString = "https://data.stadiumlist.example/confed" + values[0] + ".data";

                URL url = new URL(urlString);
                Scanner s = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A");

                result = s.next();

            } catch (Exception e) {
                delegate.out2(e.toString());
                result = "error";
            }
            return result;
        }

        protected void onPostExecute(String result) {
            processTop100Confedlist(result, confed);
        }
    }

    /**
     * Parsing mirrors processTop100list, but every record becomes a ranked entry in the list of
     * the confederation given.
     */
    private void processTop100Confedlist(String result, int confed){
        if(LeaguesTournActivity.this.isFinishing() || LeaguesTournActivity.this.isDestroyed()) return;

        if (result.length()== 0) {
            return;
        }

        if (result.equalsIgnoreCase("error")) {

            return;
        }

        String grounds[];
        // rank increases for every record, even one that yields no ground, so a skipped record
        // leaves a gap: if record 2 gives null, record 3 is shown as "3.".
        int rank=0;
        Ground gr;
        // The list is filed and shown under the confederation it was asked for.
        delegate.selectedConfed = confed;

        String dataIs = delegate.decrypt(result);
        grounds = dataIs.split("@");

        for (String geodata : grounds) {
            rank++;
            GroundListEntry gle;
            gr = delegate.addGroundWithCapIfNotExists(geodata);

            if (gr != null) {
                gle = new GroundListEntry(gr);
                gle.rankValue = rank + ".";
                // Info line: the localized capacity label, a space, then the ground's capacity.
                gle.infoValue = (String) getResources().getText(R.string.capacity) + " " + gr.capacity;

                // Entries are appended to the cached list; the click handler only starts this
                // download while that list is empty.
                switch (delegate.selectedConfed) {
                    case 0:
                        delegate.top100AFCGrounds.add(gle);
                        break;
                    case 1:
                        delegate.top100CAFGrounds.add(gle);
                        break;
                    case 2:
                        delegate.top100CONCACAFGrounds.add(gle);
                        break;
                    case 3:
                        delegate.top100CONMEBOLFGrounds.add(gle);
                        break;
                    case 4:
                        delegate.top100UEFAGrounds.add(gle);
                        break;
                    case 5:
                        delegate.top100OFCGrounds.add(gle);
                        break;
                    case 6:
                        delegate.top100Grounds.add(gle);
                        break;
                }
            }
        }


          showTopGroundsConfed();
    }

    /**
     * Sets selectedGroundList to -1 and uses the country name as the list title.
     */
    private void showTopGroundsCountry()
    {
        delegate.selectedGroundList =-1;
        Intent myIntent = new Intent(this,TopListActivity.class);
        myIntent.putExtra("title",delegate.selectedCountry.name);
        this.startActivity(myIntent);
    }

    /**
     * The selected confederation index doubles as the ground-list selector, and its name becomes
     * the title.
     */
    private void showTopGroundsConfed()
    {
        delegate.selectedGroundList =delegate.selectedConfed;
        Intent myIntent = new Intent(this,TopListActivity.class);
        myIntent.putExtra("title",delegate.confederations[delegate.selectedConfed]);
        this.startActivity(myIntent);
    }


}
