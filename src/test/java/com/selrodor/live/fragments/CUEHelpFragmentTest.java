/*
 * Robolectric tests of CUEHelpFragment, run inside a small host activity whose only view is a
 * FrameLayout with a fixed id. The first test hands the fragment empty event data directly. It
 * checks that the list falls back to three bundled entries, that tapping a row lifts its body's
 * one-line limit, and that the "more" button starts a chooser wrapping a send intent to the
 * support address string. The second test writes an event with one FAQ into the local cache,
 * clears the view-model factory static and runs the cached load through the host's
 * CUEDataViewModel. It then waits for the list's adapter before checking the row's title and its
 * body with the app name filled in.
 */
package com.selrodor.live.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.selrodor.live.IdRes;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.repository.datasource.DataTestUtils;
import com.selrodor.live.repository.datasource.LocalDataSource;
import com.selrodor.live.viewmodel.CUEDataViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;


/** Job 4: help lists the event's FAQs, else the bundled ones with the app's name put in. */
@RunWith(RobolectricTestRunner.class)
public class CUEHelpFragmentTest {
    /**
     * Fixed id of the host's container, under which each test adds its fragment.
     * CUEInfoFragmentTest repeats this literal rather than reading the constant, so the two values
     * must change together.
     */
    private static final int CONTAINER = 0x7f7f0002;

    /**
     * Public and static so Robolectric can build it outside this class; CUEInfoFragmentTest also
     * borrows it as its host.
     */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme goes in before super.onCreate so that the AppCompat views the fragments
            // inflate later find an AppCompat theme.
            setTheme(R.style.AppTheme_NoActionBar);
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
        }
    }

    @Test
    public void withoutFaqsHelpShowsTheBundledOnes() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        CUEHelpFragment help = CUEHelpFragment.newInstance();
        // commitNow attaches the fragment at once, so requireView and onCUEDataUpdate can be
        // called on the next lines.
        host.getSupportFragmentManager().beginTransaction().add(CONTAINER, help).commitNow();

        // event data without FAQs and without an email
        help.onCUEDataUpdate(new Gson().fromJson("{}", CUEData.class));
        // Drains the main looper so that work posted by the data update, such as filling the
        // adapter, has run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = help.requireView().findViewById(IdRes.cue_help_list);
        // A RecyclerView makes no child views until it is measured and laid out, so getChildAt
        // would return null without these two calls; 1600 pixels of height leaves room for all
        // three rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        assertEquals(3, list.getAdapter().getItemCount());
        TextView title = list.getChildAt(0).findViewById(IdRes.cue_li_help_title);
        assertEquals("What is CUE Live?", title.getText().toString());
        TextView secondTitle = list.getChildAt(1).findViewById(IdRes.cue_li_help_title);
        assertEquals("Why does CUE Live need the microphone?", secondTitle.getText().toString());

        // a tap opens the row's body
        TextView body = list.getChildAt(0).findViewById(IdRes.cue_li_help_body);
        // A collapsed row shows one line of its body; after the click the limit becomes
        // Integer.MAX_VALUE, meaning no limit.
        assertEquals(1, body.getMaxLines());
        list.getChildAt(0).performClick();
        assertEquals(Integer.MAX_VALUE, body.getMaxLines());

        // "more" writes to the support address
        help.requireView().findViewById(IdRes.cue_help_more_button).performClick();
        // getNextStartedActivity hands back the recorded intent and removes it, so each started
        // activity can be read only once.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real email intent inside EXTRA_INTENT, and only that inner
        // intent has the recipient list.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(host.getString(R.string.cue_support_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void anEventFaqWithAPercentSignIsShownAsWritten() throws Exception {
        // the event cached by an earlier start has a FAQ with a percent sign
        Application app = RuntimeEnvironment.getApplication();
        // Raw JSON goes straight into the cache. The title's percent sign must come out unchanged,
        // while the body's APP_NAME placeholder must be replaced.
        new LocalDataSource(app).writeData(
                "{\"faqs\": [{\"title\": \"Is the show 100% free?\", \"body\": \"Yes, [APP_NAME] costs nothing.\"}]}");
        // lifecycle 2.2 keeps the first Application that it is given, as CUEStartTest.startWith says
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // the cached load, as CUEController starts it
        ViewModelProviders.of(host).get(CUEDataViewModel.class).loadData(false);
        CUEHelpFragment help = CUEHelpFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(CONTAINER, help).commitNow();

        RecyclerView list = help.requireView().findViewById(IdRes.cue_help_list);
        // The adapter is set only once the load has delivered data, so the test polls with
        // DataTestUtils.await instead of reading the list at once.
        DataTestUtils.await("the event's FAQ", () -> list.getAdapter() != null);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        // Exactly one row: the event's own FAQ replaces the bundled list instead of being added to
        // it.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Is the show 100% free?",
                ((TextView) list.getChildAt(0).findViewById(IdRes.cue_li_help_title)).getText().toString());
        assertEquals("Yes, CUE Live costs nothing.",
                ((TextView) list.getChildAt(0).findViewById(IdRes.cue_li_help_body)).getText().toString());
    }
}
