/*
 * Turns a poll-list reply into summary Poll objects plus a count of polls not joined. For each
 * entry in "list", it copies ids, text and times and derives the voted, shared and state values.
 * When a userId is present, it also fills the sender's name and photo from the shared
 * ContentStore. Parsed polls are appended to a list kept on this object and never cleared, so
 * repeated parse calls accumulate results.
 */
package app.response;

import android.text.TextUtils;

import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.Logger;

public class ResponsePollList extends PollItemParser {

    private static String TAG = "ResponsePoll";

    /**
     * Obtained once when the response is built and used only to look up poll senders.
     */
    private TTTalkContent.ContentStore pollStore = TTTalkContent.ContentStore.getInstance();
    private ArrayList<TTTalkContent.Poll> polls = new ArrayList<>();
    /**
     * Set from "noJoinCount" in the reply; it stays 0 if the key is absent or parsing fails before
     * reaching it.
     */
    private int noJoinCount = 0;

    public ResponsePollList() {      }

    public int getPollCount() {
        return this.polls.size();
    }

    public int getNoJoinCount() {
        return this.noJoinCount;
    }
    /**
     * Returns the live list rather than a copy, so changes made by the caller also change
     * getPollCount.
     */
    public ArrayList<TTTalkContent.Poll> getPolls() {
        return this.polls;
    }

    public ResponsePollList parse(String response) {

        try {
            JSONObject jsonObj = new JSONObject(response);
            this.noJoinCount = jsonObj.optInt("noJoinCount", 0);
            JSONArray jsonList = jsonObj.optJSONArray("list");
            if(jsonList != null) {
                for(int i=0; i<jsonList.length(); i++) {
                    JSONObject poll = jsonList.getJSONObject(i);
                    TTTalkContent.Poll rsPoll = new TTTalkContent.Poll();
                    rsPoll.pollId       = poll.optString("pollId");
                    rsPoll.senderId      = poll.optString("userId");
                    rsPoll.title        = poll.optString("pollTitle");
                    rsPoll.content      = poll.optString("pollContent");
                    rsPoll.startDatetime= poll.optLong("startDatetime", 0L);
                    rsPoll.endDatetime  = poll.optLong("endDatetime", 0L);
                    poll.optInt("pollElecCnt", 0);
                    poll.optInt("pollJoinCnt", 0);

                    int pollJoinYn      = poll.optInt("pollJoinYn", 0);
                    // A pollJoinYn of 1 means voted; a missing key counts as 0, so not voted.
                    rsPoll.isVoted      = (pollJoinYn==1) ? true : false;

                    int pollShareYn   = poll.optInt("pollShareYn", 1);
                    // As in poll detail, only a pollShareYn of 0 gives shared true, and a missing
                    // key (default 1) gives false.
                    rsPoll.shared     = (pollShareYn==0) ? true : false;

                    String pollStatus   = poll.optString("pollStatus");
                    String pollProgress = poll.optString("pollProgress");
                    rsPoll.state        = parseStatus(pollStatus, pollProgress);

                    // senderName and senderPhoto stay unset when userId is empty or the store has no
                    // contact for it.
                    if(!TextUtils.isEmpty(rsPoll.senderId)) {
                        TTTalkContent.ContactInfo contact = this.pollStore.getUser(rsPoll.senderId);
                        if(contact != null) {
                            rsPoll.senderName = contact.userName;
                            rsPoll.senderPhoto = contact.imageUrl;
                        }
                    }

                    // A failure on a later entry leaves the polls already added in the list.
                    this.polls.add(rsPoll);
                }
            }
        }
        catch (Exception ex) { Logger.error(TAG,"parse - Exception="+ex.getMessage(), ex); super.markFailed(ex); }

        return this;
    }

}
