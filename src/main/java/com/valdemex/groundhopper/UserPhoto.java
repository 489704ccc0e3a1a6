/*
 * Holds the text fields of one photo in a stream and gives DiffUtil its two tests. Items are
 * matched by url alone, and their contents by all seven fields.
 */
package com.valdemex.groundhopper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

/**
 * One photo of a photo stream: who took it, when, at which match and ground. url is the photo id
 * (the file name on the photo host), unique per photo.
 */
public class UserPhoto {

    /**
     * Every field starts as "" because the callback calls equals on the old item's fields; any of
     * them set to null there would throw.
     */
    public String groundName = "", cid = "", userName = "", dateString = "", teams = "", url = "", userDBID = "";

    public String getGroundName() { return groundName; }
    public String getCID() { return cid; }
    public String getUserName() { return userName; }
    public String getDateString() { return dateString; }
    public String getTeams() { return teams; }
    public String getURL() { return url; }
    public String getUserDBID() { return userDBID; }

    // A photo is the same item when its photo id is the same; its content when every shown text is too.
    public static final DiffUtil.ItemCallback<UserPhoto> DIFF_CALLBACK = new DiffUtil.ItemCallback<UserPhoto>() {
        @Override
        public boolean areItemsTheSame(@NonNull UserPhoto oldItem, @NonNull UserPhoto newItem) {
            return oldItem.url.equals(newItem.url);
        }

        @Override
        public boolean areContentsTheSame(@NonNull UserPhoto oldItem, @NonNull UserPhoto newItem) {
            // DiffUtil asks about contents only for pairs it already matched by url, so the url
            // test here repeats that match.
            return oldItem.url.equals(newItem.url) && oldItem.userName.equals(newItem.userName)
                    && oldItem.dateString.equals(newItem.dateString) && oldItem.teams.equals(newItem.teams)
                    && oldItem.groundName.equals(newItem.groundName) && oldItem.cid.equals(newItem.cid)
                    && oldItem.userDBID.equals(newItem.userDBID);
        }
    };
}
