package de.obrivik.spring.batch.job;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Accepts events from the listener's own thread, from threads named with "TaskExecutor-" or
 * starting with "DBT-". Everything else is denied, which keeps other threads out of the job log.
 */
class EtlJobLoggingFilter extends Filter {

    String myThread;

    public EtlJobLoggingFilter(String thread) {
        myThread = thread;
    }

    @Override
    public int decide(LoggingEvent event) {
        String threadName = event.getThreadName();
        if (threadName.contains("TaskExecutor-")                             // log statements from task executor threads
        || threadName.startsWith("DBT-")                                     // log statements from DBT
        || (myThread.equals(event.getThreadName()))                          // log statements from other code executed in this thread
        ) {
            return Filter.ACCEPT;
        } else {
            return Filter.DENY;
        }
    }
}
