package app.settings;

import android.content.Context;

import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Lists that the compose screens offer: the hash tags of the stored feeds. */
public class AppRepositories {

    private static final int FEED_COUNT = 200;

    public static AppRepositories from(Context context) {
        return new AppRepositories();
    }

    /** The distinct hash tags of the newest stored feeds, sorted. */
    public List<String> getHashTagList() {
        TreeSet<String> tags = new TreeSet<String>();
        for (TTTalkContent.Feed feed : TTTalkContent.ContentStore.getInstance().getFeedList(false, FEED_COUNT))
            tags.addAll(feed.getHashTags());
        return new ArrayList<String>(tags);
    }
}
