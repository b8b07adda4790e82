/*
 * Shows a vertical list of demo items built from CUE data and, when one is tapped, runs a demo
 * flow in a child fragment placed in the cue_demo_flow container. Every flow fragment goes through
 * showFlowFragment with the same tag and back-stack name, so the child back stack tells whether a
 * flow is open. The toolbar is hidden while a flow is open, and tone listening restarts when the
 * stack empties. Permission and controller calls are not handled here; they are forwarded to the
 * listeners looked up when the fragment attaches, and onStart puts the controller into demo mode.
 */
package com.selrodor.live.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrodor.live.CUEController;
import com.selrodor.live.CUEControllerHolder;
import com.selrodor.live.CUEFragmentManager;
import com.selrodor.live.CUEPermissionController;
import com.selrodor.live.IdRes;
import com.selrodor.live.LayoutIds;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.content.DemoItems;

import java.util.List;

/**
 * Lists the demo items and hosts the demo flow started from them.
 */
@Keep
public class CUEDemoListFragment extends BaseCameraFragment
        implements CUEDemoTriggerFragment.DemoLoadingListener, CUEPermissionController, CUEControllerHolder {
    private static final boolean DEBUG = false;
    private static final String DEMO_FLOW_TAG = "cue-demo";
    private static final String TAG = "CUEDemoListFragment";

    private RecyclerView mList;
    private CUEControllerHolder mCueControllerHolder;
    private CUEPermissionController mPermissionController;
    private CUEFragmentManager mCUEFragmentManager;
    private View mToolbar;
    private DemoItemAdapter mAdapter;

    /**
     * A flow counts as open whenever the child manager holds any fragment at all.
     */
    private boolean isFlowStarted() {
        return !getChildFragmentManager().getFragments().isEmpty();
    }

    /**
     * Replace swaps out whatever flow fragment occupies the container, and the back-stack entry
     * named DEMO_FLOW_TAG is what triggerTone pops and what the back-stack listener reacts to.
     */
    private void showFlowFragment(Fragment fragment) {
        getChildFragmentManager().beginTransaction()
                .replace(IdRes.cue_demo_flow, fragment, DEMO_FLOW_TAG)
                .addToBackStack(DEMO_FLOW_TAG)
                .commit();
    }

    @Override
    protected int getCameraType() {
        return Integer.MIN_VALUE;
    }

    @Override
    public boolean isRunning() {
        // Only a ToneFragment in the flow reports its own state; with no flow open or a trigger
        // page showing, the demo counts as not running.
        Fragment toneFragment = getChildFragmentManager().findFragmentByTag(DEMO_FLOW_TAG);
        if (toneFragment instanceof ToneFragment) {
            return ((ToneFragment) toneFragment).isRunning();
        }
        return false;
    }

    @Keep
    public static CUEDemoListFragment newInstance() {
        return new CUEDemoListFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // triggerTone uses this helper, so a tone can only be triggered after onActivityCreated
        // has run.
        mCUEFragmentManager = new CUEFragmentManager(getChildFragmentManager(), DEMO_FLOW_TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.cue_fragment_demo_list, container, false);
        mList = view.findViewById(IdRes.cue_demo_list);
        mToolbar = view.findViewById(IdRes.app_bar_container);
        return view;
    }

    @Override
    public void onDemoLoadingFinished(String triggerUri) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Host callbacks are resolved on each attach; every permission and controller method below
        // forwards to these two, so they must be found before any of those calls.
        mPermissionController = SupportFragmentUtils.getListener(this, CUEPermissionController.class);
        mCueControllerHolder = SupportFragmentUtils.getListener(this, CUEControllerHolder.class);
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Runs after every push or pop on the child stack and reads mToolbar, which is
                // assigned in onCreateView. Example: pressing back on the only flow page empties
                // the stack, so the toolbar reappears and tone listening starts again.
                final boolean visible = isFlowStarted();
                mToolbar.setVisibility(visible ? View.GONE : View.VISIBLE);
                if (!visible) {
                    startToneListening();
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Returning false with no flow open lets the caller handle back itself; otherwise the
        // press is passed to SupportFragmentUtils together with the manager that holds this
        // fragment.
        if (!isFlowStarted()) {
            return false;
        }
        return SupportFragmentUtils.handleBackPress(requireFragmentManager());
    }

    @Override
    protected void onCUEDataUpdate(CUEData data) {
        // The adapter is rebuilt on each data update, so the rows always match the latest data.
        List<DemoItems.DemoItem> items = DemoItems.buildDemoItems(data);
        mAdapter = new DemoItemAdapter(requireContext(), items, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves all rows, so the tapped row is found by its current adapter
                // position at click time, and that item's type selects the trigger page.
                int position = mList.getChildAdapterPosition(v);
                CUEDemoTriggerFragment fragment = CUEDemoTriggerFragment.newInstance(mAdapter.getItem(position).getType());
                showFlowFragment(fragment);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false);
        mList.setLayoutManager(layoutManager);
        mList.setAdapter(mAdapter);
    }

    @Override
    public void onPermissionsAccepted() {
        mPermissionController.onPermissionsAccepted();
    }

    @Override
    public void requestPermissions(String[] permissions) {
        mPermissionController.requestPermissions(permissions);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Demo mode is set again on every start, so returning to this screen restores it.
        setMode(CUEController.MODE_DEMO);
    }

    @Override
    public void setMode(int mode) {
        mCueControllerHolder.setMode(mode);
    }

    @Override
    public void startToneListening() {
        mCueControllerHolder.startToneListening();
    }

    @Override
    public void stopToneListening() {
        mCueControllerHolder.stopToneListening();
    }

    public void triggerTone(CUETone tone) {
        // Every flow entry shares the name DEMO_FLOW_TAG, so the inclusive pop removes the whole
        // flow before the tone's page is pushed; both transactions are queued and run in this
        // order.
        getChildFragmentManager().popBackStack(DEMO_FLOW_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showFlowFragment(mCUEFragmentManager.triggerDemoTone(tone));
    }

    /**
     * Adapter over the items of a single data update; getItem lets the click listener map a
     * position back to its item.
     */
    private static class DemoItemAdapter extends RecyclerView.Adapter<DemoItemAdapter.DemoItemViewHolder> {
        private final LayoutInflater inflater;
        private final View.OnClickListener clickListener;
        private final List<DemoItems.DemoItem> items;

        private DemoItemAdapter(Context context,
                                List<DemoItems.DemoItem> items,
                                View.OnClickListener clickListener) {
            this.inflater = LayoutInflater.from(context);
            this.clickListener = clickListener;
            this.items = items;
        }

        @Override
        public DemoItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = inflater.inflate(LayoutIds.cue_li_demo_item, viewGroup, false);
            // The shared listener is attached once per created view, not on each bind, because it
            // never differs between rows.
            view.setOnClickListener(clickListener);
            return new DemoItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DemoItemViewHolder demoItemViewHolder, int position) {
            DemoItems.DemoItem item = items.get(position);
            demoItemViewHolder.titleView.setText(item.getTitle());
            demoItemViewHolder.descriptionView.setText(item.getDescription());
            // getIcon and getPersonIcon supply drawable resource ids.
            demoItemViewHolder.iconView.setImageResource(item.getIcon());
            demoItemViewHolder.personsView.setImageResource(item.getPersonIcon());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        DemoItems.DemoItem getItem(int position) {
            return items.get(position);
        }


        private static class DemoItemViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;
            private final TextView descriptionView;
            private final ImageView iconView;
            private final ImageView personsView;

            DemoItemViewHolder(View itemView) {
                super(itemView);
                this.titleView = itemView.findViewById(IdRes.cue_demo_item_title);
                this.descriptionView = itemView.findViewById(IdRes.cue_demo_item_description);
                this.iconView = itemView.findViewById(IdRes.cue_demo_item_icon);
                this.personsView = itemView.findViewById(IdRes.cue_demo_item_persons);
            }

        }
    }

}
