/*
 * Prints the message of each pjsua2 log entry to standard output.
 */
package ch.talnedor.wwmobile;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

class ConsoleLogWriter extends LogWriter {
        @Override
        public void write(LogEntry entry) {
            System.out.println(entry.getMsg());
        }
    }
