package com.elvadex;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void homeShowsAfterFix() throws Exception {
        TestSupport.backend();
        TestSupport.loggedIn("U1", "Asha");
        TestSupport.deviceAt(12.97, 77.59);
        ActivityController<StartActivity> c = TestSupport.startMain(new Intent(Intent.ACTION_MAIN));
        assertTrue(c.get().getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG) instanceof HomeFragment);
        c.pause().stop().destroy();
    }
}
