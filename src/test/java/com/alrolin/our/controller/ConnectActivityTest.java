/*
 * Tests the location list against the stub server: recent and full lists with their flags,
 * server-side search, keeping the shown rows when a search finds nothing or fails, and a pick that
 * connects on the home screen. The full list loads from the server, which has a fourth location
 * besides the three put in Global, so tests wait for four rows before using it.
 */
package com.alrolin.our.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrolin.our.AppHost;
import com.alrolin.our.Global;
import com.alrolin.our.models.LocationObject;
import com.alrolin.rose.R;
import com.alrolin.rose.core.OpenVPNService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ConnectActivityTest extends AppHost {
    private final LocationObject us = new LocationObject("1", "United States", "127.0.0.1", "http://configs.example/vpn/flags/us.png");
    private final LocationObject uk = new LocationObject("2", "United Kingdom", "127.0.0.1", "http://configs.example/vpn/flags/uk.png");
    private final LocationObject de = new LocationObject("4", "Germany", "127.0.0.2", "http://configs.example/vpn/flags/de.png");

    /**
     * JUnit runs AppHost's startHost first, so this replaces the empty recent list set there.
     */
    @Before
    public void allLocationsLoaded() {
        Global.allLocationObjectArrayList = new ArrayList<>(Arrays.asList(us, uk, de));
        Global.recentlySelectedLocationList = new ArrayList<>(Arrays.asList(de));
    }

    private static View row(ConnectActivity list, int listId, int position) {
        ListView listView = list.findViewById(listId);
        // Asks the adapter for a fresh row, with null meaning no view to reuse, instead of relying
        // on laid-out ListView children.
        return listView.getAdapter().getView(position, null, listView);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.txt_country_name)).getText().toString();
    }

    @Test
    public void showsRecentAndAllLocationsWithTheirFlags() throws Exception {
        ConnectActivity list = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // The recent list shows at once from Global, while the full list waits for the server.
        assertEquals(1, ((ListView) list.findViewById(R.id.lst_recently_used)).getAdapter().getCount());
        assertEquals("Germany", name(row(list, R.id.lst_recently_used, 0)));
        waitFor(() -> ((ListView) list.findViewById(R.id.lst_server_location)).getAdapter().getCount() == 4, 10);

        View first = row(list, R.id.lst_server_location, 0);
        assertEquals("United States", name(first));
        assertEquals(R.drawable.unitedstates, shadowOf(((ImageView) first.findViewById(R.id.img_country_flag)).getDrawable()).getCreatedFromResId());
        View germany = row(list, R.id.lst_server_location, 3);
        assertEquals("Germany", name(germany));
        assertNull(((ImageView) germany.findViewById(R.id.img_country_flag)).getDrawable());
    }

    @Test
    public void typingAsksTheServerForMatchingLocations() throws Exception {
        ConnectActivity list = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // The search text goes to the server, which answers with the single matching location.
        type(list, R.id.edt_input_location, "king");
        waitFor(() -> ((ListView) list.findViewById(R.id.lst_server_location)).getAdapter().getCount() == 1, 10);
        assertEquals("United Kingdom", name(row(list, R.id.lst_server_location, 0)));
    }

    @Test
    public void searchThatMatchesNothingKeepsTheShownRowsTappable() throws Exception {
        ConnectActivity list = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        waitFor(() -> ((ListView) list.findViewById(R.id.lst_server_location)).getAdapter().getCount() == 4, 10);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the search's request answers before the tap
        // With the request run inline, idle then delivers its answer to the list before the
        // checks.
        type(list, R.id.edt_input_location, "zzz");
        shadowOf(Looper.getMainLooper()).idle();

        ListView all = list.findViewById(R.id.lst_server_location);
        // A search with no matches leaves the four shown rows, and a tap on row 1 still picks
        // United Kingdom.
        assertEquals(4, all.getAdapter().getCount());
        all.performItemClick(null, 1, 1);
        assertEquals(RoseVpnActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals("United Kingdom", Global.currentSelectedCountry.countryName);
    }

    @Test
    public void answerWithAnEntryMissingAKeyKeepsTheShownRowsAndSaysSo() throws Exception {
        ConnectActivity list = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        waitFor(() -> ((ListView) list.findViewById(R.id.lst_server_location)).getAdapter().getCount() == 4, 10);
        // Reaches into the stub server's location list. The server is shared by all tests, so the
        // removed IP is put back in finally.
        List<Map<String, String>> locations = ReflectionHelpers.getField(server, "locations");
        String ip = locations.get(1).remove("IP");
        try {
            // Runs the search request inline, so its answer, with one entry missing an IP, is
            // ready before idle delivers it.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            type(list, R.id.edt_input_location, "united");
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            locations.get(1).put("IP", ip);
        }

        // The broken answer shows the network-error toast and leaves the four rows, so row 2 is
        // still South Africa from the earlier full list.
        assertEquals(list.getString(R.string.str_network_error), ShadowToast.getTextOfLatestToast());
        ListView all = list.findViewById(R.id.lst_server_location);
        assertEquals(4, all.getAdapter().getCount());
        all.performItemClick(null, 2, 2);
        assertEquals("South Africa", Global.currentSelectedCountry.countryName);
    }

    @Test
    public void pickedLocationIsConnectedOnTheHomeScreen() throws Exception {
        // Provides the downloaded config and auth file, as a log-in would, so the pick can
        // connect.
        loggedIn(serverConfig());
        OpenVPNService service = vpnService();
        ConnectActivity list = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        waitFor(() -> ((ListView) list.findViewById(R.id.lst_server_location)).getAdapter().getCount() == 4, 10);
        ListView all = list.findViewById(R.id.lst_server_location);
        // Picking a row starts the home screen with an intent and closes the list.
        all.performItemClick(null, 1, 1);
        Intent home = shadowOf(list).getNextStartedActivity();
        assertTrue(list.isFinishing());

        RoseVpnActivity rose = Robolectric.buildActivity(RoseVpnActivity.class, home).setup().get();
        // Delivers the home screen's start request to the engine service.
        runEngine(service);
        waitFor(() -> rose.findViewById(R.id.frm_connected_status).getVisibility() == View.VISIBLE, 20);
        assertEquals("United Kingdom", text(rose, R.id.txt_connected_country));
        // The config's remote line now holds United Kingdom's IP; the newlines around it show it
        // is a whole line, neither first nor last.
        assertTrue(externalFile(Global.changeRemoteNumberAddress).contains("\nremote 127.0.0.1 1194\n"));
    }
}
