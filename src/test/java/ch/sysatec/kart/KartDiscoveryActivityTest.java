/*
 * Runs KartDiscoveryActivity under Robolectric and checks the list of discovered karts, the scan
 * and stop menu items, the toast shown when Bluetooth is missing, and the screen picker that opens
 * when a kart is tapped. Karts come from KartStandIn.announce. List rows are read back through the
 * adapter, and menu state through a fresh RoboMenu. The picker test also registers another app's
 * activity for ACTION_RUN with the control-activity category, so built-in and external screens are
 * offered together.
 */
package ch.sysatec.kart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.slider.SliderKartControlActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.KartStandIn;

@RunWith(RobolectricTestRunner.class)
public class KartDiscoveryActivityTest {

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row view is requested from the adapter rather than taken from the ListView's
            // children. Its name and address fields are joined as "name / address".
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.device_name)).getText() + " / " + ((TextView) row.findViewById(R.id.device_address)).getText());
        }
        return rows;
    }

    private static Menu menu(KartDiscoveryActivity activity) {
        // A new RoboMenu on every call makes item visibility reflect the activity's state at that
        // moment.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void listsEachKartOnceAndSwapsScanAndStop() {
        KartStandIn kart = new KartStandIn();
        ActivityController<KartDiscoveryActivity> controller = Robolectric.buildActivity(KartDiscoveryActivity.class).setup();
        KartDiscoveryActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());

        // Announcing twice checks de-duplication: the list must end with one row per kart, and the
        // expected rows show both KART_1 and KART_2.
        kart.announce(activity);
        kart.announce(activity);
        // Discovery results reach the list through the main looper, so it is idled before the rows
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Kart#1 / Bluetooth " + KartStandIn.KART_1, "KART#2 / Bluetooth " + KartStandIn.KART_2), rows(list));
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());

        Menu menu = menu(activity);
        // While scanning, only Stop is visible and the refresh item carries an action view.
        // Selecting Stop and then Scan swaps the two.
        assertTrue(menu.findItem(R.id.menu_stop).isVisible());
        assertFalse(menu.findItem(R.id.menu_scan).isVisible());
        assertTrue(menu.findItem(R.id.menu_refresh).getActionView() != null);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_stop));
        menu = menu(activity);
        assertTrue(menu.findItem(R.id.menu_scan).isVisible());
        assertFalse(menu.findItem(R.id.menu_stop).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_scan));
        assertTrue(menu(activity).findItem(R.id.menu_stop).isVisible());
        Phone.close(controller);
    }

    @Test
    public void withoutBluetoothTheErrorShows() {
        // Without Bluetooth support, discovery cannot start and the activity reports this in a
        // toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<KartDiscoveryActivity> controller = Robolectric.buildActivity(KartDiscoveryActivity.class).setup();
        assertEquals("Could not start discovery RfCommDiscovery !", ShadowToast.getTextOfLatestToast());
        Phone.close(controller);
    }

    @Test
    public void tappingAKartOffersTheSixScreensAndThoseOfOtherApps() {
        // This external activity, labelled Laps, answers ACTION_RUN with the control-activity
        // category, so it must appear beside the six built-in screens.
        ResolveInfo laps = new ResolveInfo();
        laps.activityInfo = new ActivityInfo();
        laps.activityInfo.packageName = "org.example.laps";
        laps.activityInfo.name = "org.example.laps.LapsActivity";
        laps.activityInfo.nonLocalizedLabel = "Laps";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_RUN).addCategory(AbstractKartControlActivity.INTENT_CATEGORY), laps);
        KartStandIn kart = new KartStandIn();
        ActivityController<KartDiscoveryActivity> controller = Robolectric.buildActivity(KartDiscoveryActivity.class).setup();
        KartDiscoveryActivity activity = controller.get();
        kart.announce(activity);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.list);
        // Tapping row 0 opens a dialog of screens. The labels are sorted before comparing, so
        // their display order does not matter.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        ListView screens = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < screens.getCount(); i++)
            labels.add(screens.getAdapter().getItem(i).toString());
        assertEquals(Arrays.asList("Laps", "Minimalistic", "Sequencer", "Sliders", "Telecommand", "Tilt", "XY joystick"), labels.stream().sorted().toList());

        // Clicking by the label's index keeps this working whatever order the dialog uses.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(labels.indexOf("Sliders"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SliderKartControlActivity.class.getName(), started.getComponent().getClassName());
        // The started screen receives the tapped kart as a DiscoveryEntity extra whose uuid is
        // "RFCOM:" followed by the Bluetooth address.
        assertEquals("RFCOM:" + KartStandIn.KART_1, ((DiscoveryEntity) started.getSerializableExtra(AbstractKartControlActivity.EXTRAS_ENTITY)).getUuid());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(labels.indexOf("Laps"));
        // Picking Laps starts the other app's component, found through the package manager entry
        // registered above.
        assertEquals(new ComponentName("org.example.laps", "org.example.laps.LapsActivity"), shadowOf(activity).getNextStartedActivity().getComponent());
        Phone.close(controller);
    }
}
