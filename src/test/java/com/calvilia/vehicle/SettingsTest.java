/*
 * Checks that Settings gives back a stored User unchanged while the raw preference holds something
 * other than the plain password. Settings.setSettings must run first, because it binds Settings to
 * the context before any read or write.
 */
package com.calvilia.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.calvilia.vehicle.bean.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void storedUserComesBackWithThePasswordEncrypted() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.setSettings(context);
        User user = new User();
        user.setAccount("13800000001");
        user.setPassword("secret-pw");
        user.setUserType(1);
        Settings.setUser(user);

        User stored = Settings.getUser();
        assertEquals("13800000001", stored.getAccount());
        assertEquals("secret-pw", stored.getPassword());
        assertEquals(1, stored.getUserType());
        String raw = context.getSharedPreferences(Constants.APP_DATA, Context.MODE_PRIVATE)
                .getString("user_password", "");
        // This fails if nothing was stored under the key, or if the password was stored as plain
        // text.
        assertFalse(raw.isEmpty() || raw.contains("secret-pw"));
    }
}
