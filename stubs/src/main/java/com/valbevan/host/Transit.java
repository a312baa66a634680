// Stand-in for the host agent (the host agent cannot be had): a small working replacement of
// its transaction tracker: running transactions by flavour; an ended one goes into the history
// series of its flavour and of All Transactions and Root Transactions; a new flavour is announced
// on topic newFlavour.
package com.valbevan.host;

import com.valbevan.apm.metro.api.MetroStore;
import com.valbevan.apm.metro.api.TransactionSeries;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Transit implements ITransit {

    private final Set<String> flavours = Collections.synchronizedSet(new LinkedHashSet<String>());
    private final List<BaseTransaction> running = new CopyOnWriteArrayList<>();
    private final Launcher host;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "transit");
        t.setDaemon(true);
        return t;
    });

    public Transit(Launcher host) {
        this.host = host;
        history("All Transactions");
        history("Root Transactions");
        known("WebRequest");
        known("JDBCRequest");
    }

    private static TransactionSeries history(String flavour) {
        String id = "/transit/txntracker/" + flavour + "/history";
        TransactionSeries series = (TransactionSeries) MetroStore.INSTANCE.getSeries(id);
        return series != null ? series : new TransactionSeries(id, flavour + " - History", flavour, "Ended " + flavour + " transactions.");
    }

    private boolean known(String flavour) {
        history(flavour);
        return flavours.add(flavour);
    }

    /**
     * Starts a transaction of that flavour now, to end after that many ms.
     */
    public void start(String flavour, long ms, boolean error) {
        if (known(flavour)) {
            host.sendEvent("newFlavour", Collections.singletonMap("flavour", flavour));
        }
        BaseTransaction txn = new BaseTransaction(flavour, System.currentTimeMillis(), false, ETransactionStatus.RUNNING);
        running.add(txn);
        timer.schedule(() -> {
            long now = System.currentTimeMillis();
            txn.end(now);
            running.remove(txn);
            for (String f : new String[]{flavour, "All Transactions", "Root Transactions"}) {
                history(f).addTransaction(txn.getDuration(), error, now);
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    @Override
    public Set<String> getFlavors(short flags) {
        synchronized (flavours) {
            return new LinkedHashSet<>(flavours);
        }
    }

    @Override
    public List<BaseTransaction> query(String flavour, short flags) {
        List<BaseTransaction> list = new ArrayList<>();
        for (BaseTransaction txn : running) {
            if (txn.getFlavour().equals(flavour)) {
                list.add(txn);
            }
        }
        return list;
    }
}
