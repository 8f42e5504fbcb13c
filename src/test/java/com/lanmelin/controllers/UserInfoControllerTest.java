package com.lanmelin.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanmelin.model.Settings;
import com.lanmelin.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserInfoControllerTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void savingReplacesTheUserAndLogoutForgetsTheAccount() {
        UserInfoController uic = UserInfoController.getInstance(c);
        UserInfo first = new UserInfo();
        first.name = "A";
        first.email = "a@example.org";
        UserInfo second = new UserInfo();
        second.name = "B";
        second.email = "b@example.org";
        uic.saveUserInfo(first);
        assertTrue(uic.saveUserInfo(second) > 0);
        Settings.getInstance().setRegistered(true, c);

        assertEquals("b@example.org", uic.getUserInfo().email);

        UserInfoController.logout(c);
        assertFalse(uic.userExists());
        assertNull(uic.getUserInfo());
        assertFalse(Settings.getInstance().getRegistered(c));
    }
}
