package ch.talnedor.wwmobile;

/**
 * Receives one log or error message as text.
 */
interface LogListener {
    void onLog(String error);
    }
