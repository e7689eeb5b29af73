/*
 * Backs an Android list of discovered devices with DiscoveryEntity objects held in an
 * EntityArrayList. addEntity and clear change that list and call notifyDataSetChanged so the
 * attached view redraws. getView builds or recycles one row per entity and caches the row's child
 * views in a KartDiscoveryViewCell kept as the row's tag. A row is shown enabled, with its icon,
 * only when the entity has a transport implementation and at least one supported protocol.
 */
package ch.sysatec.kart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.sysatec.kart.comm.discovery.DiscoveryEntity;

import java.util.ArrayList;

class KartDiscoveryListAdapter extends BaseAdapter {
    private final EntityArrayList entities;
    private final LayoutInflater inflater;

    KartDiscoveryListAdapter(Activity parent) {
        entities = new EntityArrayList();
        inflater = parent.getLayoutInflater();
    }

    void addEntity(DiscoveryEntity entity) {
        // Null is ignored, and an entity equal to one already listed is dropped, so a device
        // reported twice yields one row; the view is notified only when a row was actually added.
        if (entity == null)
            return;

        if (!entities.contains(entity)) {
            if (!entities.containsSimilar(entity)) {
                entities.add(entity);
                notifyDataSetChanged();
            }
        }
    }

    DiscoveryEntity getEntity(int index) {
        return entities.get(index);
    }

    void clear() {
        entities.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int i) {
        return entities.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id only identifies a row until the list is
        // cleared.
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        KartDiscoveryViewCell viewCell;

        // Only a fresh row is inflated and searched for its child views; a recycled row brings its
        // holder back through getTag.
        if (view == null) {
            view = inflater.inflate(R.layout.kart_discovery_list_item_layout, null);
            viewCell = new KartDiscoveryViewCell();

            viewCell.deviceAddress = view.findViewById(R.id.device_address);
            viewCell.deviceName = view.findViewById(R.id.device_name);
            viewCell.icon = view.findViewById(R.id.icon);

            view.setTag(viewCell);
        } else
            viewCell = (KartDiscoveryViewCell) view.getTag();

        DiscoveryEntity entity = entities.get(i);
        String entityName = entity.getFriendlyName();

        if (entity.getTransportImplementation() != null && !entity.getSupportedProtocols().isEmpty()) {
            viewCell.icon.setVisibility(View.VISIBLE);
            view.setEnabled(true);
        } else {
            viewCell.icon.setVisibility(View.GONE);
            view.setEnabled(false);
        }

        if (entityName != null && entityName.length() > 0)
            viewCell.deviceName.setText(entityName);
        else
            viewCell.deviceName.setText(R.string.discovery_unknown_device);

        viewCell.deviceAddress.setText(entity.getDescription());
        return view;
    }

    class EntityArrayList extends ArrayList<DiscoveryEntity> {
        boolean containsSimilar(DiscoveryEntity entity) {
            for (DiscoveryEntity e : this) {
                if (entity.equals(e))
                    return true;
            }

            return false;
        }
    }
}
