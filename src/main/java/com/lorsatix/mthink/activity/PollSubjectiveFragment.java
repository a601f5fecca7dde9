/*
 * Shows one poll question as a list header with its text answers as rows below it. A factory
 * builds the argument bundle, onCreate copies the group id, title and optional answer list out of
 * it, and onCreateView builds the title bar and hands the answers to a ParallaxRecyclerAdapter.
 * The title background takes the group's color when the store has that group. The adapter calls
 * back through adapterDelegate into makeViewHolder, bindViewHolder and itemCount, which all read
 * the same items list. The back button only reports to the listener set with setListener; the
 * fragment does not close itself.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter;

import config.AppConfig;
import util.DensityUtils;

import java.util.ArrayList;

public class PollSubjectiveFragment extends PageFragment {
    /**
     * Builds the arguments without an answer list, so onCreate leaves items empty and only the
     * header row shows.
     */
    public static PollSubjectiveFragment newInstance(String groupId, String member, String question, int index) {
        Bundle bundle = new Bundle();
        bundle.putString("tttalk_fragment_group_id", groupId);
        bundle.putString("tttalk_fragment_poll_id", member);
        bundle.putString("tttalk_fragment_poll_quest_title", question);
        bundle.putInt("tttalk_fragment_poll_quest_id", index);
        PollSubjectiveFragment fragment = new PollSubjectiveFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Uses the same keys as newInstance except the index, plus the answer list that onCreate
     * copies into items as the rows.
     */
    public static PollSubjectiveFragment newInstanceWithList(String groupId, String member, String question, ArrayList<String> subjectiveList) {
        Bundle bundle = new Bundle();
        bundle.putString("tttalk_fragment_group_id", groupId);
        bundle.putString("tttalk_fragment_poll_id", member);
        bundle.putString("tttalk_fragment_poll_quest_title", question);
        bundle.putStringArrayList("tttalk_fragment_poll_quest_list", subjectiveList);
        PollSubjectiveFragment fragment = new PollSubjectiveFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Callback for the title bar's left button; the host decides what going back means.
     */
    public interface OnSubjectiveClickListener {
        void onSubjectiveClick(PollSubjectiveFragment subjectiveFragment);
    }

    private OnSubjectiveClickListener listener = null;
    private Activity activity = null;
    private LayoutInflater inflater = null;
    private LinearLayoutManager layoutManager = null;

    private TextView titleText = null;
    private Button leftButton = null;
    private Button rightButton = null;

    private RecyclerView recyclerView = null;
    private ParallaxRecyclerAdapter<String> parallaxAdapter = null;
    /**
     * Backing list shared by the three adapter delegate helpers; in the shown code it is filled
     * only in onCreate, so positions stay valid while the view lives.
     */
    private ArrayList<String> items = new ArrayList<>();

    private TTTalkContent.ContentStore database = TTTalkContent.ContentStore.getInstance();
    private String groupId = null;
    private String questTitle = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = getActivity();

        // Requires the fragment to be made by one of the factories, since without arguments
        // getArguments returns null and the reads below throw.
        Bundle args = getArguments();

        this.groupId = args.getString("tttalk_fragment_group_id");
        args.getString("tttalk_fragment_poll_id");
        this.questTitle = args.getString("tttalk_fragment_poll_quest_title");
        args.getInt("tttalk_fragment_poll_quest_id");

        ArrayList<String> contentList = args.getStringArrayList("tttalk_fragment_poll_quest_list");
        // A null list (the newInstance path) or an empty one leaves items empty.
        if (contentList != null && !contentList.isEmpty()) {
            this.items.addAll(contentList);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = getResources();

        View view = inflater.inflate(R.layout.poll_result_subjective_fragment, container, false);

        this.inflater = inflater;
        // activity was captured in onCreate, which runs before onCreateView.
        this.layoutManager = new LinearLayoutManager(this.activity);

        View layout = ViewFinder.find(view, R.id.layout_title);

        this.titleText = ViewFinder.find(layout, R.id.title_title_text);
        this.leftButton = ViewFinder.find(layout, R.id.title_left_button);
        this.rightButton = ViewFinder.find(layout, R.id.title_right_button);

        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        this.rightButton.setVisibility(View.INVISIBLE);

        this.leftButton.setOnClickListener(this.backClickListener);

        this.titleText.setText(R.string.poll_title);

        // The store is queried only for a non-empty id; an empty id or an unknown group leaves the
        // layout's default title background.
        TTTalkContent.Group group = null;
        if (!TextUtils.isEmpty(this.groupId)) {
            group = this.database.getGroupInfo(this.groupId);
        }

        if (group != null) {
            View view2 = ViewFinder.find(layout, R.id.title_background);
            view2.setBackgroundColor(AppConfig.parseColor(group.groupColor));
        }

        // Built in code rather than inflated and given to the adapter as its header view, so it
        // scrolls with the answer rows.
        TextView textView = new TextView(this.activity);

        // List 헤더
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setPadding(DensityUtils.dpToPx(15.0f), DensityUtils.dpToPx(10.0f), DensityUtils.dpToPx(10.0f), DensityUtils.dpToPx(10.0f));
        textView.setBackgroundResource(R.color.item_section_background_color);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textView.setTextColor(res.getColor(R.color.item_text_color));
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so this is 15sp and follows the user's font scale.
        textView.setTextSize(2, 15.0f);
        textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
        textView.setText(this.questTitle);

        this.recyclerView = ViewFinder.find(view, R.id.recycler_view);
        this.recyclerView.setLayoutManager(this.layoutManager);

        this.parallaxAdapter = new ParallaxRecyclerAdapter<>(this.recyclerView, this.items);
        this.parallaxAdapter.setClipView(false);
        this.parallaxAdapter.setHeaderView(textView);
        this.parallaxAdapter.setAdapterDelegate(this.adapterDelegate);
        this.recyclerView.setAdapter(this.parallaxAdapter);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getInvalidId() {
        return 28;
    }

    public void setListener(OnSubjectiveClickListener listener) {
        this.listener = listener;
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (listener != null) {
                listener.onSubjectiveClick(PollSubjectiveFragment.this);
            }
        }
    };


    /**
     * Inflating with a null parent drops the row root's layout params, so the RecyclerView's
     * LinearLayoutManager gives the row its default params.
     */
    private RecyclerView.ViewHolder makeViewHolder(ViewGroup parent, int viewType) {
        return new PollItemViewHolder(
                PollSubjectiveFragment.this.inflater.inflate(R.layout.item_list_poll_subjective, null)
        );
    }

    /**
     * The int passed in is used directly as an index into items, so 2 shows the third answer; it
     * must be below itemCount().
     */
    private void bindViewHolder(RecyclerView.ViewHolder holder, int viewType) {
        PollItemViewHolder item = (PollItemViewHolder) holder;

        // 내용 설정
        item.contentText.setText(items.get(viewType));
    }

    private int itemCount() {
        return items.size();
    }

    /**
     * Bridge that ParallaxRecyclerAdapter calls for the list rows; each method only forwards to
     * the fragment helper above.
     */
    private ParallaxRecyclerAdapter.AdapterDelegate adapterDelegate = new ParallaxRecyclerAdapter.AdapterDelegate() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            return makeViewHolder(viewGroup, type);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int type) {
            bindViewHolder(viewHolder, type);
        }

        @Override
        public int getItemCount() {
            return itemCount();
        }
    };

    /**
     * Holds the one TextView that each answer row fills.
     */
    private static class PollItemViewHolder extends RecyclerView.ViewHolder {
        public TextView contentText = null;

        public PollItemViewHolder(View itemView) {
            super(itemView);

            this.contentText = ViewFinder.find(itemView, R.id.content_text);
        }
    }
}
