package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.sysatec.kart.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the phone that runs the app, under Robolectric, with the kart stand-in in range. It
 * opens the manifest's launcher screen, prints each row it lists, taps the first row and prints
 * the control screens that the context menu offers. Run by the README's start command; the test
 * command does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class KartPhone {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(KartPhone.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		KartStandIn kart = new KartStandIn();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
		Activity activity = controller.get();
		kart.announce(activity);
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = activity.findViewById(R.id.list);
		ListAdapter rows = list.getAdapter();
		System.out.println(activity.getTitle() + ": " + rows.getCount() + " kart(s) found");
		for (int i = 0; i < rows.getCount(); i++) {
			android.view.View row = rows.getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.device_name)).getText()
					+ " - " + ((TextView) row.findViewById(R.id.device_address)).getText());
		}
		if (rows.getCount() > 0) {
			list.performItemClick(rows.getView(0, null, list), 0, rows.getItemId(0));
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
			System.out.println("Control screens for " + ((TextView) rows.getView(0, null, list).findViewById(R.id.device_name)).getText() + ":");
			ListView screens = menu.getListView();
			for (int i = 0; i < screens.getCount(); i++)
				System.out.println("  " + screens.getAdapter().getItem(i));
		}
		controller.pause().stop().destroy();
	}
}
