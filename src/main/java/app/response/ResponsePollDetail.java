/*
 * Builds a Poll from a poll-detail JSON reply. Scalar fields are set first, along with a state
 * combined from pollStatus and pollProgress by the inherited parseStatus. Then each entry in
 * "items" becomes a typed question, chosen by the inherited parseItemType, and is passed to
 * addItem. The poll is created once with the object, and every parse call writes into that same
 * instance. An exception is logged and recorded through markFailed, and whatever was built before
 * it stays in the poll.
 */
package app.response;

import android.text.TextUtils;

import com.lorsatix.mthink.store.TTTalkContent;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.Logger;

public class ResponsePollDetail extends PollItemParser {

    /**
     * getPoll returns this instance even after a failed parse, possibly only partly filled.
     */
    protected TTTalkContent.Poll poll = new TTTalkContent.Poll();

    public TTTalkContent.Poll getPoll() {
        return this.poll;
    }

    public ResponsePollDetail parse(String response_) {

        try {
            JSONObject jsonObj = new JSONObject(response_);

            String pollStatus   = jsonObj.optString("pollStatus");
            String pollProgress = jsonObj.optString("pollProgress");

            this.poll.pollId        = jsonObj.optString("pollId");
            this.poll.title         = jsonObj.optString("pollTitle");
            this.poll.content       = jsonObj.optString("pollContent");
            this.poll.startDatetime = jsonObj.optLong("startDatetime", 0L);
            this.poll.endDatetime   = jsonObj.optLong("endDatetime", 0L);
            this.poll.senderId        = jsonObj.optString("userId");
            // A pollJoinYn of 1 means voted; a missing key defaults to 0, which means not voted.
            this.poll.isVoted       = (jsonObj.optInt("pollJoinYn", 0)==1)? true : false;
            // shared is true only when pollShareYn is 0. A missing key defaults to 1 and so gives
            // false.
            this.poll.shared        = (jsonObj.optInt("pollShareYn", 1)==0)? true : false;
            this.poll.elecCount     = jsonObj.optInt("pollElecCnt", 0);
            this.poll.joinCount     = jsonObj.optInt("pollJoinCnt", 0);

            // Missing pollStatus or pollProgress keys reach parseStatus as empty strings.
            this.poll.state         = parseStatus(pollStatus, pollProgress);

            JSONArray jsonItemArr = jsonObj.optJSONArray("items");
            for(int i=0; i<jsonItemArr.length(); i++) {
                JSONObject jsonItem = jsonItemArr.getJSONObject(i);
                String pollItemType = jsonItem.optString("pollItemType");
                // Code 1 builds a VsQuestion, 2 a PollOption and 3 an ObjectiveQuestion. Any other
                // code skips the item silently.
                int itemTypeCode    = PollItemParser.parseItemType(pollItemType);
                switch(itemTypeCode) {
                    case 1: {
                        TTTalkContent.Poll.VsQuestion item = new TTTalkContent.Poll.VsQuestion();
                        item.itemNo   = jsonItem.optInt("pollItemNo");
                        item.name = jsonItem.optString("pollItemName");

                        // Choices come from "opts". Without that array, the question is still
                        // added, just with no choices.
                        JSONArray opts = jsonItem.optJSONArray("opts");
                        if(opts != null) {
                            for(int k=0; k<opts.length(); k++) {
                                JSONObject opt = opts.getJSONObject(k);
                                TTTalkContent.Poll.PollChoice option = new TTTalkContent.Poll.PollChoice();

                                option.id   = opt.optInt("pollOptNo");
                                option.content  = opt.optString("pollOptContent");
                                // selected is true only when checkYn is exactly 1. A missing count
                                // or rate gives 0.
                                option.selected     = (opt.optInt("checkYn")==1)? true : false;
                                option.answerCount = opt.optInt("pollAnswerCnt",0);
                                option.answerRate  = opt.optInt("pollAnswerRt",0);

                                // Only this item type reads a per-choice image. Its thumbUrl
                                // becomes imageUrl, and an absent thumbUrl becomes an empty
                                // string.
                                JSONObject file = opt.optJSONObject("file");
                                if(file != null) {
                                    option.imageUrl = file.optString("thumbUrl", "");
                                }
                                item.addChoice(option);
                            }
                        }
                        this.poll.addItem(item);
                        break;
                    }
                    case 2: {
                        TTTalkContent.Poll.PollOption item = new TTTalkContent.Poll.PollOption();
                        item.itemNo = jsonItem.optInt("pollItemNo");
                        item.name = jsonItem.optString("pollItemName");
                        // The item's own "pollAnswer" is kept apart from the list of texts
                        // gathered from "answers" below.
                        item.answer = jsonItem.optString("pollAnswer");

                        JSONObject file = jsonItem.optJSONObject("file");
                        if (file != null) {
                            item.imageUrl = file.optString("thumbUrl", "");
                        }

                        JSONArray history = jsonItem.optJSONArray("answers");
                        if(history != null) {
                            for(int k=0; k<history.length(); k++) {
                                String answer = history.optString(k);
                                // Empty entries are dropped, so ["a", "", "b"] adds only "a" and
                                // "b".
                                if(!TextUtils.isEmpty(answer)) {
                                    item.addText(answer);
                                }
                            }
                        }
                        this.poll.addItem(item);
                        break;
                    }
                    case 3: {
                        TTTalkContent.Poll.ObjectiveQuestion item = new TTTalkContent.Poll.ObjectiveQuestion();
                        item.itemNo   = jsonItem.optInt("pollItemNo");
                        item.name = jsonItem.optString("pollItemName");

                        JSONObject firstFile = jsonItem.optJSONObject("file");
                        if(firstFile != null) {
                            item.imageUrl = firstFile.optString("thumbUrl", "");
                        }

                        // multiSelect is decided by itemKind from the raw type string, not from
                        // the numeric code used for this switch.
                        item.multiSelect = PollItemParser.itemKind(pollItemType);

                        JSONArray opts = jsonItem.optJSONArray("opts");
                        if(opts != null) {
                            for(int k=0; k<opts.length(); k++) {
                                // Unlike the choices of case 1, these choices read no "file"
                                // image.
                                JSONObject opt = opts.getJSONObject(k);
                                TTTalkContent.Poll.PollChoice option = new TTTalkContent.Poll.PollChoice();

                                option.id = opt.optInt("pollOptNo");
                                option.content  = opt.optString("pollOptContent");
                                option.selected     = (opt.optInt("checkYn")==1)? true : false;
                                option.answerCount = opt.optInt("pollAnswerCnt",0);
                                option.answerRate  = opt.optInt("pollAnswerRt",0);

                                item.addChoice(option);
                            }
                        }
                        this.poll.addItem(item);
                        break;
                    }
                }
            }
        }
        catch (Exception ex) { Logger.error("ResponsePollDetail","parse - Exception="+ex.getMessage(),ex); super.markFailed(ex); }

        // Returns this whether or not parsing succeeded; check the failure state to tell the two
        // apart.
        return this;
    }

}
