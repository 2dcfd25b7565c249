/*
 * Converts a coordinate pair typed into two fields into two other text forms: strings from
 * GpsInformation.d2s, and GR87 grid values in the mode Settings.UTMMode. One ChangerDecimal
 * watcher on both fields recomputes all four outputs after any edit. It is also called directly
 * after the fields are filled from the current GPS position or from a waypoint picked in the
 * context menu. That menu gets items only once the options-menu waypoints item has enabled it.
 */
package com.brivera.tgps.v2.acts;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.settings.Settings;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.GR87;

import java.util.ArrayList;

/** Displays units converter. */
public class Act_Converter extends Activity {
    EditText dX;
    EditText dY;
    TextView decimalX;
    TextView decimalY;
    TextView utmX;
    TextView utmY;

    /**
     * One watcher shared by both input fields, so editing either one refreshes every output.
     */
    ChangerDecimal decimalWatcher;
    /**
     * Waypoints shown in the last built context menu; each one's Mark holds its menu item id so
     * onContextItemSelected can find it again.
     */
    public static ArrayList<WAYPOINT> MenuWaypoints = null;
    /**
     * Set by the mg_waypoints option and never cleared here, so afterwards any long-press on the
     * layout also lists waypoints.
     */
    boolean AllowOpenContextMenu = false;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Func.Localize(this);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.converter);

        LinearLayout lx = (LinearLayout) findViewById(R.id.linearLayoutX);

        decimalWatcher = new ChangerDecimal();
        dX = (EditText) findViewById(R.id.ced1);
        dX.addTextChangedListener(decimalWatcher);

        dY = (EditText) findViewById(R.id.ced2);
        dY.addTextChangedListener(decimalWatcher);

        decimalX = (TextView) findViewById(R.id.tv1);
        decimalY = (TextView) findViewById(R.id.tv2);

        utmX = (TextView) findViewById(R.id.tv11);
        utmY = (TextView) findViewById(R.id.tv12);

        registerForContextMenu(lx);

        // Set now
        dX.setText(String.valueOf(GpsInformation.Current.p.x));
        dY.setText(String.valueOf(GpsInformation.Current.p.y));
        // The watcher never reads its argument, so null works; this refreshes all four outputs
        // from both fields.
        decimalWatcher.afterTextChanged(null);
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        m.clear();
        MenuInflater mf = new MenuInflater(getApplication());
        if (mf != null){
            mf.inflate(R.menu.converter_menu, m);
        }

        return super.onCreateOptionsMenu(m);
    }

        
    // Context menu: populate with waypoints
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (AllowOpenContextMenu == false) {
            return;
        }

        MenuWaypoints = Act_Waypoints.GetAll();
        for (int i = 0; i < MenuWaypoints.size(); i++) {
            // Item ids start at 1001, so the third waypoint (i = 2) gets id 1003, which is also
            // stored in its Mark.
            MenuItem it = menu.add(Menu.NONE, 1001 + i, 0, MenuWaypoints.get(i).n);

            MenuWaypoints.get(i).Mark = it.getItemId();
        }
    }

    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (MenuWaypoints == null) {
            return false;
        }

        if ((item == null) || (item.hasSubMenu() == true)) {
            return false;
        }
        
        int ID = item.getItemId();
        for (int i = 0; i < MenuWaypoints.size(); i++){
            // Matches by Mark rather than by position; the first waypoint whose Mark equals the id
            // fills both fields.
            if (MenuWaypoints.get(i).Mark == ID) {
                WAYPOINT Wy = MenuWaypoints.get(i);
                dX.setText(String.valueOf(Wy.x));
                dY.setText(String.valueOf(Wy.y));
                decimalWatcher.afterTextChanged(null);

                return true;
            }
        }

        return false;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item == null) || (item.hasSubMenu() == true)) {
            return false;
        }

        int ID = item.getItemId();
        if (ID == R.id.mg_waypoints) {
            AllowOpenContextMenu = true;

            View v = findViewById(R.id.linearLayoutX);
            openContextMenu(v);
        }

        // Returns false even after opening the menu.
        return false;
    }

    
    class ChangerDecimal implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            // Both fields are parsed again on every change; any failure is printed and leaves the
            // outputs showing their previous values.
            try {
                double x = Func.dv(dX.getText().toString());
                double y = Func.dv(dY.getText().toString());

                // d2s gets 0 for x and 1 for y; the GR87 results below are shown with one decimal
                // place in the default locale.
                String xx = GpsInformation.d2s(x, 0);
                String yy = GpsInformation.d2s(y, 1);

                decimalX.setText(xx);
                decimalY.setText(yy);

                GR87.UTMResults u = GR87.XYToGR(x, y, Settings.UTMMode);
                utmX.setText(String.format("%.1f", u.X));
                utmY.setText(String.format("%.1f", u.Y));

            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    }
}
