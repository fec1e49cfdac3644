/*
 * Queues ten tasks on a 200 ms LagSimulator and checks that none ran at once. It then waits up to
 * five seconds for all of them, checks their order, and checks that the first ran at least 200 ms
 * after queuing began.
 */
package zenratia.net;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  Work given to the lag simulator runs the lag later, in order.
 */
public class LagSimulatorTest {

    @Test
    public void runsLaterInOrder() throws Exception {
        LagSimulator lag = new LagSimulator("test", 200);
        // The list is thread-safe because the tasks run off the test thread.
        List<Integer> order = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(10);
        long start = System.nanoTime();
        long[] first = new long[1];
        for( int i = 0; i < 10; i++ ) {
            int n = i;
            lag.run(() -> {
                if( n == 0 ) {
                    first[0] = System.nanoTime() - start;
                }
                order.add(n);
                done.countDown();
            });
        }
        assertTrue(order.isEmpty());
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), order);
        assertTrue(first[0] >= TimeUnit.MILLISECONDS.toNanos(200), "after:" + first[0]);
        lag.close();
    }
}
