package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

/** The reply to a vote: the poll as the server now holds it, read into the poll on screen in place of its questions. */
public class ResponsePollVote extends ResponsePollDetail {

    public ResponsePollVote(TTTalkContent.Poll poll) {
        this.poll = poll;
        poll.getQuestions().clear();
    }
}
