/*
 * Shows an information screen whose labels come from CUEData, with string resources used in place
 * of any field CommonUtils.orDefault passes over. onCreateView inflates the layout, binds the
 * lateinit views and wires the email, link and version click handlers. onCUEDataUpdate then
 * overwrites the texts and the stored link whenever new data is delivered, so it must not run
 * before onCreateView has bound the views. onViewCreated obtains the FcmClickViewModel and
 * forwards each token it publishes to FcmTokenSaver.
 */
package com.selrodor.live.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.Keep
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.selrodor.live.R
import com.selrodor.live.model.CUEData
import com.selrodor.live.utils.CommonUtils
import com.selrodor.live.utils.IntentUtils
import com.selrodor.live.utils.LiveDataUtils
import com.selrodor.live.utils.fcm.FcmTokenSaver
import com.selrodor.live.viewmodel.FcmClickViewModel

/**
 * A simple [Fragment] subclass.
 * Use the [CUEInfoFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
@Keep
class CUEInfoFragment : BaseCueDataFragment() {
    private lateinit var mTitleLabel: TextView
    private lateinit var mSubtitleLabel: TextView
    private lateinit var mBodyText: TextView
    private lateinit var mEmailLabel: TextView
    private lateinit var mFomoLabel: TextView
    private lateinit var mFomoButton: TextView
    private lateinit var mFooterTitleLeft: TextView
    private lateinit var mFooterTitleCenter: TextView
    private lateinit var mFooterTitleRight: TextView
    private lateinit var mDisclaimerLabel: TextView
    private lateinit var mFooterBodyLeft: TextView
    private lateinit var mFooterBodyCenter: TextView
    private lateinit var mFooterBodyRight: TextView

    /**
     * URL opened by the fomo button; it is read at click time, so the latest onCUEDataUpdate value
     * wins over the fallback set in onCreateView.
     */
    private var mLinkUrl: String? = null

    private lateinit var viewModel: FcmClickViewModel

    /**
     * Saves each token value received; requireContext throws if the fragment is detached, so this
     * must only run while attached.
     */
    private val fcmTokenObserver = Observer<String> {
        FcmTokenSaver.save(it, requireContext())
    }

    override fun getTitle(): Int =
        R.string.fragment_title_info

    /**
     * Every label is set from its CUEData field through CommonUtils.orDefault, with the matching
     * resource string as the fallback; the disclaimer label is not touched here, so it keeps its
     * layout text.
     */
    override fun onCUEDataUpdate(cueData: CUEData) {
        val titleLabelDefault = getString(R.string.kTITLE_INITIAL_VALUE)
        val subtitleLabelDefault = getString(R.string.kSUBTITLE_INITIAL_VALUE)
        val bodyTextDefault = getString(R.string.kBODY_INITIAL_VALUE)
        val emailLabelDefault = getString(R.string.cue_support_email)
        val fomoLabelDefault = getString(R.string.kFOMO_INITIAL_VALUE)
        val fomoButtonDefault = getString(R.string.kFOMOBUTTON_INITIAL_VALUE)
        getString(R.string.kDISCLAIMER_INITIAL_VALUE)
        val footerTitleLeftDefault = getString(R.string.kFOOTERTITLELEFT_INITIAL_VALUE)
        val footerTitleCenterDefault = getString(R.string.kFOOTERTITLECENTER_INITIAL_VALUE)
        val footerTitleRightDefault = getString(R.string.kFOOTERTITLERIGHT_INITIAL_VALUE)
        val footerBodyLeftDefault = getString(R.string.kFOOTERBODYLEFT_INITIAL_VALUE)
        val footerBodyCenterDefault = getString(R.string.kFOOTERBODYCENTER_INITIAL_VALUE)
        val footerBodyRightDefault = getString(R.string.kFOOTERBODYRIGHT_INITIAL_VALUE)
        val linkUrlDefault = getString(R.string.kLINKURL_INITIAL_VALUE)

        // These assignments need the views bound in onCreateView; calling this earlier throws
        // UninitializedPropertyAccessException on the lateinit fields.
        mTitleLabel.text = CommonUtils.orDefault(cueData.title, titleLabelDefault)
        mSubtitleLabel.text = CommonUtils.orDefault(cueData.subtitle, subtitleLabelDefault)
        mBodyText.text = CommonUtils.orDefault(cueData.body, bodyTextDefault)
        mEmailLabel.text = CommonUtils.orDefault(cueData.email, emailLabelDefault)
        mFomoLabel.text = CommonUtils.orDefault(cueData.fomo, fomoLabelDefault)
        mFomoButton.text = CommonUtils.orDefault(cueData.fomoButton, fomoButtonDefault)
        mFooterTitleLeft.text = CommonUtils.orDefault(cueData.footerLeftTitle, footerTitleLeftDefault)
        mFooterTitleCenter.text = CommonUtils.orDefault(cueData.footerCenterTitle, footerTitleCenterDefault)
        mFooterTitleRight.text = CommonUtils.orDefault(cueData.footerRightTitle, footerTitleRightDefault)
        mFooterBodyLeft.text = CommonUtils.orDefault(cueData.footerLeftBody, footerBodyLeftDefault)
        mFooterBodyCenter.text = CommonUtils.orDefault(cueData.footerCenterBody, footerBodyCenterDefault)
        mFooterBodyRight.text = CommonUtils.orDefault(cueData.footerRightBody, footerBodyRightDefault)
        // The link is stored rather than shown; the fomo button click handler reads it.
        mLinkUrl = CommonUtils.orDefault(cueData.linkUrl, linkUrlDefault)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.cue_fragment_info, container, false)
        mTitleLabel = view.findViewById(R.id.cueinfo_titleTV)
        mSubtitleLabel = view.findViewById(R.id.cueinfo_subtitleTV)
        mBodyText = view.findViewById(R.id.cueinfo_bodyTV)
        mEmailLabel = view.findViewById(R.id.cueinfo_emailButton)
        mFomoLabel = view.findViewById(R.id.cueinfo_fomoTV)
        mFomoButton = view.findViewById(R.id.cueinfo_fomoButton)
        mDisclaimerLabel = view.findViewById(R.id.cueinfo_disclaimerTV)
        mFooterTitleLeft = view.findViewById(R.id.cueinfo_footerTitleLeftTV)
        mFooterTitleCenter = view.findViewById(R.id.cueinfo_footerTitleCenterTV)
        mFooterTitleRight = view.findViewById(R.id.cueinfo_footerTitleRightTV)
        mFooterBodyLeft = view.findViewById(R.id.cueinfo_footerBodyLeftTV)
        mFooterBodyCenter = view.findViewById(R.id.cueinfo_footerBodyCenterTV)
        mFooterBodyRight = view.findViewById(R.id.cueinfo_footerBodyRightTV)
        // The version label has a click handler that uses viewModel, which is assigned only in
        // onViewCreated. That callback runs after onCreateView returns and before the user can
        // tap.
        val versionLabel = view.findViewById<TextView>(R.id.cueinfo_version)
        versionLabel.text = getString(R.string.cue_version_template, "3.5.5")
        versionLabel.setOnClickListener { viewModel.recordClick() }

        // Without a movement method, links inside the disclaimer text would show but not respond
        // to taps.
        mDisclaimerLabel.movementMethod = LinkMovementMethod.getInstance()
        mEmailLabel.setOnClickListener {
            // The recipient is the label's current text, so it follows whatever address the last
            // data update or default set.
            val emailIntent = IntentUtils.createEmailIntent(mEmailLabel.text.toString(), getString(R.string.email_subject), getString(R.string.cue_send_email_title))
            startActivity(emailIntent)
        }
        // Uri.parse receives mLinkUrl at the moment of the click, not the value when the listener
        // was attached.
        mFomoButton.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mLinkUrl))) }
        // Before any data arrives mLinkUrl is null, so the resource URL is used; a later
        // onCUEDataUpdate replaces it.
        if (TextUtils.isEmpty(mLinkUrl)) {
            mLinkUrl = getString(R.string.kLINKURL_INITIAL_VALUE)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this).get(FcmClickViewModel::class.java)
        // Observing through viewLifecycleOwner limits token delivery to fcmTokenObserver to the
        // lifetime of this view, not of the fragment.
        LiveDataUtils.reObserve(viewModel.token, viewLifecycleOwner, fcmTokenObserver)
    }

    companion object {

        @Keep
        @JvmStatic
        fun newInstance(): CUEInfoFragment {
            return CUEInfoFragment()
        }
    }
}
