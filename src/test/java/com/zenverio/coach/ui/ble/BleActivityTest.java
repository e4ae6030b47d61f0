/*
 * Tests BleActivity under Robolectric, with FakeBlePiano supplying advertisements and GATT
 * answers. It lists scanned pianos and taps them to connect and disconnect. It checks that the LE
 * scan follows the adapter state broadcast, and that the screen closes when location permission or
 * Bluetooth is refused. Permissions, adverts and adapter state are set before each activity is
 * built, because setup() takes it through create, start and resume in one call. tearDown destroys
 * the MidiDevice singleton so a connection does not carry into the next test.
 */
package com.zenverio.coach.ui.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soltevo.midicore.Constants;
import com.soltevo.midicore.MidiDevice;
import com.soltevo.midicore.ble.FakeBlePiano;
import com.zenverio.coach.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BleActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        MidiDevice.getInstance().destroy();
    }

    private static String rowState(ListView list, int position) {
        // Inflates the row fresh, with no recycled view, and reads its state text, so the result
        // reflects the adapter's data at call time without a layout pass.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tv_state)).getText().toString();
    }

    private static int activeScans() {
        // Also enables the adapter and the LE feature, as enableBluetooth always does, before
        // counting the scans active on the scanner shadow.
        return shadowOf(FakeBlePiano.enableBluetooth().getBluetoothLeScanner()).getActiveScans().size();
    }

    @Test
    public void scannedPianosConnectAndDisconnectOnTap() {
        // With the permission granted up front, the activity scans instead of asking;
        // deniedPermissionOffersSettings covers the refusal path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FakeBlePiano first = new FakeBlePiano("11:22:33:44:55:66");
        FakeBlePiano second = new FakeBlePiano("AA:BB:CC:DD:EE:FF");
        // Both adverts exist before the activity starts scanning, and the list shows both of them.
        first.advertise();
        second.advertise();
        BleActivity activity = Robolectric.buildActivity(BleActivity.class).setup().get();

        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals("Not connected", rowState(list, 0));

        BleItem item = (BleItem) list.getAdapter().getItem(0);
        // Row order is not assumed: the device of row 0 picks which fake piano answers the tap.
        FakeBlePiano tapped = item.getDevice() == first.device ? first : second;
        list.performItemClick(null, 0, 0);
        assertEquals("Connecting…", rowState(list, 0));
        // acceptConnection calls the app's callback synchronously, so the next assert already sees
        // Connected.
        tapped.acceptConnection();
        assertEquals("Connected", rowState(list, 0));
        assertEquals(Constants.ConnectType.BLUETOOTH, MidiDevice.getInstance().getConnectType());

        // Tapping a connected row disconnects at once, with no drop from the piano.
        list.performItemClick(null, 0, 0);
        assertEquals("Not connected", rowState(list, 0));
        assertEquals(Constants.ConnectType.UNKNOWN, MidiDevice.getInstance().getConnectType());

        // Leaving through the back image stops every scan and finishes the activity.
        activity.findViewById(R.id.img_back).performClick();
        assertEquals(0, activeScans());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothStateDrivesScan() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new FakeBlePiano("11:22:33:44:55:66").advertise();
        BleActivity activity = Robolectric.buildActivity(BleActivity.class).setup().get();
        assertEquals(1, activeScans());

        // Only the broadcast says off, and the adapter shadow stays enabled, so the stopped scan
        // and the empty list come from the activity's receiver.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activeScans());
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_view)).getAdapter().getCount());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activeScans());
    }

    @Test
    public void deniedPermissionOffersSettings() {
        BleActivity activity = Robolectric.buildActivity(BleActivity.class).setup().get();
        // Delivers the denial directly, as if the system permission dialog had answered; the
        // activity's reply is the latest AlertDialog.
        activity.onRequestPermissionsResult(12, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffAskedToEnableThenRefusedCloses() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the adapter off before the build, the activity asks for it through
        // ACTION_REQUEST_ENABLE for a result.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        BleActivity activity = Robolectric.buildActivity(BleActivity.class).setup().get();

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Refusing that request shows the toast and finishes the activity.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("请打开蓝牙设备", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
