package ch.talnedor.wwmobile;

/**
 * Receives the pickup code of a call to cancel.
 */
interface LogListener {
    void onCancelPickup(String pickupCode);
    }
