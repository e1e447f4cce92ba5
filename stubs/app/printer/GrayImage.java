package app.printer;

/**
 * Stand-in for the grey-scale image type of the WSQ library that WsqCodec was written against
 * (no package served here has it). It only holds what WsqCodec hands over: 8-bit pixels, row by
 * row, with their size and resolution.
 */
public class GrayImage {
    final byte[] pixels;
    final int width, height, ppi, depth;

    /** @param ppi -1 when unknown; @param depth bits per pixel (8); @param flag kept, unused. */
    public GrayImage(byte[] pixels, int width, int height, int ppi, int depth, int flag) {
        if (pixels == null || width <= 0 || height <= 0 || pixels.length < width * height || depth != 8) {
            throw new IllegalArgumentException("bad grey image");
        }
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.ppi = ppi;
        this.depth = depth;
    }
}
