// Stand-in for the host agent's API (the host agent cannot be had): written from the probi bundle's calls.
package com.valbevan.apm.transit.api;

/**
 * The life of a transaction.
 */
public enum ETransactionStatus {
    NASCENT, RUNNING, ENDED
}
