/*
 * Checks, on each timer run, whether the RabbitMQ instance has stopped and, if so, counts down the
 * shared latch to wake any thread waiting on it. Exceptions are caught, because an uncaught one
 * would end the Timer's thread.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

class RabbitMQCrashMonitor extends TimerTask {

    final RabbitMQ       rabbitMQ;
    final CountDownLatch crashSignal;

    RabbitMQCrashMonitor(RabbitMQ mq, CountDownLatch sig) {
        rabbitMQ = mq;
        crashSignal = sig;
    }

    @Override
    public void run() {
        try {
            if (rabbitMQ.isStopped())
                crashSignal.countDown();
        } catch (Exception e) {
            e.printStackTrace();
            RabbitMQ.logger.debug(e.getMessage());
        }
    }
}
