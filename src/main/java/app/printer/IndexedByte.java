/*
 * Pairs a byte value with an int index, both set once in the constructor and read through getters.
 */
package app.printer;

public class IndexedByte {
    int index;
    byte value;

    public IndexedByte(int index, byte value){
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return this.index;
    }

    public byte getValue() {
        return this.value;
    }
}
