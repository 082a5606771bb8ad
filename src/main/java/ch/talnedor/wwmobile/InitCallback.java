/*
 * Single callback with no arguments; PjsipService keeps one as its static listener.
 */
package ch.talnedor.wwmobile;

interface InitCallback {
        void onEvent();
    }
