/*
 * Builds and shows one statistics list, chosen by the shared application object's statType. The
 * lists include friend rankings with the user's own row slotted in, league completion lists, club,
 * opponent and ground rankings, matches against one club, and all of the user's matches grouped by
 * year. prepareData fills the sorted lists and year cells from the application's data, and
 * MyAdapter draws rows from those same lists, so row counts, selfRow and click positions must
 * agree across the two. Background tasks fetch friend totals, paged match batches and each
 * friend's grounds, then update the shared objects and rebuild the list on the UI thread. The
 * all-matches list can be exported as colon-separated text through a system create-document
 * picker.
 */
package com.valdemex.groundhopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Friend;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.Match;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Nearly every branch here reads delegate.statType, so this one activity switches layout, header,
 * row count, row drawing and click target by that value.
 */
public class FriendStatsActivity extends AppCompatActivity {
    private ProgressBar pb;
    private ListView statList;
    private MyAdapter mAdapter;
    private GroundhopperApplication delegate;
    private TextView headerText;
    /**
     * Reordered copy of delegate.myFriends. In ranking modes the list rows map onto it with one
     * extra slot, at selfRow, for the user.
     */
    private ArrayList<Friend> sortedFriends;
    private ArrayList<Ground> sortedGrounds;
    private ArrayList<Match> sortedMatches;
    private ArrayList<League> sortedLeagues;
    /**
     * Filled only in statType 8. It holds year header cells (special == true) interleaved with one
     * cell per match, in date order.
     */
    private ArrayList<ListCell> cells;
    /**
     * Number of distinct countries among the user's grounds, computed only in statType 2 and shown
     * on the self row.
     */
    private int selfCountryVisits;
    private RelativeLayout progressLayout;
    private TextView progressText;
    /**
     * Index into delegate.myFriends of the friend whose grounds are being fetched. processGrounds
     * reads it to pick the friend and then advances it. It stays -1 until a download chain starts.
     */
    private int loadingFriendIndex=-1;
    /**
     * List slot where the user's own row goes among the sorted friends. It equals
     * sortedFriends.size() when the user ranks below every friend, so the row goes last, and it is
     * -1 in modes that draw no self row.
     */
    private int selfRow;
    /**
     * Sum of visited over all of the user's grounds, computed in statType 1 and shown on the self
     * row.
     */
    private int selfMatchVisits;
    private CheckBox cbFriends;
    private League selectedLeague;
    /**
     * Paging cursor for the match download. It moves forward by limit after each full batch and is
     * not reset within this activity instance.
     */
    private int offset=0;
    private int limit=100;
    private Button exportButton;
    /**
     * Export text built on the button click and held in a field, because the write happens later
     * in onActivityResult, after the picker returns.
     */
    private String matchCSVString="";
    /**
     * Request code that lets onActivityResult tell the create-document result apart from other
     * results.
     */
    private static final int WRITE_REQUEST_CODE = 1011;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The application object owns all shared statistics data and flags; this activity only
        // reads and updates it.
        delegate = ((GroundhopperApplication) getApplicationContext());
        // If the application has not finished setup, the launch activity is restarted with
        // CLEAR_TOP and this one finishes. The early return means no layout is set and nothing
        // below touches uninitialised data.
        if (delegate==null || !delegate.initiated){
            Context context = getBaseContext();
            Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        // Only the league modes (3 and 13) use the layout with the progress overlay. progressText
        // and progressLayout are assigned only here, so only the league paths touch them.
        if (delegate.statType==3 || delegate.statType==13) {
            setContentView(R.layout.leaguestats);
            progressText=(TextView) findViewById(R.id.progressText);
            progressLayout=(RelativeLayout) findViewById(R.id.progLayout);
        }else{
            setContentView(R.layout.friendstats);

        }
        pb = (ProgressBar)findViewById(R.id.pbar);
        statList = (ListView)findViewById(R.id.statlist);
        headerText=(TextView)findViewById(R.id.headerText);
        cbFriends=(CheckBox)findViewById(R.id.cbFriends);

        String txt="";

        // Header text is picked by statType. Type 7 shows the selected club's name, and any value
        // not listed, such as 2, gets the countries-visited text.
        if (delegate.statType==3) txt=(String) (getResources().getText(R.string.completeleagues))+" ("+(String) (getResources().getText(R.string.grounds))+")";
        else if (delegate.statType==13) txt=(String) (getResources().getText(R.string.completeleagues))+" ("+(String) (getResources().getText(R.string.clubs))+")";
        else if (delegate.statType==4) txt=(String) (getResources().getText(R.string.leaguevisits));
        else if (delegate.statType==5) txt=(String) (getResources().getText(R.string.timesseen));
        else if (delegate.statType==6) txt=(String) (getResources().getText(R.string.groundvisits));
        else if (delegate.statType==7) txt=delegate.statSelectedClub.name;
        else if (delegate.statType==0) txt=(String) (getResources().getText(R.string.groundsvisited));
        else if (delegate.statType==1) txt=(String) (getResources().getText(R.string.matchvisits));
        else if (delegate.statType==8) txt=(String) (getResources().getText(R.string.allmymatches));
        else if (delegate.statType==10) txt=(String) (getResources().getText(R.string.mmoneground));
        else if (delegate.statType==11) txt=(String) (getResources().getText(R.string.opponents));
        else txt=(String) (getResources().getText(R.string.countriesvisited));

        headerText.setText(txt);


        // The lists must exist before prepareData, which clears and refills them.
        sortedFriends=new ArrayList<>();
        sortedGrounds=new ArrayList<>();
        sortedMatches =new ArrayList<>();
        sortedLeagues=new ArrayList<>();
        cells=new ArrayList<>();

        // prepareData runs before the adapter is attached so that the first getCount already sees
        // filled lists.
        prepareData();
        mAdapter=new MyAdapter();
        statList.setAdapter(mAdapter);
        statList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only these modes react to taps; any other mode returns at the final else. Modes
                // 3, 13 and 10 can fall through to the FriendStats2Activity launch at the end,
                // while the others start their own screen and return.
                if (delegate.statType==3 || delegate.statType==13 || delegate.statType==5 || delegate.statType==11 || delegate.statType==10 || delegate.statType==6 || delegate.statType==8){
                    if (delegate.statType==3 || delegate.statType==13) {
                        // In the league modes the positions map straight onto sortedLeagues,
                        // because those lists have no header or self row.
                        delegate.statSelectedLeague = sortedLeagues.get(position);
                        delegate.selectedUserID=delegate.gUserDBID;
                        // With the friends box checked, stat2Type becomes 4. If there are friends
                        // whose grounds are not loaded yet, a sequential download starts at friend
                        // 0 and processGrounds opens the next screen when the chain ends.
                        // Otherwise control falls through and opens it at once.
                        if (cbFriends.isChecked()){
                            delegate.stat2Type=4;
                            if (delegate.myFriends.size()>0 && !delegate.friendGroundsLoaded) {
                                loadingFriendIndex=0;
                                getTheGrounds(delegate.myFriends.get(0).DBID);
                                return;
                            }
                        }else{
                            Intent intent = new Intent(FriendStatsActivity.this, UserLeagueActivity.class);
                            startActivity(intent);
                            return;
                        }
                    }
                    else if (delegate.statType==5) {
                        // The position indexes delegate.clubsRankedByTimesSeen, the same list that
                        // getCount and getView use for this mode.
                        delegate.statSelectedClub = delegate.clubsRankedByTimesSeen.get(position);
                        delegate.selectedClub = delegate.statSelectedClub;
                        Intent intent = new Intent(FriendStatsActivity.this, ClubStatsActivity.class);
                        startActivity(intent);
                        return;
                    }
                    else if (delegate.statType==11) {
                        delegate.statSelectedOpponent = delegate.opponents.get(position);
                        Intent intent = new Intent(FriendStatsActivity.this, OpponentStatsActivity.class);
                        startActivity(intent);
                        return;
                    }
                    else if (delegate.statType==10) {
                        // The self row opens the next screen only if the user has at least one
                        // No.1 ground; an empty list makes the tap do nothing.
                        if (position==selfRow) {
                            if (delegate.no1Grounds.size()==0) return;
                            delegate.statSelectedNo1GroundUser=delegate.gUserDBID;
                            delegate.stat2Type=10;
                        }else {
                            Friend f;
                            // Rows after selfRow are shifted by one because the self row takes a
                            // slot. For example, with selfRow 2, position 3 picks
                            // sortedFriends[2].
                            if (position < selfRow) f = sortedFriends.get(position);
                            else f = sortedFriends.get(position - 1);
                            if (f.no1Grounds.size()==0) return;
                            delegate.statSelectedNo1GroundUser=f.DBID;
                            delegate.stat2Type=10;
                        }
                    }
                    else if (delegate.statType==6) {
                        delegate.selectedGround = sortedGrounds.get(position);
                        Intent intent = new Intent(FriendStatsActivity.this, MatchListActivity.class);
                        intent.putExtra("OM", 1);
                        startActivity(intent);
                        return;
                    }
                    else if (delegate.statType==8) {
                        // In mode 8 rows are cells. A header cell opens the year statistics, with
                        // the year parsed from its text, which is the first four characters of the
                        // DB date string set in prepareData. A match cell opens that match's
                        // detail screen.
                        ListCell cell=cells.get(position);
                        if (cell.special){
                            Intent intent = new Intent(FriendStatsActivity.this, YearStatsActivity.class);
                            int year = Integer.parseInt(cell.mainText);
                            intent.putExtra("year", year);
                            intent.putExtra("winterseason", 0);
                            startActivity(intent);
                            return;
                        }else {
                            Match visit = cell.match;
                            delegate.selectedGround = visit.ground;
                            delegate.selectedMatch = visit;
                            Intent intent = new Intent(FriendStatsActivity.this, HistMatchActivity.class);
                            intent.putExtra("PK", 0);
                            intent.putExtra("EK", 1);
                            startActivity(intent);
                            return;
                        }

                    }

                } else return;
                // Reached only from modes 3 and 13 (friends checked, grounds already loaded or no
                // friends) and from mode 10. The clubvisits extra is 0 for statType 3 and 1
                // otherwise.
                Intent intent = new Intent(FriendStatsActivity.this, FriendStats2Activity.class);
                if (delegate.statType==3) intent.putExtra("clubvisits", 0);
                else intent.putExtra("clubvisits", 1);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onResume(){
        super.onResume();

        // The spinner is hidden on every resume; each background task shows it again when it
        // starts.
        pb.setVisibility(View.INVISIBLE);


        // Second initialisation guard, here sending the user to UserDrawerActivity instead of the
        // launch activity.
        if (delegate==null || !delegate.initiated){
            Intent intent = new Intent(this, UserDrawerActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        int uiMode = getResources().getConfiguration().uiMode;

        // Night mode is read from the current configuration's uiMode bits; in dark mode the system
        // bar icons are asked to be light.
        boolean darkMode = ((uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);

        GroundhopperApplication.updateSystemBarIcons(getWindow(),!darkMode,this);

        // The league modes have no export button. They hide the progress overlay and show the
        // friends checkbox, which decides the click path.
        if (delegate.statType==3 || delegate.statType==13){
            exportButton=null;
            progressLayout.setVisibility(View.INVISIBLE);
            cbFriends.setVisibility(View.VISIBLE);
        }
        else{
            // In the other modes the export button is styled and wired up but stays hidden until
            // all matches are downloaded.
            exportButton= (Button) findViewById(R.id.barbutton);
            exportButton.setTextColor(getResources().getColor(R.color.blacklabelcolor));
            exportButton.setTextSize(12);
            exportButton.setOnClickListener(exportMatches);
            exportButton.setVisibility(View.INVISIBLE);

        }

        // The data is rebuilt on each resume so that changes made on other screens to the shared
        // objects show up here.
        int thisStatType=delegate.statType;
        prepareData();
        mAdapter.notifyDataSetChanged();
        // Friend totals are fetched once, only in modes 0 to 2 and only when friends exist;
        // processFriendStats sets friendStatsLoaded after a good parse.
        if (delegate.myFriends.size()>0 && !delegate.friendStatsLoaded && (thisStatType==0 || thisStatType==1 || thisStatType==2) ) loadFriendStats();

        // In mode 8 the paged download starts if it has not finished. If it already finished, the
        // export button is shown right away below.
        if (!delegate.allMatchesDownloaded && thisStatType==8) downloadAllMyMatches();

        if (delegate.allMatchesDownloaded && thisStatType==8){
            exportButton.setEnabled(true);
            exportButton.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Locks the screen to portrait whenever a configuration change arrives.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    /**
     * Builds one line per entry in sortedMatches, which in mode 8 holds every match oldest first,
     * then opens the create-document picker. The file itself is written in onActivityResult.
     */
    View.OnClickListener exportMatches=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            delegate.out2("In exportMatches...");
            pb.setVisibility(View.VISIBLE);

            matchCSVString="";

            for (Match match:sortedMatches){

                // Leading markers are trimmed from info. "n|" or "w|" at the start loses two
                // characters, then a "|" at index 4 makes it drop the first four characters.
                // Example: "w|abcd|x" becomes "abcd|x" and then "|x".
                String s=match.info;
                if (s.length()>0){
                    if (s.indexOf("n|")==0) s=s.substring(2);
                    if (s.indexOf("w|")==0) s=s.substring(2);
                    if (s.indexOf("|")==4) s=s.substring(4);
                }

                // Fields are joined with ':' in this order: DB-format date, ground, home team,
                // away team, home score, away score, attendance and the trimmed info, followed by
                // a newline.
                matchCSVString+=delegate.dateAsDBString(match.date)+":"+match.ground.name+":"+match.homeTeam.name+":"+match.awayTeam.name+":"+match.homeScore+":"+match.awayScore+":"+match.attendance+":"+s+"\n";

            }

            createFileAttachment();

        }
    };

    private void createFileAttachment(){
        // ACTION_CREATE_DOCUMENT lets the user pick where to save. CATEGORY_OPENABLE asks for a
        // URI that can be opened as a stream, and EXTRA_TITLE only suggests the file name.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_TITLE, "Futbology matches.csv");

        startActivityForResult(intent, WRITE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);

        // Only this activity's request with RESULT_OK is handled. On cancel the prepared text is
        // simply not written.
        if (requestCode == WRITE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            if (resultData != null) {
                uri = resultData.getData();
                writeToCSVFile(uri,matchCSVString);
            }
        }

    }

    private void writeToCSVFile(Uri uri,String contents) {

        try {

            pb.setVisibility(View.VISIBLE);

            // The URI from the picker is opened through the content resolver. OutputStreamWriter
            // without a charset uses the platform default encoding.
            OutputStream outputStream = getContentResolver().openOutputStream(uri);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream));
            bw.write(contents);
            bw.flush();
            bw.close();

            pb.setVisibility(View.INVISIBLE);

        } catch (IOException e) {

            // On an IOException the spinner is hidden and the exception's message is shown in the
            // auto-closing error dialog.
            pb.setVisibility(View.INVISIBLE);

            showMsgError(e.getLocalizedMessage());

            e.printStackTrace();

        }

    }

    /**
     * Rebuilds the lists for the current statType. In the friend ranking modes friends are sorted
     * in descending order, and selfRow becomes the first index whose friend value the user's value
     * equals or beats, so the user ranks above a tied friend. Example: friends with 10, 7 and 3
     * grounds and a user with 7 give selfRow 1.
     */
    private void prepareData(){
        // sortedFriends is refilled from delegate.myFriends in every mode, before the mode checks.
        sortedFriends.clear();
        if (delegate!=null && delegate.myFriends!=null) for (Friend f:delegate.myFriends){
            sortedFriends.add(f);
        }

        if (delegate.statType==0){
            Collections.sort(sortedFriends,new compareFriendGroundVisits());
            // Starts at the end of the list, so if no friend is matched or beaten the self row is
            // drawn last.
            selfRow=sortedFriends.size();
            for (Friend f:sortedFriends){
                if (delegate.myGrounds.size()>=f.nGrounds){
                    selfRow=sortedFriends.indexOf(f);
                    break;
                }
            }
        }

        if (delegate.statType==1){
            Collections.sort(sortedFriends,new compareFriendMatchVisits());
            selfRow=sortedFriends.size();
            selfMatchVisits=0;
            // The user's match total is the sum of visited over their grounds, while friends use
            // the server-sent nMatches.
            for(Ground g:delegate.myGrounds){
                selfMatchVisits+=g.visited;
            }
            for (Friend f:sortedFriends){
                if (selfMatchVisits>=f.nMatches){
                    selfRow=sortedFriends.indexOf(f);
                    break;
                }
            }
        }

        if (delegate.statType==2){
            Collections.sort(sortedFriends,new compareFriendCountryVisits());
            selfRow=sortedFriends.size();
            // Distinct countries are counted with contains, so a country is counted once however
            // many of the user's grounds lie in it.
            ArrayList<Country> countries=new ArrayList<>();
            for (Ground g:delegate.myGrounds){
                if (!countries.contains(g.pCountry)) countries.add(g.pCountry);
            }
            selfCountryVisits=countries.size();
            for (Friend f:sortedFriends){
                if (selfCountryVisits>=f.nCountries){
                    selfRow=sortedFriends.indexOf(f);
                    break;
                }
            }
        }

        if (delegate.statType==10){
            Collections.sort(sortedFriends,new compareFriendNo1Grounds());
            selfRow=sortedFriends.size();
            // The user's count is delegate.no1Grounds.size(), compared with each friend's own
            // no1Grounds list.
            int nn=delegate.no1Grounds.size();
            for (Friend f:sortedFriends){
                if (nn>=f.no1Grounds.size()){
                    selfRow=sortedFriends.indexOf(f);
                    break;
                }
            }
        }

        if (delegate.statType==3){
            sortedLeagues.clear();
            for (League l:delegate.leagues.values()){
                // Only leagues with at least one visited ground and a level below 90 are listed.
                if (l.getGroundsVisited()>0 && l.level<90){
                    sortedLeagues.add(l);
                }
            }

            // selfRow here is just the league count; getView returns early in the league modes, so
            // no self row is drawn.
            selfRow=sortedLeagues.size();

            // Sorting also writes each league's visitedFraction, as a side effect of the
            // comparator.
            Collections.sort(sortedLeagues,new compareSelfLeagueVisits());
        }
        if (delegate.statType==13){
            sortedLeagues.clear();
            for (League l:delegate.leagues.values()){
                // Same filter as mode 3 but on clubsVisited, for the club-based completion list.
                if (l.clubsVisited>0 && l.level<90){
                    sortedLeagues.add(l);
                }
            }

            selfRow=sortedLeagues.size();
            delegate.out2("Visited leagues: "+selfRow);


            Collections.sort(sortedLeagues,new compareSelfLeagueClubsVisits());
        }


        if (delegate.statType==4){
            // Friends are ranked by grounds visited in delegate.statSelectedLeague. getCount adds
            // two rows here, one for the country header and one for the self row.
            Collections.sort(sortedFriends,new compareFriendLeagueVisits());
            selfRow=sortedFriends.size();
            for (Friend f:sortedFriends){
                if (delegate.statSelectedLeague.getGroundsVisited()>=f.visitedGroundsInLeague(delegate.statSelectedLeague)){
                    selfRow=sortedFriends.indexOf(f);
                    break;
                }
            }
        }


        if (delegate.statType==6){
            sortedGrounds.clear();
            for (Ground g:delegate.myGrounds){
                sortedGrounds.add(g);
            }
            // Ground ranking has no self row; -1 never equals a row index.
            selfRow=-1;
            Collections.sort(sortedGrounds,new compareMostGroundVisits());
        }

        if (delegate.statType==7){
            sortedMatches.clear();
            for (Ground g:delegate.myGrounds){
                ArrayList<Match> v=g.visits;
                 for (Match visit:v){
                     // Matches are matched to the selected club by reference (==) on homeTeam and
                     // awayTeam, so only the same Club object counts.
                     if (delegate.statSelectedClub ==visit.homeTeam || delegate.statSelectedClub ==visit.awayTeam) {
                         sortedMatches .add(visit);
                     }
                 }

            }
            // Newest first.
            Collections.sort(sortedMatches,new compareMatchDatoerOmvendt());
             selfRow=-1;
        }

        if (delegate.statType==8){
            sortedMatches .clear();
            selfRow=-1;

            cells.clear();
            // With no grounds, or below with no matches, the method returns with cells empty and
            // the list shows nothing.
            if (delegate.myGrounds.size()==0) return;

            for (Ground g:delegate.myGrounds){
                ArrayList<Match> v=g.visits;
                for (Match visit:v){
                    sortedMatches .add(visit);
                }
            }
            // Oldest first, so the year headers come out in ascending order.
            Collections.sort(sortedMatches,new compareMatchDatoer());
            if (sortedMatches.size()==0) return;

            Match firstVisit=sortedMatches.get(0);
            // The year key is the first four characters of dateAsDBString. A header cell is added
            // for the first match's year, and then a new one whenever the key changes.
            String currSecYear=delegate.dateAsDBString(firstVisit.date).substring(0,4);

            ListCell acell=new ListCell();
            acell.mainText=currSecYear;
            acell.special=true;
            cells.add(acell);

            for (Match visit:sortedMatches){
                String lokYear=delegate.dateAsDBString(visit.date).substring(0,4);
                if(!lokYear.equalsIgnoreCase(currSecYear)){

                    ListCell cell=new ListCell();
                    cell.mainText=lokYear;
                    cell.special=true;
                    cells.add(cell);

                    currSecYear=lokYear;
                }

                ListCell cell=new ListCell();
                cell.special=false;
                cell.secondaryText=delegate.dateAsString(visit.date);
                cell.mainText=visit.homeTeam.name+" - "+visit.awayTeam.name;
                cell.numValue=visit.homeScore+" - "+visit.awayScore;
                cell.match =visit;
                cells.add(cell);
            }

            // A backward pass counts match cells since the last header seen. On reaching a header
            // it writes the count into that header and resets. Example: [2019, m, m, 2020, m]
            // gives 2020 the count 1 and 2019 the count 2.
            int c=0;
            for (int i=cells.size()-1;i>=0;i--){
                ListCell cell2=cells.get(i);
                if (cell2.special){
                    cell2.numValue=""+c;
                    c=0;
                }else{
                    c+=1;
                }
            }




        }

        // Modes 5 and 11 draw straight from lists on the application object and have no self row.
        if (delegate.statType==5 || delegate.statType==11) selfRow=-1;

    }

    /**
     * Untitled message with an icon that closes itself after 2000 ms through a Handler on the main
     * thread.
     */
    private void showMsg(String msg){
        final AlertDialog.Builder builder = new AlertDialog.Builder(FriendStatsActivity.this ,5);
        builder.setTitle("")
                .setMessage(msg)
                .setIcon(R.drawable.mygroundsround64)
        ;

        final AlertDialog dialog = builder.create();
        dialog.show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        }, 2000);
    }

    /**
     * Same auto-close as showMsg, but the text is shown as the dialog title with the alert icon.
     */
    private void showMsgError(String msg){
        final AlertDialog.Builder builder = new AlertDialog.Builder(FriendStatsActivity.this ,2);
        builder.setTitle(msg)
                .setIcon(R.drawable.alert)
        ;

        final AlertDialog dialog = builder.create();
        dialog.show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        }, 2000);
    }


    protected void downloadAllMyMatches(){
        // Guard so a finished download is never repeated, including when processDownloadedGrounds
        // calls back in for the next page.
        if (delegate.allMatchesDownloaded) return;

        pb.setVisibility(View.VISIBLE);
        String of=offset+"";
        String lmt=limit+"";
        // Arguments go in the order the task reads them: user id, session id, offset and limit,
        // all as strings.
        new DownloadGroundsTask().execute(delegate.gUserDBID,delegate.gUserSID,of,lmt);
    }


    private void processDownloadedGrounds(String result){
        // The task can finish after the user has left; touching views of a finishing or destroyed
        // activity is skipped.
        if (FriendStatsActivity.this.isFinishing() || FriendStatsActivity.this.isDestroyed()) return;

        JSONObject contactObject;

        int count=0;

        // Any response containing "error", including the task's own "error" on an exception, stops
        // the chain without setting allMatchesDownloaded, so a later onResume continues from the
        // current offset.
        if ((result.contains("error"))){
            pb.setVisibility(View.INVISIBLE);
            return;
        }


        try {
            JSONObject jsonObj = new JSONObject(result);

            // Each top-level key holds one record object, which is handed back as JSON text to
            // parseMatchDBRecord with the flag true. count tracks how many records this batch
            // held.
            for(Iterator iterator = jsonObj.keys(); iterator.hasNext();) {
                String key = (String)iterator.next();

                count+=1;

                contactObject = jsonObj.getJSONObject(key);

                String vstring=contactObject.toString();

                delegate.parseMatchDBRecord(vstring,true);
            }


        }
        catch (Exception e)
        {
            // A malformed response ends the chain without marking the download complete.
            return;
        }

        // a full batch means there may be more matches to fetch
        if (count==limit){
            // Example with limit 100: a batch of 100 moves the offset to 100 and fetches again,
            // while a batch of 37 ends the loop. An exact multiple ends with one more request that
            // returns 0 records.
            offset+=limit;
            downloadAllMyMatches();

        }else{
            pb.setVisibility(View.INVISIBLE);

            // Marking completion before prepareData lets onResume skip the download and show the
            // export button next time.
            delegate.allMatchesDownloaded=true;
            prepareData();
            mAdapter.notifyDataSetChanged();

            // Only mode 8 starts this download, and onResume assigns exportButton in that mode.
            exportButton.setVisibility(View.VISIBLE);
            exportButton.setEnabled(true);

        }

    }

    /**
     * Posts the paging request and returns the raw response body, or the string "error" on any
     * exception.
     */
    private class DownloadGroundsTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... params) {
            try {
                URL url = new URL("https://api.sample-app.example/getuservisitsbatch2");
                // LinkedHashMap keeps the insertion order, so the form fields are sent in the
                // order they are put.
                Map<String,Object> text=new LinkedHashMap<>();
                text.put("gUserDBID",params[0]);
                text.put("gSID",params[1]);
                text.put("of",params[2]);
                text.put("lmt",params[3]);
                text.put("gf","json");
                StringBuilder postData=new StringBuilder();
                for (Map.Entry<String,Object> param :text.entrySet()){
                    // Builds an application/x-www-form-urlencoded body, with each key and value
                    // UTF-8 encoded and pairs joined by '&'.
                    if (postData.length()!=0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()),"UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                // Content-Length is the byte length of the UTF-8 body, not its character count.
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);

                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                StringBuilder sb = new StringBuilder();
                // Reads the whole reply one character at a time until read returns -1.
                for (int c; (c = in.read()) >= 0;) sb.append((char)c);
                String response = sb.toString();
                return response;

            } catch (Exception e) {
                return "error";  }

        }
        /**
         * onPostExecute runs on the UI thread, so the handler may touch views.
         */
        protected void onPostExecute(String result) {
            processDownloadedGrounds(result);
        }
    }

    protected void loadFriendStats(){
        pb.setVisibility(View.VISIBLE);
        // Only the user id and session id are sent; the reply covers all friends at once.
        new LoadFriendStatsTask().execute(delegate.gUserDBID,delegate.gUserSID);
    }


    private void processFriendStats(String result){
        if (FriendStatsActivity.this.isFinishing() || FriendStatsActivity.this.isDestroyed()) return;

        pb.setVisibility(View.INVISIBLE);

        // This exact server text, compared ignoring case, is shown as an error. Other failures
        // return quietly.
        if (result.equalsIgnoreCase("Server authentication error!")){
            showMsgError(result);
            return;
        }

        // An empty reply or an empty JSON object leaves the totals unchanged and friendStatsLoaded
        // unset, so the next resume asks again.
        if (result.length()==0) {
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(result);

            if (jsonObj.length()==0)
            {
                return;
            }

            for(Iterator iterator = jsonObj.keys(); iterator.hasNext();) {
                String key = (String)iterator.next();
                // Each key is a friend DBID and each value is "grounds,matches,countries", for
                // example "12,40,3". Unknown IDs are skipped.
                String value=jsonObj.getString(key);

                Friend tempFriend=delegate.getFriendByDBID(key);
                if (tempFriend!=null){
                    String[] parts=value.split(",");
                    tempFriend.nGrounds=Integer.parseInt(parts[0]);
                    tempFriend.nMatches=Integer.parseInt(parts[1]);
                    tempFriend.nCountries=Integer.parseInt(parts[2]);
                }

            }


        }
        catch (Exception e)
        {
            // A non-numeric part or a non-JSON reply such as "error" ends here without setting the
            // flag.
            return;
        }

        // After the flag is set, onResume stops fetching, and the ranking is rebuilt with the new
        // totals.
        delegate.friendStatsLoaded=true;
        prepareData();
        mAdapter.notifyDataSetChanged();
    }


    private class LoadFriendStatsTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            try {

                URL url = new URL("https://api.sample-app.example/loadfriendstats");
                Map<String,Object> text=new LinkedHashMap<>();
                text.put("gUserDBID",params[0]);
                text.put("gSID",params[1]);
                text.put("gf","json");
                StringBuilder postData=new StringBuilder();
                for (Map.Entry<String,Object> param :text.entrySet()){
                    if (postData.length()!=0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()),"UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);

                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0;) sb.append((char)c);
                String response = sb.toString();
                return response;

            } catch (Exception e) {
                return "error"; }

        }
        protected void onPostExecute(String result) {
            processFriendStats(result);
        }
    }

    /**
     * key must be the DBID of the friend at loadingFriendIndex, because processGrounds stores the
     * results on myFriends.get(loadingFriendIndex). Only str2 reaches the screen: a newline plus
     * the trimmed first name, or the last name when the first name is null.
     */
    protected void getTheGrounds(String key){

        String str=(String) (getResources().getText(R.string.downloadgroundspd));
        Friend f=delegate.myFriends.get(loadingFriendIndex);

        str=(String) (getResources().getText(R.string.downloading));

        String str2=(String) (getResources().getText(R.string.sgrounds));
        String thename=f.firstName;
        if (thename==null)thename=f.lastName;
        str2="\n"+delegate.trimws(thename);
        progressText.setText(str2);
        // Shows the overlay, which exists only in the league layout; this chain starts only from
        // the league click path.
        progressLayout.setVisibility(View.VISIBLE);
        pb.setVisibility(View.VISIBLE);

        GetGroundsTask st =new GetGroundsTask ();
        st.execute(delegate.gUserDBID,delegate.gUserSID,key);
    }
    /**
     * Same POST pattern as the other tasks, sending the friend's id as bioID. Exceptions are
     * logged through out2 before "error" is returned.
     */
    private class GetGroundsTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... params) {
            try {
                URL url = new URL("https://api.sample-app.example/userbio2extclubs");
                Map<String,Object> text=new LinkedHashMap<>();
                text.put("gUserDBID",params[0]);
                text.put("gSID",params[1]);
                text.put("bioID",params[2]);
                text.put("gf","json");
                StringBuilder postData=new StringBuilder();
                for (Map.Entry<String,Object> param :text.entrySet()){
                    if (postData.length()!=0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()),"UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                conn.setConnectTimeout(60000);

                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
                Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) >= 0;) sb.append((char)c);
                String response = sb.toString();
                return response;

            } catch (Exception e) {
                delegate.out2(e.toString());
                return "error";  }

        }
        protected void onPostExecute(String result) {
            processGrounds(result);
        }
    }

    private void processGrounds(String result){
        // Also hides the overlay and spinner for each friend, even though getTheGrounds shows them
        // again for the next one.
        if (FriendStatsActivity.this.isFinishing() || FriendStatsActivity.this.isDestroyed()) return;

        progressLayout.setVisibility(View.INVISIBLE);
        pb.setVisibility(View.INVISIBLE);

        if (result.equalsIgnoreCase("Server authentication error!")){
            showMsgError(result);
            return;
        }

        // An empty reply or an empty object shows the failedbio message and stops the chain, so
        // friendGroundsLoaded stays unset.
        if (result.length()==0) {
            showMsgError((String) (getResources().getText(R.string.failedbio)));
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(result);

            if (jsonObj.length()==0)
            {
                showMsgError((String) (getResources().getText(R.string.failedbio)));
                return;
            }

            Friend currFriend=delegate.myFriends.get(loadingFriendIndex);

            try{
                // gstring is a comma-separated list of "groundID:visitCount" pairs, for example
                // "g1:3,g2:1,". Empty parts, such as one after a trailing comma, are skipped.
                String gstring = jsonObj.getString("gstring");
                String[] parts=gstring.split(",");
                for (String p:parts){
                    if (p.length()==0) continue;
                    String[] parts2=p.split(":");
                    String groundID=parts2[0];
                    int visitCount=Integer.parseInt(parts2[1]);
                    currFriend.addGround(delegate.grounds.get(groundID),visitCount);
                    // groundsLoaded is set only when at least one non-empty pair was read.
                    currFriend.groundsLoaded=true;
                }
                String countryClubs=jsonObj.getString("cc");
                // The cc field holds the club visit data, which delegate.processClubVisits parses
                // for this friend.
                delegate.processClubVisits(countryClubs,currFriend);
            }
            catch (Exception e)
            {
                delegate.out2("EXCEPTION!");
                delegate.out2(e.toString());
                // A missing field or a bad number logs and stops the chain for all the friends
                // still left.
                return;
            }
        }
        catch (Exception e)
        {
            return;
        }

        // After a success the chain moves to the next friend in order. After the last one it sets
        // the shared flag so later taps skip the download, then opens the next screen with the
        // same clubvisits rule as the click handler.
        loadingFriendIndex+=1;

        if (loadingFriendIndex<delegate.myFriends.size()){
            getTheGrounds(delegate.myFriends.get(loadingFriendIndex).DBID);
        }else{
            delegate.friendGroundsLoaded=true;
            Intent intent = new Intent(FriendStatsActivity.this, FriendStats2Activity.class);
            if (delegate.statType==3) intent.putExtra("clubvisits", 0);
            else intent.putExtra("clubvisits", 1);
            startActivity(intent);


        }

    }

    /**
     * Descending by nGrounds: returning 1 when the first value is smaller puts larger counts
     * first.
     */
    protected class compareFriendGroundVisits  implements Comparator<Friend> {
        @Override
        public int compare(Friend t,Friend t2) {
            int val1=t.nGrounds;
            int val2=t2.nGrounds;
            if (val1<val2) return 1;
            else if (val1>val2) return -1;
            else return 0;
        }
    }

    protected class compareSelfLeagueVisits implements Comparator<League> {
        @Override
        public int compare(League t,League t2) {

            // Orders leagues by the share of grounds visited, highest first. For example, 3 of 4
            // (0.75) comes before 2 of 5 (0.4).
            float f1=(float)t.getGroundsVisited()/(float)t.groundIDs.size();
            float f2=(float)t2.getGroundsVisited()/(float)t2.groundIDs.size();

            // The comparator also stores each fraction on the league, so visitedFraction holds the
            // latest value computed during sorting.
            t.visitedFraction=f1;
            t2.visitedFraction=f2;

            if (f1<f2) return 1;
            else if (f1>f2) return -1;
            else {
                // Equal fractions are ordered by country dbID ascending, and within one country
                // the lower level comes first.
                if (t.pCountry.dbID.equalsIgnoreCase(t2.pCountry.dbID)){
                    if (t.level<t2.level) return -11;
                    else if (t.level>t2.level) return 1;
                    else return 0;
                }else{
                    return t.pCountry.dbID.compareTo(t2.pCountry.dbID);
                }
            }
        }
    }
    protected class compareSelfLeagueClubsVisits implements Comparator<League> {
        @Override
        public int compare(League t, League t2) {

            // Same ordering as compareSelfLeagueVisits, but on the share of clubs visited,
            // clubsVisited over clubIDs.size().
            float f1=(float)t.clubsVisited/(float)t.clubIDs.size();
            float f2=(float)t2.clubsVisited/(float)t2.clubIDs.size();

            t.visitedFraction=f1;
            t2.visitedFraction=f2;

            if (f1<f2) return 1;
            else if (f1>f2) return -1;
            else {
                if (t.pCountry.dbID.equalsIgnoreCase(t2.pCountry.dbID)){
                    if (t.level<t2.level) return -11;
                    else if (t.level>t2.level) return 1;
                    else return 0;
                }else{
                    return t.pCountry.dbID.compareTo(t2.pCountry.dbID);
                }
            }
        }
    }

    protected class compareFriendMatchVisits  implements Comparator<Friend> {
        @Override
        public int compare(Friend t,Friend t2) {
            // Descending by the server-sent nMatches.
            int val1=t.nMatches;
            int val2=t2.nMatches;
            if (val1<val2) return 1;
            else if (val1>val2) return -1;
            else return 0;
        }
    }

    protected class compareFriendCountryVisits  implements Comparator<Friend> {
        @Override
        public int compare(Friend t,Friend t2) {
            // Descending by nCountries.
            int val1=t.nCountries;
            int val2=t2.nCountries;
            if (val1<val2) return 1;
            else if (val1>val2) return -1;
            else return 0;
        }
    }

    protected class compareFriendNo1Grounds implements Comparator<Friend> {
        @Override
        public int compare(Friend t,Friend t2) {
            // Descending by the size of each friend's No.1 ground list.
            int val1=t.no1Grounds.size();
            int val2=t2.no1Grounds.size();
            if (val1<val2) return 1;
            else if (val1>val2) return -1;
            else return 0;
        }
    }

    protected class compareFriendLeagueVisits implements Comparator<Friend> {
        @Override
        public int compare(Friend t,Friend t2) {
            // Reads delegate.statSelectedLeague on every comparison, so the league must not change
            // during a sort.
            int val1=t.visitedGroundsInLeague(delegate.statSelectedLeague);
            int val2=t2.visitedGroundsInLeague(delegate.statSelectedLeague);
            if (val1<val2) return 1;
            else if (val1>val2) return -1;
            else return 0;
        }
    }

    protected class compareMostGroundVisits implements Comparator<Ground> {
        @Override
        public int compare(Ground t,Ground t2) {
            // Descending by the ground's visited count.
            int val1=t.visited;
            int val2=t2.visited;
            if (val1<val2) return 1;
            else if (val1>val2) return -1;
            else return 0;
        }
    }

    protected class compareMatchDatoerOmvendt implements Comparator<Match> {
        @Override
        public int compare(Match t,Match t2) {
            // Date order reversed by negating compareTo, so the newest match comes first.
            return t.date.compareTo(t2.date)*-1;
        }
    }

    protected class compareMatchDatoer implements Comparator<Match> {
        @Override
        public int compare(Match t,Match t2) {
            // Natural date order, oldest first.
            return t.date.compareTo(t2.date);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {


    }
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

    }


    /**
     * Inflates a fresh view for every row and ignores convertView, so no per-row state, such as a
     * colour filter, carries over between rows.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            // Row count per mode. Mode 4 adds a header and a self row, and the default modes (0,
            // 1, 2 and 10) add one self row.
            if (delegate.statType==3 || delegate.statType==13) return sortedLeagues.size();
            if (delegate.statType==4) return sortedFriends.size()+2;
            if (delegate.statType==5) return delegate.clubsRankedByTimesSeen.size();
            if (delegate.statType==11) return delegate.opponents.size();
            if (delegate.statType==6) return sortedGrounds.size();
            if (delegate.statType==7) return sortedMatches.size();
            if (delegate.statType==8) return cells.size();
            return sortedFriends.size()+1;
        }

        public String getItem(int position) {
            // Clicks work from positions and the activity's lists, not from getItem.
            return "";
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v ;

            if (delegate.statType==3){
                // League completion row showing the league name in upper case, a country flag and
                // "visited/total" grounds.
                v = mInflater.inflate(R.layout.statcountrycell, parent, false);

                final League league=sortedLeagues.get(position);
                Country country=league.pCountry;
                TextView clubName=(TextView) v.findViewById(R.id.countryname);
                clubName.setText(league.name.toUpperCase());
                clubName.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                ImageView flagView=(ImageView) v.findViewById(R.id.flag);
                String fileName = "c"+country.dbID;
                int id = -1;
                // The flag drawable is looked up by reflection on the R.drawable field named "c"
                // plus the country dbID. A missing field leaves id at -1 and keeps the layout's
                // image.
                try{id = R.drawable.class.getField(fileName).getInt(null);}
                catch(Exception e)
                {
                }
                if (id>-1) flagView.setImageResource(id);

                TextView visitedLabel= (TextView) v.findViewById(R.id.visitlabel);
                visitedLabel.setText(""+league.getGroundsVisited()+"/"+""+league.groundIDs.size());
                visitedLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                // Rows alternate between two colours by position parity.
                if (position % 2 != 0) v.setBackgroundColor(getResources().getColor(R.color.row1color));
                else v.setBackgroundColor(getResources().getColor(R.color.row2color));


                // A fully visited league overrides the stripe with white text on a fixed colour.
                if (league.getGroundsVisited()==league.groundIDs.size()){
                    visitedLabel.setTextColor(Color.WHITE);
                    clubName.setTextColor(Color.WHITE);
                    v.setBackgroundColor(Color.parseColor("#007d5c"));
                }



                return v;            }

            if (delegate.statType==13){
                v = mInflater.inflate(R.layout.statcountrycell, parent, false);

                final League league=sortedLeagues.get(position);
                Country country=league.pCountry;
                TextView clubName=(TextView) v.findViewById(R.id.countryname);
                clubName.setText(league.name.toUpperCase());
                clubName.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                ImageView flagView=(ImageView) v.findViewById(R.id.flag);
                String fileName = "c"+country.dbID;
                int id = -1;
                try{id = R.drawable.class.getField(fileName).getInt(null);}
                catch(Exception e)
                {
                }
                if (id>-1) flagView.setImageResource(id);

                TextView visitedLabel= (TextView) v.findViewById(R.id.visitlabel);
                // Same row as mode 3, but the counts are clubsVisited over clubIDs.size().
                visitedLabel.setText(league.clubsVisited+"/"+league.clubIDs.size());
                visitedLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                if (position % 2 != 0) v.setBackgroundColor(getResources().getColor(R.color.row1color));
                else v.setBackgroundColor(getResources().getColor(R.color.row2color));


                if (league.clubsVisited==league.clubIDs.size()){
                    visitedLabel.setTextColor(Color.WHITE);
                    clubName.setTextColor(Color.WHITE);
                    v.setBackgroundColor(Color.parseColor("#007d5c"));
                }



                return v;            }


            // In mode 4 the first row is a header with the selected league's country; its visits
            // label is hidden. The other positions fall through to the ranking row below.
            if (delegate.statType==4 && position==0){
                v = mInflater.inflate(R.layout.countryheader3, parent, false);

                Country country=delegate.statSelectedLeague.pCountry;
                TextView clubName=(TextView) v.findViewById(R.id.countryheadername);
                clubName.setText(country.name.toUpperCase());
                clubName.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                TextView visitsLabel=(TextView) v.findViewById(R.id.countryvisits);
                visitsLabel.setVisibility(View.INVISIBLE);

                return v;

            }

            if (delegate.statType==7){
                v = mInflater.inflate(R.layout.matchpiccell3, parent, false);

                final Match match=sortedMatches.get(position);

                TextView dateLabel= (TextView) v.findViewById(R.id.matchdatelabel);
                // The date uses the default locale with the full weekday and month name.
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM yyyy");
                dateLabel.setText(sdf.format(match.date));
                dateLabel.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));

                TextView groundLabel=(TextView) v.findViewById(R.id.groundlabel);
                groundLabel.setText(match.ground.name);
                groundLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                // The stored team name strings are used when no Club object is linked.
                String hstr=match.homeTeamName;
                if (match.homeTeam !=null) {
                    hstr= match.homeTeam.name;
                }

                String astr=match.awayTeamName;
                if (match.awayTeam !=null) {
                    astr= match.awayTeam.name;
                }

                TextView homeTeamLabel= (TextView) v.findViewById(R.id.hometeamlabel);
                homeTeamLabel.setText(hstr);
                homeTeamLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                TextView awayTeamLabel= (TextView) v.findViewById(R.id.awayteamlabel);
                awayTeamLabel.setText(astr);
                awayTeamLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                TextView homeScoreLabel= (TextView) v.findViewById(R.id.homescorelabel);
                homeScoreLabel.setText(""+match.homeScore);
                homeScoreLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                TextView awayScoreLabel= (TextView) v.findViewById(R.id.awayscorelabel);
                awayScoreLabel.setText(""+match.awayScore);
                awayScoreLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                if (position % 2 != 0) v.setBackgroundColor(getResources().getColor(R.color.row1color));
                else v.setBackgroundColor(getResources().getColor(R.color.row2color));

                ImageView iv=(ImageView) v.findViewById(R.id.matchpic);

                String serverURL="https://photos.sample-app.example/"+match.matchVisitDBID+".jpg";

                // A match without its own photo falls back to the ground's image, which is then
                // shown in grayscale by setting saturation to 0.
                if (!match.hasPicture) serverURL="https://venues.sample-app.example/"+match.ground.dbID+".jpg";
                Glide.with(getApplicationContext()).load(serverURL).into(iv);

                if (!match.hasPicture){
                    ColorMatrix mx = new ColorMatrix();
                    mx.setSaturation(0);
                    iv.setColorFilter(new ColorMatrixColorFilter(mx));
                }


                Club hpic=match.homeTeam;
                // Clubs added by the user get no logo. National teams show a country flag from
                // drawables, and other clubs load a remote icon with a default placeholder.
                if (hpic!=null && !hpic.addedByUser) {
                    if (hpic.nationalTeam) {
                        String fileName= "c"+delegate.getNKCountry(hpic.nk).dbID;
                        iv=(ImageView) v.findViewById(R.id.hometeamlogo);
                        int id = -1;
                        try{id = R.drawable.class.getField(fileName).getInt(null);}
                        catch(Exception e)
                        {
                        }
                        if (id>-1) iv.setImageResource(id);
                    }
                    else{
                        iv=(ImageView) v.findViewById(R.id.hometeamlogo);
                        serverURL="https://icons.sample-app.example/"+hpic.dbID+".png";
                        Glide.with(getApplicationContext()).load(serverURL).placeholder(R.drawable.defaultclublogo).into(iv);
                    }
                }
                Club apic=match.awayTeam;
                if (apic!=null && !apic.addedByUser) {
                    if (apic.nationalTeam) {
                        String fileName= "c"+delegate.getNKCountry(apic.nk).dbID;
                        iv=(ImageView) v.findViewById(R.id.awayteamlogo);
                        int id = -1;
                        try{id = R.drawable.class.getField(fileName).getInt(null);}
                        catch(Exception e)
                        {
                        }
                        if (id>-1) iv.setImageResource(id);
                    }
                    else {
                        iv=(ImageView) v.findViewById(R.id.awayteamlogo);
                        serverURL="https://icons.sample-app.example/"+apic.dbID+".png";
                        Glide.with(getApplicationContext()).load(serverURL).placeholder(R.drawable.defaultclublogo).into(iv);
                    }
                }

                ImageView bimv0=(ImageView) v.findViewById(R.id.mvbadge0);
                ImageView bimv1=(ImageView) v.findViewById(R.id.mvbadge1);
                ImageView bimv2=(ImageView) v.findViewById(R.id.mvbadge2);
                ImageView bimv3=(ImageView) v.findViewById(R.id.mvbadge3);

                bimv0.setVisibility(View.GONE);
                bimv1.setVisibility(View.GONE);
                bimv2.setVisibility(View.GONE);
                bimv3.setVisibility(View.GONE);

                // Up to four badges come from the comma-separated badgeString. Parts past the
                // fourth leave bimv null and are skipped.
                if (match.badgeString.length()>0){
                    String[] parts=match.badgeString.split(",");
                    for (int k=0;k<parts.length;k++){
                        ImageView bimv=null;
                        switch (k){
                            case 0:
                                bimv=bimv0;
                                break;
                            case 1:
                                bimv=bimv1;
                                break;
                            case 2:
                                bimv=bimv2;
                                break;
                            case 3:
                                bimv=bimv3;
                                break;
                        }
                        if (bimv!=null){
                            bimv.setVisibility(View.VISIBLE);
                            // Each badge code is turned by badgeValueString into the name used in
                            // the icon path.
                            String badgeName=delegate.badgeValueString(parts[k]);
                            serverURL="https://icons.sample-app.example/b"+badgeName+".png";
                            Glide.with(getApplicationContext()).load(serverURL).into(bimv);

                        }

                    }
                }

                return v;
            }

            if (delegate.statType==8){
                ListCell theCell=cells.get(position);
                // Header cells show the year and the match count that prepareData wrote into
                // numValue.
                if (theCell.special){
                        v = mInflater.inflate(R.layout.countryheader3, parent, false);

                        TextView clubName=(TextView) v.findViewById(R.id.countryheadername);
                        clubName.setText(theCell.mainText);
                        clubName.setTextColor(getResources().getColor(R.color.headerlabelcolor));

                        TextView visitsLabel=(TextView) v.findViewById(R.id.countryvisits);
                        visitsLabel.setText(theCell.numValue);
                        visitsLabel.setTextColor(getResources().getColor(R.color.headerlabelcolor));

                        v.setBackgroundColor(getResources().getColor(R.color.headercolor));

                        return v;
                }else{

                    v = mInflater.inflate(R.layout.matchcellcamera, parent, false);

                    TextView flbl= (TextView) v.findViewById(R.id.matchdatelabel);
                    flbl.setText(theCell.secondaryText);
                    flbl.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));

                    TextView labelField=(TextView) v.findViewById(R.id.matchteamslabel);
                    labelField.setText(theCell.mainText);
                    labelField.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                    labelField=(TextView) v.findViewById(R.id.matchscorelabel);
                    labelField.setText(theCell.numValue);
                    labelField.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                    if (position % 2 != 0) v.setBackgroundColor(getResources().getColor(R.color.row1color));
                    else v.setBackgroundColor(getResources().getColor(R.color.row2color));

                    // The match whose visit id equals delegate.bestMatchID gets a fixed highlight
                    // colour instead of the stripe.
                    if (theCell.match.matchVisitDBID.equalsIgnoreCase(delegate.bestMatchID)) v.setBackgroundColor(Color.parseColor("#ffe4c4"));

                    ImageView cameraicon=(ImageView) v.findViewById(R.id.cameraicon);
                    // The camera icon is shown only when the match has its own picture.
                    if (!theCell.match.hasPicture) cameraicon.setVisibility(View.INVISIBLE);
                    else cameraicon.setVisibility(View.VISIBLE);

                    return v;

                }


            }


            // Club ranking by timesSeen, from the application's clubsRankedByTimesSeen list in its
            // given order.
            if (delegate.statType==5){
                v = mInflater.inflate(R.layout.rankcell4, parent, false);

                ImageView flagView=(ImageView) v.findViewById(R.id.flagicon);

                TextView nameLabel=(TextView) v.findViewById(R.id.namelabel);
                TextView vLabel=(TextView) v.findViewById(R.id.numberlabel);

                Club rankedClub=delegate.clubsRankedByTimesSeen.get(position);

                nameLabel.setText(rankedClub.name);
                vLabel.setText(Integer.toString(rankedClub.timesSeen));

                nameLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                vLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                // National teams show the flag of the country found through getNKCountry, and
                // other clubs a remote logo with a placeholder.
                if (rankedClub.nationalTeam){

                    String fileName= "c"+delegate.getNKCountry(rankedClub.nk).dbID;
                    int id = -1;
                    try{id = R.drawable.class.getField(fileName).getInt(null);}
                    catch(Exception e)
                    {
                    }
                    if (id>-1) flagView.setImageResource(id);

                } else {
                    String serverURL="https://icons.sample-app.example/"+rankedClub.dbID+".png";
                    Glide.with(getApplicationContext()).load(serverURL).placeholder(R.drawable.defaultclublogo).into(flagView);
                }

                if (position % 2 != 0) v.setBackgroundColor(getResources().getColor(R.color.row1color));
                else v.setBackgroundColor(getResources().getColor(R.color.row2color));

                return v;            }

            // Opponent ranking showing oppcount, drawn the same way as the mode 5 rows.
            if (delegate.statType==11){
                v = mInflater.inflate(R.layout.rankcell4, parent, false);

                ImageView flagView=(ImageView) v.findViewById(R.id.flagicon);


                TextView nameLabel=(TextView) v.findViewById(R.id.namelabel);
                TextView vLabel=(TextView) v.findViewById(R.id.numberlabel);

                nameLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                vLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                Club rankedClub=delegate.opponents.get(position);

                nameLabel.setText(rankedClub.name);
                vLabel.setText(Integer.toString(rankedClub.oppcount));

                if (rankedClub.nationalTeam){

                    String fileName= "c"+delegate.getNKCountry(rankedClub.nk).dbID;
                    int id = -1;
                    try{id = R.drawable.class.getField(fileName).getInt(null);}
                    catch(Exception e)
                    {
                    }
                    if (id>-1) flagView.setImageResource(id);

                } else {
                    String serverURL="https://icons.sample-app.example/"+rankedClub.dbID+".png";
                    Glide.with(getApplicationContext()).load(serverURL).placeholder(R.drawable.defaultclublogo).into(flagView);
                }

                if (position % 2 != 0) v.setBackgroundColor(getResources().getColor(R.color.row1color));
                else v.setBackgroundColor(getResources().getColor(R.color.row2color));

                return v;            }

            // Ground ranking showing visited and the flag of the ground's country.
            if (delegate.statType==6){
                v = mInflater.inflate(R.layout.rankcell4, parent, false);

                ImageView flagView=(ImageView) v.findViewById(R.id.flagicon);


                TextView nameLabel=(TextView) v.findViewById(R.id.namelabel);
                TextView vLabel=(TextView) v.findViewById(R.id.numberlabel);

                nameLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                vLabel.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                Ground rankedGround=sortedGrounds.get(position);

                nameLabel.setText(rankedGround.name);
                vLabel.setText(Integer.toString(rankedGround.visited));

                String fileName = "c"+rankedGround.pCountry.dbID;
                int id = -1;
                try{id = R.drawable.class.getField(fileName).getInt(null);}
                catch(Exception e)
                {
                }
                if (id>-1) flagView.setImageResource(id);

                if (position % 2 != 0) v.setBackgroundColor(getResources().getColor(R.color.row1color));
                else v.setBackgroundColor(getResources().getColor(R.color.row2color));

                return v;            }

            // Ranking row for modes 0, 1, 2, 4 and 10, mixing friends with the user's self row.
            v = mInflater.inflate(R.layout.statscell1, parent, false);
            TextView stat1Name=(TextView) v.findViewById(R.id.stat1name);
            TextView statValue=(TextView) v.findViewById(R.id.statvalue);

            int r=position;
            // Mode 4 subtracts the header row, so for example position 1 becomes r 0.
            if (delegate.statType==4 && r>0) r-=1;

            String fname="";
            // The self row shows the user's value for the current mode, on a fixed highlight
            // colour with black text.
            if (r==selfRow){ // self
                fname=delegate.trimws(delegate.gUserFirstName+" "+delegate.gUserLastName);
                if (delegate.statType==0) statValue.setText(Integer.toString(delegate.myGrounds.size()));
                if (delegate.statType==1) statValue.setText(Integer.toString(selfMatchVisits));
                if (delegate.statType==2) statValue.setText(Integer.toString(selfCountryVisits));
                if (delegate.statType==4) statValue.setText(Integer.toString(delegate.statSelectedLeague.getGroundsVisited()));
                if (delegate.statType==10) statValue.setText(Integer.toString(delegate.no1Grounds.size()));

                v.setBackgroundColor(Color.parseColor("#afffff"));
                stat1Name.setTextColor(Color.BLACK);
                statValue.setTextColor(Color.BLACK);
            }else{
                Friend f;
                // Rows past selfRow read one index back because the self row takes a slot, the
                // same shift the click handler uses.
                if (r<selfRow) f=sortedFriends.get(r);
                else f=sortedFriends.get(r-1);

                fname=delegate.trimws(f.firstName+" "+f.lastName);

                if (delegate.statType==0) statValue.setText(Integer.toString(f.nGrounds));
                if (delegate.statType==1) statValue.setText(Integer.toString(f.nMatches));
                if (delegate.statType==2) statValue.setText(Integer.toString(f.nCountries));
                if (delegate.statType==4) statValue.setText(Integer.toString(f.visitedGroundsInLeague(delegate.statSelectedLeague)));
                if (delegate.statType==10) statValue.setText(Integer.toString(f.no1Grounds.size()));
                // Striping here uses r, so in mode 4 the header row does not shift the pattern.
                if (r % 2 != 0) v.setBackgroundColor(getResources().getColor(R.color.row1color));
                else v.setBackgroundColor(getResources().getColor(R.color.row2color));
            }

            // Long names get smaller text: over 30 characters use 14, over 25 use 16, and over 20
            // use 18. Shorter names keep the layout's size.
            if (fname.length()>30) stat1Name.setTextSize(14);
            else if (fname.length()>25) stat1Name.setTextSize(16);
            else if (fname.length()>20) stat1Name.setTextSize(18);

            stat1Name.setText(fname);

            return v;
        }

    }

}
