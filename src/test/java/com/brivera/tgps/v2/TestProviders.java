/*
 * Maps LocationManager's test-provider methods under Robolectric onto the matching
 * ShadowLocationManager calls. Adding a provider sets its properties, removing drops it, enabling
 * toggles it, and setting a location simulates a fix for that provider. Tests opt in with
 * @Config(shadows = TestProviders.class).
 */
package com.brivera.tgps.v2;

import android.location.Location;
import android.location.LocationManager;

import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Host part: the test (mock) location providers a device offers through LocationManager, which
 * Robolectric's ShadowLocationManager leaves to an absent system service. They become ordinary
 * shadow providers; the SDK's own checks of the arguments (ProviderProperties.Builder) still run.
 */
@Implements(LocationManager.class)
public class TestProviders extends ShadowLocationManager {

	@Implementation
	protected void addTestProvider(String n, android.location.provider.ProviderProperties p, Set<String> tags) {
		// The SDK properties are copied field by field into the shadow's own ProviderProperties;
		// the tags set is not used.
		setProviderProperties(n, new ProviderProperties(p.hasNetworkRequirement(), p.hasSatelliteRequirement(), p.hasCellRequirement(),
				p.hasMonetaryCost(), p.hasAltitudeSupport(), p.hasSpeedSupport(), p.hasBearingSupport(), p.getPowerUsage(), p.getAccuracy()));
	}

	@Implementation
	protected void removeTestProvider(String n) {
		removeProvider(n);
	}

	@Implementation
	protected void setTestProviderEnabled(String n, boolean on) {
		setProviderEnabled(n, on);
	}

	@Implementation
	protected void setTestProviderLocation(String n, Location l) {
		simulateLocation(n, l);
	}
}
