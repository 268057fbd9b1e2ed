package com.calvilia.vehicle.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapProbe;
import com.baidu.mapapi.map.Marker;
import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.app.MainApp;
import com.calvilia.vehicle.app.fragment.RealtimeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;
import platform.PlatformState;
import platform.PushEndpoint;

@RunWith(RobolectricTestRunner.class)
public class SocketIoServiceTest {

    @Test
    public void aReportedPositionMovesTheVehicleOnTheMap() {
        Intent main = Platform.login("13800138000", "123456");
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SocketIoService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(SocketIoService.class, service).create();
        MainApp app = Robolectric.buildActivity(MainApp.class, main).setup().get();
        RealtimeFragment realtime = (RealtimeFragment) app.getSupportFragmentManager().getFragments().get(0);
        Platform.await(() -> PushEndpoint.subscribed("L:T3000001"));

        PlatformState state = PlatformServer.state();
        synchronized (state) {
            state.locate(state.terminals.get("T3000001"), 81200000, 410300000, 30, PlatformState.now());
        }
        Platform.await(() -> realtime.getVehicle().getPosition().latitude == 81200000);
        BaiduMap map = app.getMapView().getMap();
        Marker marker = MapProbe.overlays(map, Marker.class).get(0);
        assertEquals(realtime.getVehicle().getPoint().latitude, MapProbe.position(marker).latitude, 1e-9);
        assertEquals(realtime.getVehicle().getPoint().longitude, MapProbe.position(marker).longitude, 1e-9);
    }
}
