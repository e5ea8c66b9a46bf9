package com.mivorio.dev230101.app214369;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see the README): starts the app under Robolectric as a phone would, prints
 * the toolbar title and the rows, then taps the first row and prints what plays.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Audio20767 activity = TestHost.launch().get();
        System.out.println(activity.getSupportActionBar().getTitle());
        for (String row : TestHost.rows(activity)) {
            System.out.println("  " + row);
        }
        activity.recyclerView.getChildAt(0).performClick();
        TestHost.await(() -> TestHost.service(SoundboardService.class).isPlaying());
        System.out.println("Playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
    }
}
