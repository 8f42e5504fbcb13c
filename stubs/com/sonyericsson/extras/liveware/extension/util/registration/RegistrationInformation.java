// Stand-in for the watch SDK's RegistrationInformation (no watch host app here): what an
// extension tells the host about itself when it registers.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;

public abstract class RegistrationInformation {
	public abstract ContentValues getExtensionRegistrationConfiguration();

	public abstract int getRequiredNotificationApiVersion();

	public abstract int getRequiredControlApiVersion();

	public abstract int getRequiredSensorApiVersion();

	public abstract int getRequiredWidgetApiVersion();
}
