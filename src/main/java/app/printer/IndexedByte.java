package app.printer;

/**
 * Pairs a byte value with its position index.
 */
public class IndexedByte {
    int index;
    byte value;

    public IndexedByte(int i, byte b){
        this.index = i;
        this.value = b;
    }

    public int getIndex() {
        return this.index;
    }

    public byte getValue() {
        return this.value;
    }
}
