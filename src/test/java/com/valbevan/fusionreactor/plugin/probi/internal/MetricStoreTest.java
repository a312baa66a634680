/*
 * Checks that MetricStore drops posts until setTimestamp is called, then forwards each post to
 * IMetro carrying that timestamp and the posted value.
 */
package com.valbevan.fusionreactor.plugin.probi.internal;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.valbevan.apm.metro.api.IMetro;

import org.junit.Test;

public class MetricStoreTest {

    @Test
    public void postsNothingUntilATimestampIsSetThenStampsEveryValue() {
        IMetro metro = mock(IMetro.class);
        MetricStore store = new MetricStore(metro, new ProbiLogger(null));
        store.post("/a", 1);
        verify(metro, never()).post(any(), any());

        store.setTimestamp(5000L);
        store.post("/a", 2);
        // The timestamp comes from setTimestamp and not from the clock, so the metric carries
        // exactly 5000.
        verify(metro).post(eq("/a"), argThat(m -> m.getTimestamp() == 5000L && m.getValue().intValue() == 2));
    }
}
