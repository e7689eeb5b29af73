package ch.sysatec.kart;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import ch.sysatec.kart.comm.CommunicationSetup;
import ch.sysatec.kart.comm.discovery.Discovery;
import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.discovery.DiscoveryListener;

import java.util.List;

/**
 * Activity responsible for discovering and assigning a control activity to a kart.
 */
public class KartDiscoveryActivity extends Activity implements DiscoveryListener, AdapterView.OnItemClickListener {

    /* The list adapter. */
    private KartDiscoveryListAdapter adapter;

    /* The list of found devices. */
    private ListView foundDevices;

    /* Indicates if a scanning operation is in progress. */
    private boolean scanningInProgress = false;

    /* The RC activities list. They are fetched using the RC category. */
    private List<ResolveInfo> rcActivities;

    /* The currently selected entity. */
    private DiscoveryEntity entity;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* We try to find potential activities associated with the ch.sysatec.kart.RCA category.
         * Typically, an application implementing one or more RCA tells us so by specifying
         * the <category android:name="ch.sysatec.kart.RCA" /> in its list of intent filters. */
        Intent intent = new Intent(Intent.ACTION_RUN);
        // Lists activities that declare ACTION_RUN with this category. The query runs only in
        // onCreate, so apps installed later appear after the activity is recreated.
        intent.addCategory(AbstractKartControlActivity.INTENT_CATEGORY);
        rcActivities = getPackageManager().queryIntentActivities(intent, 0);

        setContentView(R.layout.kart_discovery_layout);
        foundDevices = (ListView) findViewById(R.id.list);
        // The empty view shows whenever the adapter holds no entity.
        foundDevices.setEmptyView(findViewById(R.id.empty));
        foundDevices.setOnItemClickListener(this);

        adapter = new KartDiscoveryListAdapter(this);
        foundDevices.setAdapter(adapter);

        // The context menu lists the RC activities and opens when more than one can take the
        // selected kart.
        registerForContextMenu(foundDevices);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanDevice(true);
    }

    @Override
    protected void onPause() {
        // Pausing stops discovery and empties the list. onResume starts a fresh scan that fills it
        // again.
        if(scanningInProgress) {
            scanDevice(false);
        }
        adapter.clear();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After onPause the flag is already false, so this usually does nothing.
        if(scanningInProgress) {
            scanDevice(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.kart_discovery_menu, menu);

        // The menu shows scan while idle, and stop with a progress view while scanning.
        if(!scanningInProgress) {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            MenuItem refresh = menu.findItem(R.id.menu_refresh);
            refresh.setActionView(R.layout.kart_discovery_actionbar);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_scan) {
            adapter.clear();
            scanDevice(true);
        } else if(item.getItemId() == R.id.menu_stop) {
            scanDevice(false);
        }
        return true;
    }

    private void scanDevice(final boolean enable) {
        if(enable) {
            // The flag is set before discovery starts and cleared after it stops, so the menu
            // rebuilt below shows the new state.
            scanningInProgress = true;
            CommunicationSetup.startDiscovery(this, this);
        } else {
            CommunicationSetup.stopDiscovery();
            scanningInProgress = false;
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        if(!selectEntityAtIndex(pos)) {
            return;
        }
        // With no RC activity only a message is shown. With exactly one it starts directly. With
        // several the user picks one from the context menu.
        if(rcActivities.isEmpty()) {
            Toast.makeText(this, R.string.discovery_error_no_activity, Toast.LENGTH_LONG).show();
        } else if(rcActivities.size() == 1) {

            /* Nice we have only one control activity to launch, no need to bother the user with choices. */
            startControlActivity(rcActivities.get(0).activityInfo);
        } else {
            openContextMenu(foundDevices);
        }
    }

    @Override
    public void entityFoundIndication(Discovery discovery, final DiscoveryEntity entity) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Adapter changes are made on the UI thread, which owns the ListView.
                adapter.addEntity(entity);
            }
        });
    }

    @Override
    public void errorIndication(Discovery discovery, String error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        for(int i = 0; i < rcActivities.size(); i++) {
            ResolveInfo resolveInfo = rcActivities.get(i);
            String label = resolveInfo.activityInfo.loadLabel(getPackageManager()).toString();
            // The item id is the index into rcActivities, and onContextItemSelected relies on
            // this.
            menu.add(0, i, i, label);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        startControlActivity(rcActivities.get(item.getItemId()).activityInfo);
        return true;
    }

    /**
     * Starts a control activity.
     *
     * @param activity The control activity to start, in this or another application.
     */
    private void startControlActivity(final ActivityInfo activity) {
        Intent intent = new Intent();
        intent.setClassName(activity.packageName, activity.name);
        intent.putExtra(AbstractKartControlActivity.EXTRAS_ENTITY, entity);
        startActivity(intent);
    }

    /**
     * Selects a new entity to communicate with.
     *
     * @param entityIndex The index of the entity, between 0 and the number of items in the list adapter.
     * @return <code>true</code> if an entity was found at that index, <code>false</code> otherwise.
     */
    private boolean selectEntityAtIndex(final int entityIndex) {
        // Stores the entity even when it is null. onItemClick then stops, and the entity is not
        // passed on.
        entity = adapter.getEntity(entityIndex);
        return entity != null;
    }
}
