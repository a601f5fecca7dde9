/*
 * Parses a reply through the inherited status-code parse and returns this same object, typed as
 * ResponseDefault, so calls can chain.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent;

public class ResponseDefault extends ResponseStatus {

    public ResponseDefault() {
        TTTalkContent.DefaultContent jsonDefault = new TTTalkContent.DefaultContent();
    }

    @Override
    public ResponseDefault parse(String content) {
        super.parse(content);    // Will do super.markFailed(ex) if parsing fails
        return this;
    }

}
