/*
 * Unit tests for TransactionCollector and CPUCollector, using a mocked metro and transit and a
 * scripted clock. The transaction test feeds one shared history series and checks that each
 * capture reports only what changed since the previous capture, along with per-second rates over a
 * 2000 ms interval and the log line format. The CPU test replaces getNanoTime with a queue of
 * readings to produce a tiny, a backward and a huge wall-clock step.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyShort;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.TransactionSeries;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;

public class CollectorsTest {

    /**
     * An ended transaction with the given duration; together with a nascent one, it forms what
     * transit.query returns.
     */
    private static BaseTransaction ended(long duration) {
        BaseTransaction t = new BaseTransaction("x", 0, false, ETransactionStatus.RUNNING);
        t.end(duration);
        return t;
    }

    private static TransactionCollector collector(String flavour, TransactionSeries history) {
        IMetro metro = mock(IMetro.class);
        doReturn(history).when(metro).getSeries("/transit/txntracker/" + flavour + "/history");
        ITransit transit = mock(ITransit.class);
        when(transit.query(anyString(), anyShort())).thenReturn(Arrays.asList(ended(100),
                new BaseTransaction("x", 0, false, ETransactionStatus.NASCENT)));
        // With the 2000 ms interval, 2 new history entries make 1.0 request per second and 1 error
        // makes 0.5.
        return new TransactionCollector(metro, transit, () -> 4, flavour, 2000);
    }

    @Test
    public void transactionDeltasRatesAndLogString() {
        TransactionSeries history = new TransactionSeries("/rule/history", "l", "s", "d");
        TransactionCollector web = collector("WebRequest", history);
        TransactionCollector jdbc = collector("JDBCRequest", history);
        // Two entries, 1000 ms without error and 2000 ms with one, give a count delta of 2, a mean
        // runtime of 1500, and an error count of 1 at 2000 ms.
        history.addTransaction(1000, false, 1);
        history.addTransaction(2000, true, 1);
        web.capture();
        jdbc.capture();
        assertEquals(2, web.getHistoryCountDelta());
        assertEquals(1500, web.getHistoryRuntimeDelta(), 0);
        assertEquals(1, web.getErrorCountDelta());
        assertEquals(2000, web.getErrorDurationDelta(), 0);
        assertEquals(1.0, web.getRequestPerSecond(), 0);
        assertEquals(0.5, web.getErrorPerSecond(), 0);
        // one counted running transaction of 100 ms; the nascent one is left out of the mean
        assertEquals(1, web.getCount());
        assertEquals(100, web.getAvgRuntime(), 0);
        StringBuilder line = new StringBuilder();
        web.writeLogString(line);
        line.append('|');
        jdbc.writeLogString(line);
        // Both collectors read the same history, so the lines match except that only the web line
        // includes the supplier's 4.
        assertEquals("REQ 3 2 1 4 2 1.000 1500|JDBC 3 2 1 2 1.000 1500", line.toString());

        for (int i = 0; i < 3; i++) {
            // Three more 500 ms entries give deltas of 3 in count and 500 in runtime with no
            // errors; capturing again without new entries gives zeros.
            history.addTransaction(500, false, 2);
        }
        web.capture();
        assertEquals(3, web.getHistoryCountDelta());
        assertEquals(500, web.getHistoryRuntimeDelta(), 0);
        assertEquals(0, web.getErrorCountDelta());
        assertEquals(0, web.getErrorDurationDelta(), 0);
        web.capture();
        assertEquals(0, web.getHistoryCountDelta());
        assertEquals(0, web.getHistoryRuntimeDelta(), 0);
    }

    private static void burn() {
        // Spins for about 50 ms so the process uses measurable CPU between captures.
        long end = System.nanoTime() + 50_000_000L;
        while (System.nanoTime() < end) {
            Thread.yield();
        }
    }

    @Test
    public void processCpuComesFromTheJmxDeltasOverTheClockClampedToAPercentage() {
        // Each capture takes one reading in order. 1e9 then 1e9 + 1 is 1 ns of wall time, so any
        // CPU used clamps to 100; 1 is earlier than the previous reading and gives 0; the jump to
        // 4e15 ns leaves a share just above 0.
        Deque<Long> clock = new ArrayDeque<>(Arrays.asList(1_000_000_000L, 1_000_000_001L, 1L, 4_000_000_000_000_000L));
        CPUCollector cpu = new CPUCollector() {
            @Override
            protected long getNanoTime() {
                return clock.pop();
            }
        };
        cpu.capture();
        burn();
        cpu.capture();
        assertEquals("1 ns of wall time", 100, cpu.getProcess(), 0);
        burn();
        cpu.capture();
        assertEquals("the clock went back", 0, cpu.getProcess(), 0);
        cpu.capture();
        assertTrue(cpu.getProcess() >= 0 && cpu.getProcess() < 1);
        assertTrue(cpu.getSystem() >= 0 && cpu.getSystem() <= 100);
    }
}
