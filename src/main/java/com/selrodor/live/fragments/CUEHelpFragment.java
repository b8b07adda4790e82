/*
 * Shows the FAQ entries from CUE data, localized through HelpContent, as a list whose rows expand
 * and collapse on tap, plus a button that opens an email intent. The list's layout manager is set
 * when the view is created. The adapter and the button's listener are set only when data arrives,
 * so both are replaced on every update.
 */
package com.selrodor.live.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrodor.live.IdRes;
import com.selrodor.live.LayoutIds;
import com.selrodor.live.MenuDrawableRes;
import com.selrodor.live.StringRes;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEFaq;
import com.selrodor.live.utils.CommonUtils;
import com.selrodor.live.utils.IntentUtils;
import com.selrodor.live.utils.content.HelpContent;

@Keep
public class CUEHelpFragment extends BaseCueDataFragment {
    private RecyclerView mRecyclerView;
    private View mHelpMoreButton;

    @Keep
    public static CUEHelpFragment newInstance() {
        return new CUEHelpFragment();
    }

    /**
     * Array-backed adapter with one row per FAQ, in array order.
     */
    private static class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {
        private final LayoutInflater inflater;
        private final CUEFaq[] faqs;

        FaqAdapter(Context context, CUEFaq[] faqs) {
            this.inflater = LayoutInflater.from(context);
            this.faqs = faqs;
        }

        @Override
        public int getItemCount() {
            return faqs.length;
        }

        @Override
        public void onBindViewHolder(FaqViewHolder faqViewHolder, int position) {
            final CUEFaq faq = faqs[position];
            faqViewHolder.titleView.setText(faq.getTitle());
            faqViewHolder.bodyView.setText(faq.getBody());
        }

        @Override
        public FaqViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            final View view = inflater.inflate(LayoutIds.cue_li_faq, viewGroup, false);
            final FaqViewHolder holder = new FaqViewHolder(view);
            // Each row toggles the holder captured when it was created, so no position lookup is
            // needed.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.toggleSingleLine();
                }
            });
            return holder;
        }

        static class FaqViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView bodyView;

            FaqViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(IdRes.cue_li_help_title);
                bodyView = itemView.findViewById(IdRes.cue_li_help_body);
            }

            void toggleSingleLine() {
                // A body spanning more than one line is collapsed to one line, and a single-line
                // body is expanded. Example: a three-line body collapses on the first tap, and the
                // next tap sees one line and expands it again.
                bodyView.setSingleLine(bodyView.getLineCount() > 1);
            }
        }
    }

    @Override
    protected void onCUEDataUpdate(CUEData data) {
        String emailAddress = getString(StringRes.cue_support_email);
        final CUEFaq[] faqs = data.getFaqs();
        final CUEFaq[] localizedFaqs = HelpContent.localizeFaqs(requireContext(), faqs);

        // CommonUtils.orDefault picks between the data's address and the support address from
        // resources. The click listener captures the result, so it stays until the next update.
        final String email = CommonUtils.orDefault(data.getEmail(), emailAddress);
        // Rows are inflated with the RecyclerView's own context.
        mRecyclerView.setAdapter(new FaqAdapter(mRecyclerView.getContext(), localizedFaqs));
        mHelpMoreButton.setOnClickListener(v -> startActivity(IntentUtils.createEmailIntent(
                email,
                null,
                getString(StringRes.cue_send_email_title))));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutIds.cue_fragment_help, container, false);

        mHelpMoreButton = view.findViewById(IdRes.cue_help_more_button);

        mRecyclerView = view.findViewById(IdRes.cue_help_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), RecyclerView.VERTICAL,
                false);
        mRecyclerView.setLayoutManager(layoutManager);

        return view;
    }

    @Override
    protected int getTitle() {
        return StringRes.fragment_title_help;
    }

    @Override
    protected void prepareActionBar(ActionBar actionBar) {
        super.prepareActionBar(actionBar);
        // Called after super so this icon is the last one set.
        actionBar.setHomeAsUpIndicator(MenuDrawableRes.cue_menu_dark);
    }
}
