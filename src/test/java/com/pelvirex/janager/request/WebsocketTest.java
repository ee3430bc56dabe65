/*
 * Four threads log 20,000 error lines at once through log4j's root logger. The test then checks
 * that the Websocket's private history list, read by reflection, ends with exactly the 50 entries
 * that MAX_HISTORY allows.
 */
package com.pelvirex.janager.request;

import static org.junit.Assert.assertEquals;

import com.pelvirex.janager.FileManager;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Test;

public class WebsocketTest {
    @Test
    public void historyKeepsItsLengthWhenThreadsLogAtOnce() throws Exception {
        FileManager.getInstance().MAX_HISTORY = 50;
        Field field = Websocket.class.getDeclaredField("history");
        field.setAccessible(true);
        List<?> history = (List<?>) field.get(new Websocket());
        Logger logger = LogManager.getRootLogger();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 5000; i++) {
                    logger.error("line " + i);
                }
            });
            threads[t].start();
        }
        // Joining every thread makes the size check run only after all 20,000 lines are logged.
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(50, history.size());
    }
}
