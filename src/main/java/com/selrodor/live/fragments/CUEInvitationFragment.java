/*
 * Inflates the first onboarding page, makes the links in its description clickable without
 * underlines, and forwards submit clicks to the InvitationListener found when the fragment
 * attaches.
 */
package com.selrodor.live.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;

import com.selrodor.live.IdRes;
import com.selrodor.live.LayoutIds;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.UrlSpanUtils;

/**
 * First onboarding page: shows the invitation text and reports clicks on its submit button.
 */
@Keep
public class CUEInvitationFragment extends Fragment {
    private InvitationListener mListener;

    interface InvitationListener {
        void onInvitationSubmitClick();
    }

    @Keep
    public static CUEInvitationFragment newInstance() {
        return new CUEInvitationFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is looked up on every attach and cleared on detach, so clicks reach only
        // the current listener.
        mListener = SupportFragmentUtils.getListener(this, InvitationListener.class);
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.cue_fragment_onboarding_invitation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final TextView descriptionView = view.findViewById(IdRes.cue_onboarding_invitation_description);
        // LinkMovementMethod makes taps on link spans in the text open their links; removing the
        // underline only changes how the links look.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        UrlSpanUtils.removeUnderlineFromLinks(descriptionView);

        view.findViewById(IdRes.cue_onboarding_invitation_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page does not move itself; the listener decides what comes next.
                mListener.onInvitationSubmitClick();
            }
        });
    }
}
