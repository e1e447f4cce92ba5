/*
 * Accumulates bytes into one array. Each write goes through appendBytes, which allocates an array
 * of the combined size, copies in the old contents and then the new bytes, and replaces the held
 * array, so every append costs a full copy.
 */
package app.printer;

public class ByteArrayBuilder {
    private static byte[] ZERO = new byte[1];
    static{
        ZERO[0] = (byte)0x00;
    }

    /**
     * Stays null until the first non-empty write. getData returns this same array, not a copy.
     */
    private byte[] data = null;
    private void appendBytes(byte[] src, int nSize)
    {
        int newSize = this.size() + nSize;
        byte[] tempBuffer = new byte[newSize];
        int currSize = this.size();

        if(currSize > 0)
        {
            System.arraycopy(this.data, 0, tempBuffer, 0, currSize);
        }

        System.arraycopy(src, 0, tempBuffer, currSize, nSize);
        this.setData(tempBuffer);
    }

    public void writeByte(byte val){
        byte[] temp = new byte[1];
        temp[0] = val;
        appendBytes(temp, 1);

        return;
    }

    public void writeBytes(byte[] buffer){
        if(buffer == null || buffer.length == 0)
            return;

        appendBytes(buffer, buffer.length);
    }

    public void writeBytes(byte[] buffer, int limit){
        if(buffer == null)
            return;

        // The limit is clamped to the buffer length; a negative limit makes arraycopy throw.
        if(limit > buffer.length)
            limit = buffer.length;

        appendBytes(buffer, limit);
    }

    public byte[] getData(){
        return this.data;
    }

    public int size(){
        if(this.data == null)
            return 0;

        return this.data.length;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
