/*
 * Shows each bonded device of the default adapter as a row with its name and a check box, checked
 * only for the row whose address equals the string stored under BtConnection.MAC_KEY. A tap writes
 * that row's address under the same key and asks the adapter to redraw, so the check moves to the
 * tapped row. BtConnection.connect later reads the new address from the same preference file.
 */
package net.galvitec.btupdater700;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.galvitec.btupdater700.bluetooth.BtConnection;

// List of the paired devices: a tap chooses the device that BtConnection connects to
public class BtListActivity extends AppCompatActivity {

    private SharedPreferences pref;
    private ArrayAdapter<BluetoothDevice> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_list);
        // The file name must match the one BtConnection opens, or the two would read different
        // keys.
        pref = getSharedPreferences("my_pref", Context.MODE_PRIVATE);
        // The bonded set is copied into a list once here, so devices paired while this screen is
        // open only show after it is created again.
        adapter = new ArrayAdapter<BluetoothDevice>(this, R.layout.bt_list_item,
                new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices())) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.bt_list_item, parent, false);
                }
                BluetoothDevice device = getItem(position);
                TextView tvBtName = convertView.findViewById(R.id.tvBtName);
                tvBtName.setText(device.getName());
                CheckBox checkBox = convertView.findViewById(R.id.checkBox);
                // Recomputed from the preferences each time a row is bound, so a recycled view
                // never keeps the check of the row it showed before.
                checkBox.setChecked(device.getAddress().equals(pref.getString(BtConnection.MAC_KEY, "")));
                return convertView;
            }
        };
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // apply() writes to disk later but updates the in-memory value at once, so the
                // redraw below already sees the new address.
                pref.edit().putString(BtConnection.MAC_KEY, adapter.getItem(position).getAddress()).apply();
                adapter.notifyDataSetChanged();
            }
        });
    }
}
