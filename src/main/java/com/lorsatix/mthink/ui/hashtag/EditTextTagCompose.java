/*
 * An auto-complete text field for composing posts that recognizes '@' words, and '#' words when
 * enabled, typed before the cursor. It offers matching members from a database cursor or hash tags
 * from a stored list, and marks chosen text with tag spans. The text watcher finds the trigger
 * word, records it in searchWord, startPos and endPos, swaps in the matching adapter and sets the
 * popup offset. Both adapters read searchWord instead of the filter constraint, and replaceText
 * consumes the recorded range when a suggestion is picked. getTagText turns the spans into
 * thing:refs and thing:hash markup and rebuilds the hash tag set that getHashTags and
 * hasNoHashTags report, so it must run before those two.
 */
package com.lorsatix.mthink.ui.hashtag;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ParagraphStyle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import util.DensityUtils;
import logging.Logger;
import api.UrlBuilder;
import app.settings.AppRepositories;
import span.HashTagSpan;
import span.TagSpan;
import span.UserTagSpan;

/**
 * Relies on the host calling setDropDownAnchor for popup placement and setHashTagEnable to
 * activate '#' words; '@' words are always active.
 */
public class EditTextTagCompose extends AppCompatAutoCompleteTextView {
    /**
     * Built on each attach, then closed and dropped on detach, because it holds a database cursor.
     */
    private MemberSuggestionAdapter memberAdapter = null;
    /**
     * Built once on first attach from the tag list read at that moment; TagFilter copies that
     * list, so later changes to the stored list are not seen.
     */
    private HashTagAdapter hashTagAdapter = null;
    private RequestManager glideManager = null;

    private View anchorView = null;
    /**
     * Extra gap in pixels, converted from 5dp, added to the cursor line position when the popup
     * offset is computed.
     */
    private int vOffset = DensityUtils.dpToPx(5.0F);

    private boolean hashTagEnabled = false;
    /**
     * Refilled only by getTagText with the text of each hash span; the set collapses duplicates.
     */
    private HashSet<String> hashTags = new HashSet<>();
    // 자동완성을 위한 EditText 내 유저의 트리거 워드
    private CharSequence searchWord = null;

    /**
     * startPos is the trigger index and endPos the cursor; replaceText replaces exactly this range
     * and then resets both to 0.
     */
    private int startPos = 0;
    private int endPos = 0;
    /**
     * Non-null only while replaceText is inserting; it holds the removed trigger word so the
     * watcher can tell that the edit came from a picked suggestion.
     */
    private Editable replacedText = null;

    private TextWatcher textWatcher = new TextWatcher() {
        private int[] location = new int[2];
        private Rect visibleRect = new Rect();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Cleared first so that on every early return the adapters' queries see no active word
            // and produce nothing.
            searchWord = null;
            if (TextUtils.isEmpty(s)) {
                if (isPopupShowing()) {
                    dismissDropDown();
                }
                return;
            }

            // The word is taken from the cursor, not from the changed range, so an edit elsewhere
            // still looks at the word that ends at the cursor.
            int ePos = getSelectionStart();
            int sPos = findTokenStart(s, ePos);

            if (sPos < 0) {
                if (isPopupShowing()) {
                    dismissDropDown();
                }
                return;
            }
            CharSequence search = s.subSequence(sPos, ePos);
            if (TextUtils.isEmpty(search) && isTriggerChar(search.charAt(0)) == false) {
                if (isPopupShowing()) {
                    dismissDropDown();
                }
                return;
            }
            searchWord = search;
            startPos = sPos;
            endPos = ePos;
            // For '@' only the adapter is swapped; the base class's own watcher runs the filter,
            // and runQueryOnBackgroundThread reads searchWord instead of the text it is given.
            if (search.charAt(0) == '@') {
                final ListAdapter adapter = getAdapter();
                if (adapter == null || ((SuggestionTypeProvider) adapter).getSuggestionType() != 1) {
                    setAdapter(memberAdapter);
                }
            } else if (search.charAt(0) == '#') {
                if (Logger.enabled) {
                    Logger.debug("EditTextTagCompose", "onTextChanged '#' - sPos=" + startPos + ", ePos=" + endPos + ", search=" + search);
                }
                // While a picked '@' suggestion is being inserted, the '#' handling is skipped so
                // the inserted text gets no hash span.
                if (replacedText != null && replacedText.charAt(0) == '@') {
                    return;
                }
                if (count == 0) { // Backspace 키 처리 시
                    return;
                }

                Editable eText = getText();
                // A lone '#' gets no span, and any old span over it is removed. A longer word,
                // e.g. "#ab" at 4..7, has its old spans dropped and one new HashTagSpan set over
                // 4..7, so the span always covers exactly the typed word.
                if ((endPos - startPos) == 1) {
                    HashTagSpan[] ss = eText.getSpans(startPos, endPos, HashTagSpan.class);
                    for (HashTagSpan spn : ss) {
                        eText.removeSpan(spn);
                    }
                } else {
                    HashTagSpan[] ss = eText.getSpans(sPos, ePos, HashTagSpan.class);
                    for (HashTagSpan spn : ss) {
                        eText.removeSpan(spn);
                    }
                    HashTagSpan span = new HashTagSpan(search.toString());
                    eText.setSpan(span, sPos, ePos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                final ListAdapter adapter = getAdapter();
                if (adapter == null || ((SuggestionTypeProvider) adapter).getSuggestionType() != 0) {
                    setAdapter(hashTagAdapter);
                }
                // Starts the hash filter directly; TagFilter ignores the text passed here and
                // matches on searchWord.
                performFiltering(search, 0);
            }

            // getLayout() is null until the view has been laid out; the catch keeps a failed
            // offset calculation from interrupting typing.
            try {
                if (anchorView != null) {
                    getLocationOnScreen(location);
                    getLocalVisibleRect(visibleRect);
                    final int visibleTop = location[1];

                    // 글자가 입력되어 화면 최하단 부분에 입력부분이 위치하도록 vertical offset 설정
                    Layout layout = getLayout();
                    int cursorLine = layout.getLineForOffset(ePos);
                    int cursorLineBottom = layout.getLineBottom(cursorLine);
                    int cursorLineAscent = layout.getLineAscent(cursorLine);

                    // Line ascent is negative. E.g. anchor height 1000, screen top 600, line
                    // bottom 80, ascent -30 and vOffset 15 give lineY = 1000 - 665 = 335, so the
                    // vertical offset becomes -335.
                    int lineY = anchorView.getHeight() - (visibleTop + cursorLineBottom + cursorLineAscent + vOffset);
                    setDropDownVerticalOffset(-lineY);

                    if (Logger.enabled) {
                        Logger.debug("EditTextTagCompose", "onTextChanged - lineY=" + lineY);
                    }
                }
            } catch (Exception e) {
                Logger.error("EditTextTagCompose", "onTextChanged - Exception=" + e.getMessage(), e);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public EditTextTagCompose(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    // Returns the index of the trigger character before the cursor, or -1 if a separator comes first
    private int findTokenStart(CharSequence text, int cursor) {
        // Scans back from the character before the cursor; running past index 0 without a trigger
        // also yields -1. E.g. "hi @jo" with cursor 6 checks 'o', 'j', then '@' and returns 3,
        // while "hi jo" hits the space at 2 and returns -1.
        int i = cursor - 1;
        int len = text.length();
        while (i >= 0 && i < len && isTriggerChar(text.charAt(i)) == false) {
            if (isSeparatorChar(text.charAt(i))) {
                return -1;
            }
            --i;
        }
        return i;
    }

    /**
     * Registers the trigger watcher next to the base class's own watcher and sets the popup
     * background, which member queries apply again.
     */
    private void setUp() {
        glideManager = ImageLoader.withContext(getContext());
        setMovementMethod(ArrowKeyMovementMethod.getInstance());
        addTextChangedListener(textWatcher);
        setDropDownBackgroundResource(R.drawable.bg_auto_complete_popup);
    }

    /**
     * Any Unicode space or whitespace ends the search, so a trigger word never spans a space.
     */
    private boolean isSeparatorChar(char c) {
        if (Character.isSpaceChar(c) || Character.isWhitespace(c))
            return true;
        else
            return false;
    }

    /**
     * '#' counts only after setHashTagEnable(true); with it off, '#' is an ordinary character and
     * findTokenStart scans past it.
     */
    private boolean isTriggerChar(char c) {
        if (c == '#') {
            return hashTagEnabled;
        } else if (c == '@') {
            return true;
        }
        return false;
    }

    /**
     * Copies the characters in [start, end) one by one, stepping across SpannableString
     * transitions, appends them to sb and returns the same text so the caller can record it as a
     * hash tag.
     */
    private String appendPlainText(StringBuilder sb, Spanned sp, int start, int end) {
        StringBuffer buff = new StringBuffer();
        int next;
        for (int i = start; i < end; i = next) {
            next = sp.nextSpanTransition(i, end, SpannableString.class);
            for (; i < next; ++i) {
                buff.append(sp.charAt(i));
            }
        }
        sb.append(buff);
        return buff.toString();
    }

    // Wraps user and hash tag spans in markup, collecting hash tags on the way
    private void appendTaggedText(StringBuilder sb, Spanned sp, int start, int end) {
        // Each pass moves i to the next TagSpan boundary and treats [start, i) as one segment,
        // wrapped per span type (1 user reference with its id, 0 hash tag) or copied plainly when
        // untagged. E.g. a user span over "Kim" with id u1 becomes <thing:refs
        // user_id="u1">Kim</thing:refs>.
        for (int i = start; i < end; ) {
            i = sp.nextSpanTransition(i, end, TagSpan.class);

            TagSpan[] spans = sp.getSpans(start, i, TagSpan.class);
            if (spans != null && spans.length > 0) {
                for (TagSpan span : spans) {
                    if (span.getType() == 1) {
                        sb.append("<thing:refs user_id=\"" + ((UserTagSpan) span).getUserId() + "\">");
                        appendPlainText(sb, sp, start, i);
                        sb.append("</thing:refs>");
                    } else if (span.getType() == 0) {
                        sb.append("<thing:hash>");
                        String tag = appendPlainText(sb, sp, start, i);
                        if (TextUtils.isEmpty(tag) == false) {
                            hashTags.add(tag);
                        }
                        sb.append("</thing:hash>");
                    }
                }
                start = i;
            } else {
                appendPlainText(sb, sp, start, i);
                start = i;
            }
        }
    }

    /**
     * Reflects only the last getTagText call and is empty before the first one.
     */
    public String[] getHashTags() {
        return hashTags.toArray(new String[] {});
    }

    public String getTagText() {
        // Cleared here because appendTaggedText refills it during serialization; the set is the
        // only output besides the returned string.
        hashTags.clear();

        StringBuilder sb = new StringBuilder();
        Editable txt = getText();
        int start = 0;
        int length = txt.length();

        for (int i = 0; i < txt.length(); ) {
            // Splits the text at paragraph-style span boundaries and serializes each piece
            // separately; with no such spans the whole text is one piece.
            i = txt.nextSpanTransition(i, length, ParagraphStyle.class);
            Logger.debug("EditTextTagCompose", "getTagText - i=" + start + ", next=" + i);

            appendTaggedText(sb, txt, start, i);
            start = i;
        }

        return sb.toString();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // In the layout editor no adapters are built, so memberAdapter may still be null at the
        // setAdapter call below.
        if (!isInEditMode()) {
            if (memberAdapter == null) {
                memberAdapter = new MemberSuggestionAdapter(getContext());
            }

            if (hashTagAdapter == null) {
                hashTagAdapter = new HashTagAdapter(getContext(), AppRepositories.from(getContext()).getHashTagList());
            }
        }
        // Member suggestions are the default; onTextChanged swaps in the hash adapter when a '#'
        // word appears.
        setAdapter(memberAdapter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The cursor is closed and the adapter dropped, so a fresh adapter is built on the next
        // attach.
        if (memberAdapter != null) {
            memberAdapter.closeCursor();
            memberAdapter = null;
        }
    }

    /**
     * Inserts the name at the cursor, or at 0 with no selection, with a UserTagSpan and a trailing
     * space; any typed trigger word stays, and a missing id or name inserts nothing.
     */
    public void insertTag(String user_id, String name) {
        if (TextUtils.isEmpty(user_id) || TextUtils.isEmpty(name)) {
            return;
        }
        SpannableString spannedString = new SpannableString(name);
        UserTagSpan span = new UserTagSpan(user_id, name);
        spannedString.setSpan(span, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextUtils.copySpansFrom(SpannableString.valueOf(name), 0, name.length(), Object.class, spannedString, 0);

        int end = getSelectionStart();
        if (end < 0) {
            end = 0;
        }

        Editable editable = getEditableText();
        editable.insert(end, spannedString);
        editable.insert(end + spannedString.length(), " ");
    }

    @Override
    protected void replaceText(CharSequence text) {
        // The member adapter gives null for a row without id or name, or a closed cursor: the
        // typed word stays as it is.
        if (text == null) {
            return;
        }
        // deleting below re-runs the text watcher, which may move startPos
        int start = startPos;
        if (start == 0 && endPos == 0) {
            Logger.info("EditTextTagCompose", "replaceText - [NAVER GET HERE] startPos=" + start + ", eStartPos=" + endPos);
        }

        Editable eText = getText();
        Editable replaceText = (Editable) eText.subSequence(startPos, endPos);

        Editable remainText = eText.delete(startPos, endPos);
        // Set after the delete and before the insert so that the watcher run triggered by the
        // insert sees it.
        replacedText = replaceText;
        remainText.insert(start, text).insert(start + text.length(), " ");

        startPos = 0;
        endPos = 0;
        searchWord = null;
        replacedText = null;
    }

    /**
     * Like getHashTags, this reflects only the last getTagText call.
     */
    public boolean hasNoHashTags() {
        return hashTags.isEmpty();
    }

    @Override
    public void setDropDownAnchor(int id) {
        super.setDropDownAnchor(id);
        // Kept so the watcher can read the anchor's height; the id is looked up from the root
        // view, so the anchor may lie outside this view's parent.
        anchorView = getRootView().findViewById(id);
    }

    public void setHashTagEnable(boolean enable) {
        this.hashTagEnabled = enable;
    }

    /**
     * Every adapter set on this view must implement this because onTextChanged casts getAdapter()
     * to it; 1 means members and 0 means hash tags.
     */
    public interface SuggestionTypeProvider {
        int getSuggestionType();
    }

    private static class MemberViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView avatarView;
        public TextView nameView;
        public TextView deptView;

        public MemberViewHolder(View parent) {
            super(parent);
            avatarView = (CircleImageView) ViewFinder.find(parent, R.id.user_photo_image);
            nameView = (TextView) ViewFinder.find(parent, R.id.user_name_text);
            deptView = (TextView) ViewFinder.find(parent, R.id.user_dept_text);
        }
    }

    /**
     * SimpleCursorAdapter's filter calls runQueryOnBackgroundThread and swaps in the returned
     * cursor; rows are bound by hand in bindView rather than through column mapping.
     */
    private class MemberSuggestionAdapter extends SimpleCursorAdapter implements SuggestionTypeProvider {
        private TTTalkContent.ContentStore talkContent = TTTalkContent.ContentStore.getInstance();
        private LayoutInflater inflater = null;

        public MemberSuggestionAdapter(Context context) {
            // Starts with no cursor and no column mapping; the layout id is what super.newView
            // inflates.
            super(context, R.layout.item_list_member_auto_complete, null, new String[]{}, new int[]{}, 0);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public boolean isCursorClosed() {
            Cursor cursor = getCursor();
            return (cursor == null || cursor.isClosed());
        }

        public void closeCursor() {
            Cursor cursor = getCursor();
            if (cursor == null) {
                return;
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            if (isCursorClosed()) {
                return null;
            }
            // Columns are read by position, 1 as user id and 2 as name; the span is built the same
            // way as in insertTag, so a picked member serializes as thing:refs.
            String user_id = cursor.getString(1);
            String name = cursor.getString(2);
            if (TextUtils.isEmpty(user_id) || TextUtils.isEmpty(name)) {
                return null;
            }
            SpannableString spannedString = new SpannableString(name);
            UserTagSpan span = new UserTagSpan(user_id, name);
            spannedString.setSpan(span, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextUtils.copySpansFrom(SpannableString.valueOf(name), 0, name.length(), Object.class, spannedString, 0);
            return spannedString;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            MemberViewHolder holder = (MemberViewHolder) view.getTag();
            TTTalkContent.ContactInfo info = TTTalkContent.fromCursor(cursor, TTTalkContent.ContactInfo.class);
            holder.nameView.setText(info.userName);
            holder.deptView.setText(info.deptName);

            ImageLoader.loadUserThumb(glideManager, UrlBuilder.getThumbUrl(info.thumbUrl), holder.avatarView);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Falls back to inflating the row layout itself if the base class returns no view;
            // every row gets a holder that bindView reads back from the tag.
            View view = super.newView(context, cursor, parent);
            if (view == null) {
                view = inflater.inflate(R.layout.item_list_member_auto_complete, null);
            }
            view.setTag(new MemberViewHolder(view));
            return view;
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // Works from searchWord, e.g. "@kim" queries users with "kim", while a bare "@" or a
            // '#' word returns no cursor.
            if (TextUtils.isEmpty(searchWord)) {
                return null;
            }
            char trigger = normalizeTrigger(searchWord.charAt(0));
            if (trigger == '@') {
                // 트리거를 제거 함
                String filter = String.valueOf(searchWord.subSequence(1, searchWord.length()));
                if (TextUtils.isEmpty(filter)) {
                    return null;
                }

                Logger.info("EditTextTagCompose", "runQueryOnBackgroundThread - mSearchWord=" + String.valueOf(searchWord) +
                        ", filter=" + filter);

                setDropDownBackgroundResource(R.drawable.bg_auto_complete_popup);
                return talkContent.searchUsers(filter, false);
            }
            return null;
        }

        /**
         * Only '@' maps to itself; every other character, '#' included, becomes '\0', so no member
         * query runs for it.
         */
        private char normalizeTrigger(char c) {
            if (c == '#') {
                return '\0';
            } else if (c == '@') {
                return '@';
            }
            return '\0';
        }

        @Override
        public int getSuggestionType() {
            return 1;
        }
    }

    private static class HashTagViewHolder extends RecyclerView.ViewHolder {
        public TextView tagView;

        public HashTagViewHolder(View parent) {
            super(parent);
            tagView = (TextView) ViewFinder.find(parent, R.id.hashtag_text);
        }
    }

    /**
     * tags stays null until the first filter result is published, so getCount reports 0 before
     * then.
     */
    private class HashTagAdapter extends BaseAdapter implements Filterable, SuggestionTypeProvider {
        private LayoutInflater inflater = null;
        private Filter filter = null;
        private List<String> tags = null;

        public HashTagAdapter(Context context, List<String> list) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (Logger.enabled) {
                Logger.debug("EditTextTagCompose", "TagHashAutoCompleteAdapter - construct, tags=" + list.toString());
            }
            // The list is copied into TagFilter as the source for every search; tags is not set
            // here.
            filter = new TagFilter<String>(list);
        }

        @Override
        public int getCount() {
            return tags == null ? 0 : tags.size();
        }

        @Override
        public String getItem(int position) {
            return tags.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HashTagViewHolder holder = null;
            if (convertView == null) {
                // Rows are inflated once and reused through convertView, with the holder kept in
                // the view tag.
                convertView = inflater.inflate(R.layout.item_list_hashtag_auto_complete, null);
                holder = new HashTagViewHolder(convertView);
                convertView.setTag(holder);
            }
            holder = (HashTagViewHolder) convertView.getTag();
            String hashTag = getItem(position);
            if (Logger.enabled) {
                Logger.debug("EditTextTagCompose", "TagHashAutoCompleteAdapter.getView - hashTag=" + hashTag);
            }
            holder.tagView.setText(hashTag);
            return convertView;
        }

        @Override
        public int getSuggestionType() {
            return 0;
        }

        private class TagFilter<T> extends Filter {
            /**
             * A private copy of the tag list taken at construction.
             */
            private ArrayList<T> items = new ArrayList<>();

            public TagFilter(List<T> list) {
                synchronized (this) {
                    items.addAll(list);
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A non-'#' word returns null, which publishResults treats as no change.
                if (TextUtils.isEmpty(searchWord) || searchWord.charAt(0) != '#') {
                    return null;
                }
                if (Logger.enabled) {
                    Logger.debug("EditTextTagCompose", "performFiltering - chars=" + searchWord.toString());
                }

                FilterResults results = new FilterResults();
                // The keyword keeps its '#', so an item must contain '#' followed by the typed
                // letters, ignoring case; e.g. "#Ab" matches "#abc" but not "abc". A bare '#'
                // (length 1) yields an empty result.
                String keyword = searchWord.toString().toLowerCase();
                if (keyword != null && keyword.length() > 1) {
                    final ArrayList<T> matchValues = new ArrayList<>();
                    for (T item : items) {
                        if (item.toString().toLowerCase().contains(keyword)) {
                            matchValues.add(item);
                        }
                    }

                    results.count = matchValues.size();
                    results.values = matchValues;
                } else {
                    synchronized (this) {
                        results.values = new ArrayList<>();
                        results.count = 0;
                    }
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence prefix, FilterResults results) {
                if (results != null) {
                    // A result with items refreshes the list; an empty one invalidates it, leaving
                    // nothing to show.
                    tags = (List<String>) results.values;
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            }
        }
    }

}
