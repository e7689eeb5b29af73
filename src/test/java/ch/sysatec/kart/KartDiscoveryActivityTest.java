package ch.sysatec.kart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class KartDiscoveryActivityTest {

    @Test
    public void launcherOpensWithEmptyList() {
        ActivityController<KartDiscoveryActivity> controller = Robolectric.buildActivity(KartDiscoveryActivity.class).setup();
        KartDiscoveryActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        controller.pause().stop().destroy();
    }
}
