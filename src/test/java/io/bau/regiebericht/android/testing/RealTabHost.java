package io.bau.regiebericht.android.testing;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's TabHost and TabActivity shadows, which keeps tabs to itself and never puts their
 * indicators into the real TabWidget, so that the app's tab screens run on the real TabHost.
 * Registered for all tests in robolectric.properties.
 */
public class RealTabHost {

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}
}
