package veltefen.winui;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's tab bar: Robolectric's own TabHost shadow puts the tab indicators on the TabHost
 * instead of its TabWidget, where no touch reaches them. These empty shadows let TabHost's own code
 * run, so the bar shows at the bottom and a tab is pressed as a user does. Registered by the job
 * tests and the start.
 */
public final class HostTabs {
	private HostTabs() {}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {}
}
