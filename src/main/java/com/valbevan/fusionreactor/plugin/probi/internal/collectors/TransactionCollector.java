/*
 * Samples transaction statistics for one flavour on each capture() and exposes them through
 * getters and writeLogString. Completed work comes from the metro history series named after the
 * flavour. The previous cumulative count, runtime sum, error count and error duration stay in
 * fields, so each capture yields per-sample deltas. Live work comes from a transit query, which is
 * counted and averaged while skipping inhibited and nascent transactions. Rates divide the deltas
 * by sampleRate read as milliseconds.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.collectors;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.TransactionAggregate;
import com.valbevan.apm.metro.api.TransactionSeries;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.guard.api_extra.IFRRequestQueue;

import java.util.List;
import java.util.Locale;

public class TransactionCollector {

	private final IMetro metro;
	private final ITransit transit;
	private final String flavour;
	private final String historyId;
	private long lastHistoryRunTime;
	private long lastHistoryCount;
	private final long sampleRate;

	private double requestPerSecond;
	private double errorPerSecond;
	private long requestQueueSize;
	private long totalRequestCount;
	private long count;
	private double historyRuntimeDelta;
	private long historyCountDelta;
	private double avgRuntime;

	private long lastErrorCount = 0;
	private long errorCountDelta = 0;

	private long lastErrorDuration = 0;
	private double errorDurationDelta = 0;


	private final IFRRequestQueue queue;

	public TransactionCollector(IMetro metro, ITransit transit, IFRRequestQueue queue, String flavour, long sampleRate) {
		this.metro = metro;
		this.transit = transit;
		this.flavour = flavour;
		this.queue = queue;
		this.sampleRate = sampleRate;
		this.historyId = "/transit/txntracker/" + this.flavour + "/history";
	}


	public void capture() {
		// A missing or non-transaction series leaves the history deltas at 0 and keeps every
		// stored cumulative value for the next capture.
		Series metroHistoryMetric = this.metro.getSeries(this.historyId);
		this.historyCountDelta = 0;
		this.historyRuntimeDelta = 0;

		if (metroHistoryMetric != null && metroHistoryMetric instanceof TransactionSeries) {
			TransactionAggregate current = (TransactionAggregate) metroHistoryMetric.getMetrics();

			long history = current.getCountInhibitMetrics();
			this.historyCountDelta = history - this.lastHistoryCount;
			this.lastHistoryCount = history;

			long historyRuntime = this.lastHistoryRunTime;
			this.historyRuntimeDelta = 0;
			if (this.historyCountDelta != 0) {
				historyRuntime = (long) current.getSum();
				// Average runtime of transactions finished since the last capture: count 10→14 and
				// sum 5000→5800 give 800 / 4 = 200. With no new transactions the delta is 0 and
				// the old sum is kept.
				this.historyRuntimeDelta = ((double) historyRuntime - this.lastHistoryRunTime) / this.historyCountDelta;
			}
			this.lastHistoryRunTime = historyRuntime;

			long errorCount = current.getErrorCount();
			long errorDuration = current.getErrorDuration();

			// Errors follow the same scheme: the average duration of errors recorded since the
			// last capture, or 0 when none were added.
			this.errorCountDelta = errorCount - lastErrorCount;
			if (this.errorCountDelta != 0) {
				this.errorDurationDelta = ((double) errorDuration - lastErrorDuration) / this.errorCountDelta;
			} else {
				this.errorDurationDelta = 0;
			}
			this.lastErrorCount = errorCount;
			this.lastErrorDuration = errorDuration;
		}
		// query flags
		List<BaseTransaction> transactions = this.transit.query(this.flavour, (short) 13);
		this.avgRuntime = calculateAverageRuntime(transactions);
		this.count = calculateSize(transactions);
		// Completed history count plus the transactions still live in this sample.
		this.totalRequestCount = this.lastHistoryCount + this.count;
		this.requestQueueSize = getQueueSize();

		// 30 completed in a 5000 ms sample gives 30 / 5 = 6.0 per second. Because the division is
		// in float, a sampleRate of 0 gives infinity or NaN rather than an exception.
		this.requestPerSecond = this.historyCountDelta / (this.sampleRate / 1000f);
		this.errorPerSecond = this.errorCountDelta / (this.sampleRate / 1000f);

	}

	private long getQueueSize() {
		// Only the WebRequest flavour has a request queue; -1 marks the others and makes
		// writeLogString leave the field out.
		if ("WebRequest".equals(flavour)) {
			return this.queue.getSize();
		} else {
			return -1;
		}
	}

	/**
	 * Counts live transactions, skipping inhibited and nascent ones; a null list gives 0.
	 */
	public static long calculateSize(List<BaseTransaction> transactions) {
		long count = 0;
		if (transactions != null) {
			for (BaseTransaction transaction : transactions) {
				if (transaction._getInhibitExtendedMetrics() || transaction.getStatus()
					.equals(ETransactionStatus.NASCENT)) {
					// Skip inhibited and nascent transactions
					continue;
				}
				count++;
			}
		}
		return count;
	}

	/**
	 * Requires a non-null list; an empty one returns 0 before the loop.
	 */
	public static float calculateAverageRuntime(List<BaseTransaction> transactions) {
		if (transactions.isEmpty()) {
			return 0.0f;
		}
		long sum = 0;
		long count = 0;
		for (BaseTransaction transaction : transactions) {
			if (transaction._getInhibitExtendedMetrics() || transaction.getStatus()
				.equals(ETransactionStatus.NASCENT)) {
				continue;
			}
			sum += transaction.getDuration();
			count++;
		}
		// The divisor is the number of summed transactions, skipped ones left out. Durations 100
		// and 300 plus one nascent entry give 400 / 2 = 200; none summed gives 0.
		return count == 0 ? 0.0f : (float) sum / count;
	}

	public long getTotalRequestCount() {
		return totalRequestCount;
	}

	public long getLastHistoryCount() {
		return lastHistoryCount;
	}

	public long getCount() {
		return count;
	}

	public long getQueued() {
		return requestQueueSize;
	}

	public long getHistoryCountDelta() {
		return historyCountDelta;
	}

	public double getRequestPerSecond() {
		return requestPerSecond;
	}

	public double getHistoryRuntimeDelta() {
		return historyRuntimeDelta;
	}

	public double getAvgRuntime() {
		return avgRuntime;
	}

	public long getErrorCountDelta() {
		return errorCountDelta;
	}

	public double getErrorDurationDelta() {
		return errorDurationDelta;
	}

	public long getLastErrorCount() {
		return lastErrorCount;
	}

	public long getLastErrorDuration() {
		return lastErrorDuration;
	}

	public double getErrorPerSecond() {
		return errorPerSecond;
	}

	/**
	 * Appends one space-separated line, such as REQ 120 100 20 3 30 6.000 200. The fields are:
	 * code, total, history count, live count, queue size when known, count delta, rate to three
	 * decimals with a dot separator, and runtime delta cut to a whole number.
	 */
	public void writeLogString(StringBuilder builder) {
		builder.append(this.getFlavourCode());
		builder.append(' ');
		builder.append(this.totalRequestCount);
		builder.append(' ');
		builder.append(this.lastHistoryCount);
		builder.append(' ');
		builder.append(this.count);
		builder.append(this.requestQueueSize == -1 ? "" : (" " + this.requestQueueSize));
		builder.append(' ');
		builder.append(this.historyCountDelta);
		builder.append(' ');
		builder.append(String.format(Locale.ENGLISH, "%.3f", this.requestPerSecond));
		builder.append(' ');
		builder.append((long) this.historyRuntimeDelta);
	}

	/**
	 * Short codes for the two known flavours; any other flavour is written as is.
	 */
	private String getFlavourCode() {
		if (this.flavour.equals("WebRequest")) {
			return "REQ";
		} else if (this.flavour.equals("JDBCRequest")) {
			return "JDBC";
		}
		return this.flavour;
	}
}
