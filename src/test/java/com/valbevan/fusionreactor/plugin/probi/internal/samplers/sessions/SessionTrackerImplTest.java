/*
 * Checks that SessionTrackerImpl answers each count by summing the counts of its bound providers,
 * and that unbinding a provider drops it from the sum.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.samplers.sessions;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.valbevan.fusionreactor.osgi.ISessionTrackerProvider;

import org.junit.Test;

public class SessionTrackerImplTest {

    @Test
    public void sumsOverProvidersAndReportsNegativesAsZero() {
        ISessionTrackerProvider a = mock(ISessionTrackerProvider.class);
        ISessionTrackerProvider b = mock(ISessionTrackerProvider.class);
        when(a.getCreated()).thenReturn(5L);
        when(b.getCreated()).thenReturn(3L);
        when(a.getDestroyed("/app")).thenReturn(2L);
        when(b.getDestroyed("/app")).thenReturn(-7L);
        SessionTrackerImpl tracker = new SessionTrackerImpl();
        tracker.bindProvider(a);
        tracker.bindProvider(b);
        // The two providers' created counts add up: 5 + 3 = 8.
        assertEquals(8, tracker.getCreated());
        // The destroyed counts sum to 2 + (-7) = -5, which the tracker reports as 0.
        assertEquals(0, tracker.getDestroyed("/app"));
        tracker.unbindProvider(a);
        // Only b is still bound, so the sum is its 3.
        assertEquals(3, tracker.getCreated());
    }
}
