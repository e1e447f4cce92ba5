/*
 * Fixed-size byte FIFO shared between threads, with all state guarded by the instance lock. write
 * waits while the buffer is full and copies in chunks that stop at the array end, and read takes
 * one byte and wakes waiting writers.
 */
package app.util.buffer;

class ByteRingBuffer {

    private int capacity;
    private byte[] buffer;
    private int writePos;
    private int readPos;
    private int count;

    public ByteRingBuffer(int initialSize) {
        super();

        if (initialSize <= 0)
            initialSize = 1;

        this.capacity = initialSize;
        this.buffer = new byte[initialSize];
        this.writePos = 0;
        this.readPos = 0;
        this.count = 0;
    }

    public synchronized int getCount() {
        return count;
    }

    public synchronized void write(byte data[]) throws InterruptedException {
        int offset = 0;
        while (offset < data.length) {
            // When full, waits for read() to make room.
            while (count == capacity) wait();
            // The chunk is limited by free space, the room before the array end, and the bytes
            // left. For example, with capacity 8, count 3, writePos 6 and 5 bytes left, min(5, 2,
            // 5) = 2 bytes fill slots 6 and 7, writePos wraps to 0, and the next pass continues.
            int nWrite = Math.min(Math.min(capacity - count, capacity - writePos), data.length - offset);
            System.arraycopy(data, offset, buffer, writePos, nWrite);
            writePos = (writePos + nWrite) % capacity;
            count += nWrite;
            offset += nWrite;
        }
    }

    public synchronized byte read() {
        byte ret = buffer[readPos];
        readPos = (readPos + 1) % capacity;
        count--;
        notifyAll();
        return ret;
    }
}
