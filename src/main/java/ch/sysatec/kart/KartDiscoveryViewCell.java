/*
 * Holder for one discovery row's name, address and icon views, reused when rows are recycled.
 */
package ch.sysatec.kart;

import android.widget.ImageView;
import android.widget.TextView;

class KartDiscoveryViewCell {
    TextView deviceName;
    TextView deviceAddress;
    ImageView icon;
}
