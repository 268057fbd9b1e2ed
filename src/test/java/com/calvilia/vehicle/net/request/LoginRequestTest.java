/*
 * Robolectric tests of the login request against the test platform. The account and password are
 * written to Settings first, and the requests are built from a context alone. A stored correct
 * password gets status 0 and user type 1, and the vehicle request then returns c1001. A wrong
 * password gets 204.
 */
package com.calvilia.vehicle.net.request;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.bean.User;
import com.calvilia.vehicle.net.result.HttpResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginRequestTest {

    private Context context;

    @Before
    public void setUp() {
        // The platform is started before each test so the requests have a server to reach.
        Platform.start();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * The requests take their credentials from the stored user, so it must be saved before they
     * are built.
     */
    private void storeUser(String account, String password) {
        User user = new User();
        user.setAccount(account);
        user.setPassword(password);
        Settings.setUser(user);
    }

    @Test
    public void storedAccountLogsInAndGetsItsDefaultVehicle() throws Exception {
        storeUser("13800138000", "123456");
        HttpResult login = new LoginRequest(context).syncExecute();
        assertEquals(0, login.getStatus());
        assertEquals(1, login.getData().get("user_type").getAsInt());

        // This runs after the login in the same test. Its data id is c1001, the vehicle the
        // account gets by default.
        HttpResult vehicle = new VehicleInfoRequest(context).syncExecute();
        assertEquals(0, vehicle.getStatus());
        assertEquals("c1001", vehicle.getData().get("id").getAsString());
    }

    @Test
    public void wrongPasswordIsRefusedWith204() throws Exception {
        storeUser("13800138000", "wrong");
        // A refused login comes back as status 204 in the result rather than as a thrown
        // exception.
        assertEquals(204, new LoginRequest(context).syncExecute().getStatus());
    }
}
