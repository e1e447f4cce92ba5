/*
 * Checks that ByteRingBuffer.write waits for space rather than failing or losing bytes. Ten bytes
 * pass through a four-byte buffer while a second thread drains it, and all ten must arrive in
 * order.
 */
package app.util.buffer;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class ByteRingBufferTest {

    /**
     * The timeout turns a write that never wakes up into a test failure instead of a hang.
     */
    @Test(timeout = 5000)
    public void writeWaitsForRoomWhenFull() throws Exception {
        ByteRingBuffer ring = new ByteRingBuffer(4);
        byte[] sent = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, got = new byte[sent.length];
        Thread reader = new Thread(() -> {
            for (int i = 0; i < got.length; i++) {
                while (ring.getCount() == 0) Thread.yield();
                got[i] = ring.read();
            }
        });
        reader.start();
        ring.write(sent);
        reader.join();
        assertArrayEquals(sent, got);
    }
}
