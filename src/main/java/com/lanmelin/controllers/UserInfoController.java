package com.lanmelin.controllers;

import android.content.Context;
import android.util.Log;

import com.lanmelin.model.Settings;
import com.lanmelin.model.UserInfo;
import com.lanmelin.providers.SPdbAdapter;
import com.lanmelin.util.DatabaseAccessor;
import com.lanmelin.util.UnknownCauseException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Singleton over the users table, which holds the profile of the one user of the app.
 */
public class UserInfoController extends DatabaseAccessor {
	private static final String TAG = "UserInfoController";

	private static UserInfoController instance = null;

	private UserInfoController(@NotNull Context c) {
		super(c);
	}

	/**
	 * Created lazily. Only the Context from the first call is kept, and later contexts are
	 * ignored.
	 */
	@NotNull public static synchronized UserInfoController getInstance(Context c) {
		if (instance == null) {
			instance = new UserInfoController(c);
		}
		return instance;
	}

	/**
	 * @return the stored user, or null when there is none
	 */
	@Nullable public UserInfo getUserInfo() {
		try {
			return prepareCall().fetchUser();
		}
		finally {
			endCall();
		}
	}

	public boolean userExists() {
		try {
			return prepareCall().hasUser();
		}
		catch (UnknownCauseException e) {
			Log.e(TAG, "Could not determine if user exists", e);
			return false;
		}
		finally {
			endCall();
		}
	}

	/**
	 * Replaces the stored user.
	 *
	 * @return the new row id, -1 on failure
	 */
	public long saveUserInfo(UserInfo user) {
		try {
			final SPdbAdapter db = prepareCall();
			db.deleteUser();
			return db.createUser(user);
		}
		finally {
			endCall();
		}
	}

	/**
	 * Deletes the stored user and forgets the account's session and modules.
	 */
	public static void logout(Context c) {
		final UserInfoController uic = getInstance(c);
		try {
			uic.prepareCall().deleteUser();
		}
		finally {
			uic.endCall();
		}
		final Settings s = Settings.getInstance();
		s.setRegistered(false, c);
		s.setCookie(c, null);
		s.clearModules(c);
	}
}
