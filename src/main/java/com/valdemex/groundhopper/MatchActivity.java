/*
 * Shows one match visit at the selected ground as a fixed nine-row list and lets the user view,
 * edit, save or delete it. All shared state lives on the application object (delegate):
 * selectedMatch, selectedGround, newVisit and editPreviousVisit choose the mode, and the picker
 * screens opened from row taps write into selectedMatch, which onResume then redraws. The
 * title-bar button acts on editIt and deleteIt: it switches an existing visit into edit mode,
 * offers Delete until the next resume, and otherwise saves. Save and delete run as background form
 * posts whose replies are handled on the UI thread, which updates ground visits, my grounds and
 * club tallies and then finishes the activity.
 */
package com.valdemex.groundhopper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.League;
import com.valdemex.ghlib.Match;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class MatchActivity extends AppCompatActivity {

    private MyAdapter mAdapter;
    private ListView matchList;
    /**
     * True while the rows can be edited: row taps open pickers and the row arrows are shown.
     */
    private Boolean editIt;
    /**
     * True right after Edit is pressed on an existing visit, so the bar button reads Delete;
     * onResume clears it when editPreviousVisit is set, turning the button into Save.
     */
    private Boolean deleteIt;
    private View thisView;
    private Dialog mDialog;
    /**
     * Application object holding the selections and flags that this screen and the picker screens
     * share.
     */
    private GroundhopperApplication delegate;
    /**
     * Assigned each time the adapter draws row 0, so it is only usable once the list has been laid
     * out; saveMatch disables it while a save is checked or sent.
     */
    private Button barButton;
    /**
     * Non-cancelable spinner shown while a save or delete request is in flight and dismissed in
     * the response handlers.
     */
    private ProgressDialog pd;

    // state is not restored
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        ;
    }

    // state is not saved
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.match);
        deleteIt=false;
        editIt = false;
        pd = new ProgressDialog(this);
        delegate = (GroundhopperApplication) getApplicationContext();
        // When the application object reports it is not initiated, the app's launch activity is
        // restarted with CLEAR_TOP and this screen closes; the return keeps the list setup below
        // from running against missing state.
        if (delegate == null || delegate.initiated == false) {
            Intent intent1 = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent1);
            this.finish();
            return;
        }
        this.matchList = (ListView) findViewById(R.id.matchlist);
        mAdapter = new MyAdapter();
        this.matchList.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        // The list offset is 2 because row 0 is the title bar and row 1 is the ground header. For
        // example, tapping list row 6 gives field 4, which opens the result picker. Taps are
        // ignored outside edit mode, and field 2 ("vs") has no branch, so it does nothing.
        this.matchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View item, int position, long id) {
                Intent intent;
                if (editIt == false) return;
                if (position < 2) return;
                position = position - 2;
               // 0=date,1=hometeam,2=vs,3=awayteam,4=score,5=attendance,6=notes

                //go to appropriate sub screen
                if (position == 0) {
                    // The FIXTURE_DATE extra is passed as 0 to the date picker.
                    intent = new Intent(MatchActivity.this, DatoPickerActivity.class).putExtra("FIXTURE_DATE", 0);
                    startActivity(intent);
                } else if (position == 1||position==3) {
                    // teamBeingSelected is 0 for the home row and 1 for the away row; teamSelected
                    // is reset to false before the team picker opens.
                    if(position==1) delegate.teamBeingSelected = 0; else delegate.teamBeingSelected = 1;
                    delegate.teamNationalityBeingSelected = 0;
                    delegate.teamSelected=false;
                    intent = new Intent(MatchActivity.this, TeamPickerActivity.class);
                    startActivity(intent);
                } else if (position == 4) {
                    intent = new Intent(MatchActivity.this, ResultPickerActivity.class);
                    startActivity(intent);
                } else if (position == 5) {
                    intent = new Intent(MatchActivity.this, AttendanceActivity.class);
                    startActivity(intent);
                }  else if (position == 6) {
                    intent = new Intent(MatchActivity.this, NotesActivity.class);
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * Runs after onCreate and again each time a picker screen returns, so values written into
     * selectedMatch show up here through notifyDataSetChanged.
     */
    @Override
    public void onResume() {
        super.onResume();
        // This fallback goes to UserDrawerActivity, not to the launch intent used in onCreate.
        if (delegate == null || delegate.initiated == false) {
            startActivity(new Intent(this, UserDrawerActivity.class));
            this.finish();
            return;
        }
        int currentNightMode = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK);
        // light system bar icons only when night mode is active
        boolean nightMode = currentNightMode == Configuration.UI_MODE_NIGHT_YES;
        // Passes !nightMode, so dark icons are used in day mode.
        GroundhopperApplication.updateSystemBarIcons(getWindow(), !nightMode, this);


        // A new visit always opens in edit mode. Its Match is created only while selectedMatch is
        // null, so values picked on sub-screens survive later resumes. The home team defaults to
        // selectedClub, or to the ground's first club when none is selected.
        if (delegate.newVisit) {
            editIt = true;
            if (delegate.selectedMatch == null) {
                Date theDate = new Date();
                delegate.selectedMatch = new Match(theDate);
                if (delegate.selectedGround.clubs.size() > 0){
                    if (delegate.selectedClub==null){
                        delegate.selectedMatch.homeTeam = delegate.selectedGround.clubs.get(0);
                    } else {
                        delegate.selectedMatch.homeTeam=delegate.selectedClub;
                    }
                }
            }
        } else {
            editIt = false;
        }
        // Set by editMatch. When the user comes back from a picker while editing an existing
        // visit, deleteIt is cleared so the bar button changes from Delete to Save.
        if (delegate.editPreviousVisit == true) {
            editIt = true;
            deleteIt = false;
        }

        mAdapter.notifyDataSetChanged();
        // Copies the ground's pCountry into selectedCountry on every resume.
        delegate.selectedCountry = delegate.selectedGround.pCountry;

    };

    // keep portrait orientation
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Supplies the nine rows: 0 is the title bar, 1 is the ground header, and 2 to 8 are date,
     * home team, "vs", away team, score, attendance and notes. Every row is inflated anew and
     * convertView is not reused; the content is read from delegate, not from getItem.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter() {
            // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
            mInflater = (LayoutInflater) MatchActivity.this.getSystemService("layout_inflater");
        }

        public int getCount() {

            // Fixed at 2 header rows plus 7 match fields, matching the offsets used in getView and
            // in the click listener.
            return 9;
        }

        public String getItem(int position) {
            return "";
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView;

            if (position == 0) {

                rowView = mInflater.inflate(R.layout.textbuttontitlebar2, parent, false);

                TextView titleText = ((TextView) rowView.findViewById(R.id.titleText));
                titleText.setText(getResources().getText(R.string.matchdetails));

                // The button is looked up again and rebound on every redraw of row 0, so barButton
                // always points at the row currently on screen.
                barButton = (Button) rowView.findViewById(R.id.barbutton);
                barButton.setOnClickListener(done);

                // button label depends on the current mode
                if(editIt==false) {
                    barButton.setText(getResources().getText(R.string.edit));
                } else {
                    if(deleteIt==true) barButton.setText(getResources().getText(R.string.delete));
                    else barButton.setText(getResources().getText(R.string.save));
                }
                barButton.setEnabled(true);

                return rowView;

            } else {

                    Ground theGround = delegate.selectedGround;
                    if (position - 1 == 0) {        // Groundheader
                        rowView = mInflater.inflate(R.layout.groundheader, parent, false);

                        TextView rowText = ((TextView) rowView.findViewById(R.id.groundheadername));
                        // Text shrinks as the name gets longer; for example, a 27-character name
                        // gets size 14, and names of 20 characters or fewer keep the layout's
                        // default size.
                        if (theGround.name.length() > 30) rowText.setTextSize(12);
                        else if (theGround.name.length() > 25) rowText.setTextSize(14);
                        else if (theGround.name.length() > 20) rowText.setTextSize(16);
                        rowText.setText(theGround.name);

                        // Visited grounds get light text on a dark background; unvisited grounds
                        // get dark text on a light background.
                        if (theGround.visited > 0) {
                            rowText.setTextColor(Color.parseColor("#afffff"));
                            rowView.setBackgroundColor(Color.parseColor("#4A5565"));
                        } else {
                            rowView.setBackgroundColor(Color.parseColor("#E5E7EB"));
                            rowText.setTextColor(Color.parseColor("#262525"));
                        }

                        // Returns before the shared background colour below is applied, so the
                        // header keeps its own colours.
                        return rowView;

                    } else {
                        // Shifts to the field index used by the switch, matching the click
                        // listener's offset.
                        position = position - 2;
                        rowView = mInflater.inflate(R.layout.matchdetailcell, parent, false);
                        TextView rowText = ((TextView) rowView.findViewById(R.id.cellvalue));
                        ImageView arrow = (ImageView) rowView.findViewById(R.id.arrow);
                        if (editIt == false) {
                            arrow.setVisibility(View.INVISIBLE);
                        } else {
                            arrow.setVisibility(View.VISIBLE);
                        }

                        Match theVisit = delegate.selectedMatch;

                        //0=date,1=hometeam,2=vs,3=awayteam,4=score,5=attendance,6=notes

                        switch (position) {
                            case 0:
                                rowText.setText(delegate.dateAsString(theVisit.date));
                                rowText.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
                                rowText.setTextSize(14);
                                rowText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                                break;
                            case 1:
                                // With no home team yet, the cell keeps whatever text the layout
                                // defines.
                                if (theVisit.homeTeam != null) {
                                    rowText.setText(theVisit.homeTeam.name);
                                    rowText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                                    rowText.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                                    // A 22-character name falls into the >20 band and gets size
                                    // 20; names of 20 characters or fewer get 24.
                                    if (theVisit.homeTeam.name.length() > 30) rowText.setTextSize(14);
                                    else if (theVisit.homeTeam.name.length() > 25) rowText.setTextSize(18);
                                    else if (theVisit.homeTeam.name.length() > 20) rowText.setTextSize(20);
                                    else rowText.setTextSize(24);
                                }
                                break;
                            case 2:
                                rowText.setText(getResources().getText(R.string.vs));
                                rowText.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
                                rowText.setTextSize(14);
                                rowText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                                // The "vs" row never shows an arrow because the click listener has
                                // no action for it.
                                arrow.setVisibility(View.INVISIBLE);
                                break;
                            case 3:
                                if (theVisit.awayTeam != null) {
                                    rowText.setText(theVisit.awayTeam.name);
                                    if (theVisit.awayTeam.name.length() > 30) rowText.setTextSize(14);
                                    else if (theVisit.awayTeam.name.length() > 25) rowText.setTextSize(18);
                                    else if (theVisit.awayTeam.name.length() > 20) rowText.setTextSize(20);
                                    else rowText.setTextSize(24);
                                } else {
                                    // Unlike the home row, an unset away team is cleared
                                    // explicitly to an empty string.
                                    rowText.setText("");
                                }
                                rowText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                                rowText.setTextColor(getResources().getColor(R.color.blacklabelcolor));

                                break;
                            case 4:
                                // Shown as "home - away", for example 2 and 1 give "2 - 1".
                                rowText.setText(theVisit.homeScore + " - " + theVisit.awayScore);
                                rowText.setTextColor(getResources().getColor(R.color.blacklabelcolor));
                                rowText.setTextSize(20);
                                rowText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                                break;

                            case 5:
                                rowText.setText(getResources().getText(R.string.attendancecolon) + "  " + theVisit.attendance);
                                rowText.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
                                rowText.setTextSize(12);
                                rowText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                                break;

                            case 6:
                                // Non-empty notes show an arrow when longer than 30 characters,
                                // even in view mode. Empty notes show the "notes:" label only in
                                // edit mode and are left blank otherwise. The text is limited to a
                                // single line.
                                if (theVisit.info.length() > 0) {
                                    rowText.setText(theVisit.info);
                                    if (theVisit.info.length() > 30) {
                                        arrow.setVisibility(View.VISIBLE);
                                    }
                                } else if (editIt == true) {
                                    rowText.setText(getResources().getText(R.string.notescolon));
                                    arrow.setVisibility(View.VISIBLE);
                                } else {
                                    rowText.setText("");
                                    arrow.setVisibility(View.INVISIBLE);
                                }
                                rowText.setTextColor(getResources().getColor(R.color.darkgraylabelcolor));
                                rowText.setTextSize(14);
                                rowText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                                rowText.setLines(1);
                                break;

                        }

                    }

                // Applied to the match field rows only; the header rows return earlier.
                rowView.setBackgroundColor(getResources().getColor(R.color.viewbgcolor));

                return rowView;
            }
        }
    }


    ///////////////////////// button //////////////////////////////////////

    View.OnClickListener done = new View.OnClickListener() {
        // deleteIt is checked first, so the Delete state wins even though editIt is also true
        // then.
        public void onClick(View v) {
            if (deleteIt==true) {
                deleteMatch();
            } else if (editIt == false) {
                editMatch();
            } else {
                saveMatch();
            }
        }
    };

    // switch to edit appearance
    private void editMatch() {
        // editPreviousVisit keeps edit mode on through later onResume calls, and deleteIt makes
        // the next press delete, unless a picker is opened and returned from first.
        editIt = true;
        delegate.editPreviousVisit = true;
        deleteIt = true;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation. Yes sends the delete request; No only closes the dialog and leaves
     * the visit unchanged.
     */
    private void deleteMatch() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage((String) getResources().getText(R.string.reallydeletematch))
                .setTitle((String) getResources().getText(R.string.deletematch))
                .setIcon(R.drawable.stadion_dag_trans_212x160)
                .setPositiveButton((String) getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteMatchFromServer();
                    }
                })
                .setNegativeButton((String) getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void saveMatch() {
        // Disabled at once so a second tap cannot send a second request; each early return below
        // enables it again.
        barButton.setEnabled(false);
        if (delegate.selectedMatch.homeTeam==null||delegate.selectedMatch.awayTeam==null) {
            showMsgError((String) getResources().getText(R.string.bothteams));
            barButton.setEnabled(true);
            return;
        }
        // The duplicate check runs only for new visits, so an edited visit is never rejected as
        // already registered.
        if (delegate.newVisit) {
            boolean duplicate=delegate.duplicateMatch(delegate.selectedMatch);
            if (duplicate==true) {
                showMsgError((String) getResources().getText(R.string.alreadyregistered));
                barButton.setEnabled(true);
                return;
            }
        }

        // A new visit is sent as an add, and any other visit as an update of the existing records.
        if (delegate.newVisit) saveMatchToServer(false);
        else saveMatchToServer(true);

    }

    private void saveMatchToServer(Boolean editFlag) {
        // update web version too.

        Match theSelectedMatch = delegate.selectedMatch;
        // Teams that were added by the user, or that are national teams, are sent with id "0" and
        // a name field of "dbID|name". For example, dbID "57" and name "Town" give homeTeamID "0"
        // and homeTeamName "57|Town".
        setProgressBarIndeterminateVisibility(true);
        String homeTeamID = theSelectedMatch.homeTeam.dbID;
        String homeTeamName = "";
        String awayTeamID = theSelectedMatch.awayTeam.dbID;
        String awayTeamName = "";
        if (theSelectedMatch.homeTeam.addedByUser == true||theSelectedMatch.homeTeam.nationalTeam) {
            homeTeamName = theSelectedMatch.homeTeam.dbID+"|"+theSelectedMatch.homeTeam.name;
            homeTeamID="0";
        }
        if (theSelectedMatch.awayTeam.addedByUser == true||theSelectedMatch.awayTeam.nationalTeam) {
            awayTeamName = theSelectedMatch.awayTeam.dbID+"|"+theSelectedMatch.awayTeam.name;
            awayTeamID="0";
        }
        String flag;
        // flag is "1" for an update and "0" for an add; SaveMatchTask reads it at index 12.
        if (editFlag==true) flag="1"; else flag="0";
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();
        String groundID="";
        // an edited visit keeps its own ground, a new visit goes to the selected ground
        if (editFlag==true) groundID=theSelectedMatch.ground.dbID;
        else                groundID=delegate.selectedGround.dbID;

        // The order of the arguments fixes the theData indices 0 to 14 that SaveMatchTask reads,
        // so the two must change together.
        new SaveMatchTask().execute(delegate.gUserDBID, delegate.gUserSID, groundID, homeTeamID, homeTeamName, awayTeamID, awayTeamName, delegate.dateAsDBString(theSelectedMatch.date), Integer.toString(theSelectedMatch.homeScore), Integer.toString(theSelectedMatch.awayScore), theSelectedMatch.attendance, theSelectedMatch.info,flag,theSelectedMatch.matchDBID,theSelectedMatch.matchVisitDBID);
    }

    /**
     * Skipped when the activity is closing, because the dialogs and views would no longer belong
     * to a live window.
     */
    private void processSaveMatchResponse(String response) {
        if (this.isFinishing() || this.isDestroyed()) return;
        setProgressBarIndeterminateVisibility(false);
        pd.dismiss();
        // Any reply containing "error", including the task's own "error" returned on an exception,
        // is treated as a failed save.
        if (response.indexOf("error") != -1) {
            pd.dismiss();
            showMsgError((String) getResources().getText(R.string.couldnotstorematch));
            return;
        }

        // A successful reply holds the visit id and the match id separated by "|". For example,
        // "812|403" sets matchVisitDBID to "812" and matchDBID to "403".
        String[] tokens = response.split("\\|");
        delegate.selectedMatch.matchVisitDBID = tokens[0];
        delegate.selectedMatch.matchDBID=tokens[1];

        // Only new visits are added to the ground; an edited visit is already counted there.
        if (delegate.newVisit) {
            delegate.selectedGround.addVisit(delegate.selectedMatch);
            delegate.selectedMatch.ground=delegate.selectedGround;

            // A count of 1 after adding means this is the first visit to the ground, so it joins
            // my grounds (addVisit has counted it in its clubs' leagues).
            if (delegate.selectedGround.visited == 1) {
                delegate.addToMyGrounds(delegate.selectedGround);
            }
            // Any exception while updating club visit counts is swallowed, so the screen still
            // finishes.
            try { delegate.updateClubVisitsMatch(delegate.selectedMatch.homeTeam,delegate.selectedMatch.awayTeam,true); } catch (Exception e) {;}
        }

        pd.dismiss();

        // Tells other screens to reload their matches and to stop using the local file.
        delegate.matchesNeedRefresh = true;
        delegate.dontUseLocalGVFile();
        // Done
        MatchActivity.this.finish();
    }

    /**
     * Only the visit id is sent to identify what is removed.
     */
    private void deleteMatchFromServer() {
        // remove visit from server
        Match theSelectedMatch = delegate.selectedMatch;
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();
        new DeleteMatchTask().execute(delegate.gUserDBID, delegate.gUserSID, theSelectedMatch.matchVisitDBID);
    }

    private void processDeleteMatchResponse(String response) {
        if (this.isFinishing() || this.isDestroyed()) return;
        setProgressBarIndeterminateVisibility(false);
        // Besides "error", any reply longer than one character counts as a server failure, so
        // success is a reply of zero or one character.
        if (response.indexOf("error") != -1) {
            pd.dismiss();
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }
        if (response.length()>1) {
            pd.dismiss();
            showMsgError((String) getResources().getText(R.string.servererror));
            return;
        }

        // Mirrors the save path: once removeVisit brings the ground's visited count to 0, the
        // ground leaves my grounds.
        delegate.selectedGround.removeVisit(delegate.selectedMatch);
        if (delegate.selectedGround.visited == 0) {
            delegate.removeFromMyGrounds(delegate.selectedGround);
        }

        delegate.deleteMatchToken(delegate.selectedMatch);
        pd.dismiss();
        // The false argument reverses the club visit update made on save; exceptions are swallowed
        // here too.
        try { delegate.updateClubVisitsMatch(delegate.selectedMatch.homeTeam, delegate.selectedMatch.awayTeam, false); } catch (Exception e) {;}
        delegate.matchesNeedRefresh = true;
        delegate.dontUseLocalGVFile();
        MatchActivity.this.finish();
    }

    private void showMsg(String theMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("")
                .setMessage(theMsg)
                .setIcon(R.drawable.mygroundsround64);
        AlertDialog alert = builder.create();
        alert.show();
        final AlertDialog theDialog = alert;
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                theDialog.dismiss();
            }

        };
        handler.postDelayed(runnable, 2 * 1000);
    }

    /**
     * Shows the message as the dialog title and dismisses it after 2000 ms through a Handler
     * created on the UI thread.
     */
    private void showMsgError(String theMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(theMsg)
                .setIcon(R.drawable.alert);
        AlertDialog alert = builder.create();
        alert.show();
        final AlertDialog theDialog = alert;
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                theDialog.dismiss();
            }

        };
        handler.postDelayed(runnable, 2 * 1000);
    }

    //=======================================

    private class SaveMatchTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... theData) {
            try {
                Boolean editing = false;
                // Index 12 carries the flag from saveMatchToServer and selects the update endpoint
                // over the add endpoint.
                if (theData[12] == "1") editing = true;
                String urlString;
                if (editing) urlString = "https://backend.example/updatematchvisit";
                else urlString = "https://backend.example/addmatchvisit";
                URL url = new URL(urlString);

                // A LinkedHashMap keeps the parameters in insertion order, so the form body lists
                // them in the order they are put.
                Map<String, String> params = new LinkedHashMap<>();
                params.put("gUserDBID", theData[0]);
                params.put("gSID", theData[1]);
                params.put("groundID", theData[2]);
                params.put("homeTeamID", theData[3]);
                // The team name is added only when the id argument is "0", matching how
                // saveMatchToServer marks user-added and national teams.
                if (theData[3] == "0") params.put("homeTeamName", theData[4]);
                params.put("awayTeamID", theData[5]);
                if (theData[5] == "0") params.put("awayTeamName", theData[6]);
                params.put("matchDate", theData[7]);
                params.put("homeScore", theData[8]);
                params.put("awayScore", theData[9]);
                params.put("attendance", theData[10]);
                params.put("notes", theData[11]);
                // Only updates carry the existing match and visit ids (indices 13 and 14).
                if (editing) {
                    params.put("matchID", theData[13]);
                    params.put("matchVisitID", theData[14]);
                }

                // Builds a URL-encoded form body; for example, notes "a b&c" becomes
                // notes=a+b%26c, with '&' between pairs.
                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                // Connection attempts give up after 60 seconds, and the task then returns "error"
                // through the catch block.
                connection.setConnectTimeout(60000);
                connection.setDoOutput(true);
                connection.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

                StringBuilder response = new StringBuilder();
                // Reads one character at a time until read returns -1 at end of stream.
                for (int c; (c = in.read()) >= 0; )
                    response.append((char) c);

                return response.toString();

            } catch (Exception e) {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            // Runs on the UI thread, so the handler can touch views and dialogs.
            processSaveMatchResponse(result);
        }
    }

    /**
     * Same request pattern as SaveMatchTask, with only the user id, session and visit id sent to a
     * fixed delete endpoint.
     */
    private class DeleteMatchTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... theData) {

            try {

                String urlString = "https://backend.example/deletematchvisit2";
                URL url = new URL(urlString);

                Map<String, String> params = new LinkedHashMap<>();
                params.put("gUserDBID", theData[0]);
                params.put("gSID", theData[1]);
                params.put("matchVisitID", theData[2]);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                connection.setConnectTimeout(60000);
                connection.setDoOutput(true);
                connection.getOutputStream().write(postDataBytes);

                Reader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

                StringBuilder response = new StringBuilder();
                for (int c; (c = in.read()) >= 0; )
                    response.append((char) c);

                return response.toString();

            } catch (Exception e) {
                // Passes the exception message to delegate.out2 before returning "error".
                delegate.out2(e.getMessage());
                return "error";
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            // The reply is judged by processDeleteMatchResponse on the UI thread.
            processDeleteMatchResponse(result);
        }
    }
}
