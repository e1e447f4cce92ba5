/*
 * Converts grayscale image data between a compressed form, a raw form with a 12-byte header, WSQ
 * and BMP. compressedToRaw sizes the output with getDecodedLength and calls decodeInto, which
 * strips the header and runs decodeImage. Each decoding pass calls readTables and then
 * arithDecode, and mergeSubbands finally rebuilds the pixels from the decoded bands. The frequency
 * tables are static fields shared by every call, so initTables must run before readTables,
 * readTables before arithDecode and findSymbol, and clearTables releases the tables after a
 * decode. convertRawToWsq and rawToBmp do not use these tables.
 */
package app.printer;

import android.util.Log;

import java.io.ByteArrayOutputStream;

public class WsqCodec {
    /**
     * Cumulative frequency per symbol: after readTables, entry s holds the sum of the frequencies
     * of symbols 0..s, and only the first 256 entries are ever read or written.
     */
    private static int[] cumFreq;
    /**
     * Read once when the class is initialized and used only to gate diagnostic logging and stack
     * traces; the error logs for an invalid bitrate or empty input are always written.
     */
    private static final boolean debugEnabled = DeviceController.debug;
    /**
     * Sum of all 256 symbol frequencies, equal to cumFreq[255]; arithDecode divides by it, so a
     * table whose frequencies are all zero makes decoding throw ArithmeticException.
     */
    private static int totalFreq;
    /**
     * Lower bound per symbol, which is the sum of the frequencies of all symbols before it, so
     * symbol s owns the interval [lowBounds[s], cumFreq[s]).
     */
    private static int[] lowBounds;

    /**
     * Runs at the end of every decodeImage, whether it succeeded or not; totalFreq keeps its last
     * value.
     */
    private static int clearTables() {
        lowBounds = null;
        cumFreq = null;
        return 0;
    }

    /**
     * Linear search for the first symbol whose cumulative frequency exceeds the scaled target,
     * which skips symbols with zero frequency; with cumFreq 3, 3, 8 a target of 4 gives symbol 2.
     * Falls back to 0 when no entry is larger.
     */
    private static int findSymbol(int i) {
        int symbol = 0;
        while (symbol < 256) {
            if (cumFreq[symbol] > i) {
                return symbol;
            }
            symbol++;
        }
        return 0;
    }

    /**
     * Reads the band header, the frequency tables and the arithmetic coded bands
     * from compressedData and merges the decoded bands into rawImage.
     */
    private static int decodeImage(int mode, byte[] rawImage, int scanWidth, int imageHeight, byte[] compressedData,
                                   int compressedSize) {
        int l_i_Ret = 0;
        int[] bandInfo = new int[4];
        int[] bandOffsets = new int[4];
        int[] l_i_SubbandSize = new int[4];

        if (mode != 0) {
            return -691;
        }
        if (rawImage == null) {
            return -691;
        }
        // The first two bytes hold four 4-bit fields: the number of decoding passes minus one,
        // then the exponents of the three band scales. Because the byte is sign-extended, a first
        // byte of 0x80 or more makes bandInfo[0] negative and lands in the default case.
        bandInfo[0] = compressedData[0] >> 4;
        bandInfo[1] = compressedData[0] & 15;
        bandInfo[2] = compressedData[1] >> 4;
        bandInfo[3] = compressedData[1] & 15;
        // The first scale must be nonzero, and a last-band scale is only accepted when the middle
        // bands are present; either violation returns -692.
        if (bandInfo[1] == 0) {
            return -692;
        }
        if (bandInfo[2] == 0 && bandInfo[3] != 0) {
            return -692;
        }
        // Band heights are counted in rows of scanWidth bytes: the first band covers a quarter of
        // the rows, the two middle bands together half, and the last band a quarter, with absent
        // bands getting 0 rows. For 256 x 340 this gives 85, 170 and 85 rows.
        l_i_SubbandSize[0] = imageHeight / 4;
        l_i_SubbandSize[1] = bandInfo[2] != 0 ? imageHeight / 2 : 0;
        l_i_SubbandSize[2] = bandInfo[3] == 0 ? 0 : l_i_SubbandSize[0];
        // The pass count decides how the bands are grouped: one pass decodes all present bands in
        // one run, two passes decode the first band and then the rest, and three passes decode
        // each group at its own offset. For 256 x 340 with three passes the offsets are 0, 21760
        // and 65280.
        switch (bandInfo[0]) {
            case 0:
                bandOffsets[0] = 0;
                l_i_SubbandSize[0] = l_i_SubbandSize[0] + l_i_SubbandSize[1] + l_i_SubbandSize[2];
                break;
            case 1:
                if (bandInfo[1] == 0) {
                    return -692;
                }
                bandOffsets[0] = 0;
                bandOffsets[1] = l_i_SubbandSize[0] * scanWidth;
                l_i_SubbandSize[1] += l_i_SubbandSize[2];
                break;
            case 2:
                if (bandInfo[2] == 0) {
                    return -692;
                }
                bandOffsets[0] = 0;
                bandOffsets[1] = l_i_SubbandSize[0] * scanWidth;
                bandOffsets[2] = bandOffsets[1] + l_i_SubbandSize[1] * scanWidth;
                break;
            default:
                return -692;
        }

        if (bandInfo[1] != 0) {
            // Shift binds looser than subtraction, so this is 1 << (n - 1); a stored 3 becomes a
            // scale of 4 and a stored 1 becomes 1.
            bandInfo[1] = 1 << bandInfo[1] - 1;
        }
        if (bandInfo[2] != 0) {
            bandInfo[2] = 1 << bandInfo[2] - 1;
        }
        if (bandInfo[3] != 0) {
            bandInfo[3] = 1 << bandInfo[3] - 1;
        }

        WsqCodec.initTables();
        int l_i_Pos = 2;
        byte[] decodedData = new byte[(imageHeight * scanWidth)];
        int l_i_Status = 0;
        int i4;
        // Each pass reads its own frequency table followed by its coded data from the current
        // position, overwriting the previous pass's tables; l_i_Pos then advances by the table
        // bytes plus the bytes arithDecode reports as consumed.
        for (i4 = 0; i4 <= bandInfo[0]; ++i4) {
            byte[] tableData = new byte[compressedSize - l_i_Pos];
            // The remainder is copied into a fresh array because readTables and arithDecode index
            // their input from 0.
            System.arraycopy(compressedData, l_i_Pos, tableData, 0, compressedSize - l_i_Pos);
            int tableLength = WsqCodec.readTables(tableData);
            if (tableLength < 0) {
                l_i_Status = tableLength;
                break;
            }
            byte[] subbandData = new byte[compressedSize - (l_i_Pos + tableLength)];
            System.arraycopy(compressedData, l_i_Pos + tableLength, subbandData, 0, compressedSize - (l_i_Pos +
                    tableLength));
            l_i_Status = WsqCodec.arithDecode(subbandData, compressedSize - (l_i_Pos + tableLength), scanWidth, l_i_SubbandSize[i4],
                    decodedData, bandOffsets[i4]);
            if (l_i_Status < 0) {
                break;
            }
            l_i_Pos += tableLength + l_i_Status;
        }

        // Pixels are written to rawImage only when every pass succeeded; otherwise the negative
        // status from readTables (-11) or arithDecode (-690) is returned.
        if (l_i_Status >= 0) {
            WsqCodec.mergeSubbands(rawImage, scanWidth, imageHeight, decodedData, bandInfo[1], bandInfo[2], bandInfo[3]);
        } else {
            l_i_Ret = l_i_Status;
        }

        WsqCodec.clearTables();
        if (debugEnabled) {
            Log.d("QFSProwessSDK2.5.4FpsImageAPI", "retval l_i_Ret : " + l_i_Ret);
        }
        return l_i_Ret;
    }

    /**
     * Returns the length of the uncompressed data (12 byte header plus width * height),
     * or -5 if the header is invalid.
     */
    private static int getDecodedLength(byte[] bCompressedRawData,
                                        int iCompressedDataLength) {
        int imageWidth;
        int iHeight;

        if (bCompressedRawData == null) {
            return -5;
        }
        if (iCompressedDataLength <= 0) {
            return -5;
        }

        // Bytes 0 and 1 must be 0 and 10; the height is little-endian in bytes 2-3 and the width
        // in bytes 4-5, the same bytes decodeInto reads.
        if ((bCompressedRawData[0] == 0) && (bCompressedRawData[1] == 10)) {
            imageWidth = (bCompressedRawData[4] & 0xFF) + ((bCompressedRawData[5] & 0xFF) * 256);

            iHeight = (bCompressedRawData[2] & 0xFF)
                    + ((bCompressedRawData[3] & 0xFF) * 256);

            // the bands are merged in blocks of 2 x 2 pixels
            if ((imageWidth % 2) != 0 || (iHeight % 2) != 0) {
                return -5;
            }

            // Computed in long so that a large width times height cannot wrap; 256 x 340 gives 12
            // + 87040 = 87052.
            long decodedLength = 12L + ((long) imageWidth * iHeight);
            if (decodedLength > Integer.MAX_VALUE) {
                return -5;
            }

            return (int) decodedLength;

        } else {
            return -5;
        }

    }

    /**
     * Must run before readTables, which skips every write while cumFreq or lowBounds is null and
     * then leaves totalFreq unchanged.
     */
    private static int initTables()
    {
        totalFreq = 0;
        cumFreq = new int[256 * 4];
        lowBounds = new int[256 * 4];
        return 0;
    }


    /**
     * Reads the run-length coded symbol frequencies from the buffer, builds the
     * cumulative frequencies and the low bound of each symbol and sets totalFreq.
     *
     * @return number of bytes read, or -11 if the table is malformed
     */

    private static int readTables(byte[] Data) {
        int i0, i1, i2, l_i_Pos, l_i_Count;

        l_i_Pos = 0;
        for (i0 = 0; i0 < 256; i0++) {
            // Each table byte encodes one of three things: a 7-bit frequency when the top bit is
            // clear, a 14-bit frequency spread over two bytes when the top bits are 11, or a run
            // of zero frequencies when the top bits are 10.
            i2 = Data[l_i_Pos++];
            if ((i2 & 0x80) != 0) {
                i1 = i2 & 0x7F;
                if ((i1 & 0x40) != 0) {
                    if (cumFreq != null) {
                        // The low 6 bits give the low part and the next byte supplies bits 6-13,
                        // so 0xC5 0x02 gives 5 + (2 << 6) = 133.
                        cumFreq[i0] = (i1 & 0x3F) + ((Data[l_i_Pos++] & 0xFF) << 6);
                    }

                } else {
                    // run of zero frequencies
                    for (l_i_Count = 0; l_i_Count < i1; l_i_Count++) {
                        if (i0 == 256) {
                            return -11;
                        }
                        if (cumFreq != null) {
                            cumFreq[i0++] = 0;
                        }
                    }
                    // The run loop has already moved i0 past the last zero, so stepping back
                    // offsets the outer loop's increment. A run length of 0 writes nothing, and
                    // the next byte is then read for the same symbol.
                    i0--;
                }

            } else {
                if (cumFreq != null) {
                    cumFreq[i0] = i2 & 0x7f;
                }
            }
        }

        if (lowBounds != null) {
            lowBounds[0] = 0;
        }

        // Turns the frequencies into running sums in place; lowBounds[s] is read from cumFreq[s -
        // 1] after that entry has already been summed. Frequencies 3, 0, 5 give cumFreq 3, 3, 8
        // and lowBounds 0, 3, 3.
        for (i0 = 1; i0 < 256; i0++) {
            if ((cumFreq != null) && (lowBounds != null)) {
                cumFreq[i0] += cumFreq[i0 - 1];
                lowBounds[i0] = cumFreq[i0 - 1];
            }
        }


        if (cumFreq != null) {
            totalFreq = cumFreq[255];
        }


        // The byte count lets decodeImage find where the coded data starts, directly after the
        // table.
        return (l_i_Pos);

    }

    /**
     * Arithmetic-decodes imageWidth * l_i_Height symbols from argSrcPtrData into
     * argDestBuf, from destOffset on, using the tables built by readTables.
     *
     * @param argSrcPtrData -- Compressed source data
     * @param this_sub_Len  -- Number of bytes available in the source
     * @param imageWidth    -- Width of the image
     * @param l_i_Height    -- Number of rows to decode
     * @param argDestBuf    -- Where the decoded data are to be placed
     * @param destOffset    -- Offset of the pass's bands in argDestBuf
     * @return Number of source bytes consumed, or -690 if the source runs out
     */

    private static int arithDecode(byte[] argSrcPtrData,
                                   int this_sub_Len,
                                   int imageWidth,
                                   int l_i_Height,
                                   byte[] argDestBuf,
                                   int destOffset) {
        int destPos;
        int l_i_Count,
                i0,
                l_i_SrcPos = 0,
                decodedCount = 0;

        int bit_num,
                dvalue;

        int code_value;

        long long_start = 0L;
        long long_limit = 65535L;
        long long_range;
        final long half = 32768L;
        final long quarter = 16384L;

        code_value = 0;
        bit_num = 7;

        // Fills a 16-bit code window, taking the most significant bit of each byte first, to match
        // the 16-bit interval 0..65535.
        for (l_i_Count = 0; l_i_Count < 16; l_i_Count++) {
            code_value <<= 1;
            dvalue = (argSrcPtrData[l_i_SrcPos] >> bit_num) & 1;
            code_value += dvalue;
            bit_num--;
            if (bit_num == -1) {
                bit_num = 7;
                if (this_sub_Len == 0) {
                    return -690;
                }
                l_i_SrcPos++;
                this_sub_Len--;

            }

        }

        destPos = destOffset;

        while (decodedCount < imageWidth * l_i_Height) {
            long_range = long_limit - long_start + 1L;
            // Maps the code value back onto the frequency scale: with start 0, limit 65535 and
            // totalFreq 8, a code value of 30000 gives (30001 * 8 - 1) / 65536 = 3.
            i0 = WsqCodec.findSymbol((int) (((code_value - long_start + 1L) * totalFreq - 1L) / long_range));

            argDestBuf[destPos++] = (byte) i0;
            decodedCount++;
            // The limit must be computed before start changes, since both use the old start. With
            // range 65536, totalFreq 8 and symbol 0 (cumFreq 3), limit becomes 24575 and start
            // stays 0.
            long_limit = long_start + cumFreq[i0] * long_range / totalFreq - 1L;
            long_start = long_start + long_range * lowBounds[i0] / totalFreq;

            // Renormalizes while the interval lies wholly in the lower half, wholly in the upper
            // half, or inside the middle half, and each round doubles the interval and shifts in
            // one more code bit. After the example above, limit 24575 is below 32768, so the
            // interval becomes 0..49151 and the loop stops.
            while ((long_limit < half)
                    || (long_start >= half)
                    || (long_start >= quarter && long_limit < 3 * quarter)) {
                if (long_limit >= half) {
                    if (long_start >= half) {
                        code_value -= half;
                        long_start -= half;
                        long_limit -= half;
                    } else {
                        // In the middle-half case, shifting down by a quarter recenters the
                        // interval so that the doubling below keeps it within 0..65535.
                        code_value -= quarter;
                        long_start -= quarter;
                        long_limit -= quarter;
                    }
                }
                long_start *= 2;
                long_limit = long_limit * 2 + 1;

                code_value <<= 1;


                dvalue = (argSrcPtrData[l_i_SrcPos] >> bit_num) & 1;
                code_value += dvalue;


                bit_num--;
                if (bit_num == -1) {
                    bit_num = 7;
                    l_i_SrcPos++;
                    if (this_sub_Len == 0) {
                        if (debugEnabled) {
                            Log.d("QFSProwessSDK2.5.4FpsImageAPI", "loop :end y " + l_i_SrcPos);
                        }

                        if (debugEnabled) {
                            Log.d("QFSProwessSDK2.5.4FpsImageAPI", "loop :end " + (this_sub_Len - 1));
                        }
                        return -690;
                    }
                    this_sub_Len--;

                }
            }

        }

        // A partly used byte is counted as consumed, so the returned count always ends on a byte
        // boundary where the next pass starts.
        if (bit_num != 7) {
            if (this_sub_Len == 0) {
                if (debugEnabled) {
                    Log.d("QFSProwessSDK2.5.4FpsImageAPI",
                            "COMP_arit_decode i_i_CompressedSize in if loop :end "
                                    + (this_sub_Len - 1));
                }

                return -690;
            }
            l_i_SrcPos++;
            this_sub_Len--;
        }

        return (l_i_SrcPos);
    }

    /**
     * Merges the four quarter size bands of the decoded data into the image.
     * Each value of the first band (delta coded) is combined with the values of
     * the three other bands into a 2 x 2 block of pixels, clamped to 0..255.
     *
     * @param argRawImageData       -- Receives the image data
     * @param arg_l_i_Width_RL      -- Number of columns of the image
     * @param arg_l_i_Height_RL     -- Number of rows of the image
     * @param l_i_DecodedImageData  -- The decoded band data
     * @param lhScale    -- Scale of the first band
     * @param hhScale    -- Scale of the second and third band, 0 if they are absent
     * @param hlScale    -- Scale of the fourth band, 0 if it is absent
     * @return 0
     */


    private static int mergeSubbands(byte[] argRawImageData, int arg_l_i_Width_RL, int arg_l_i_Height_RL,
                                     byte[] l_i_DecodedImageData, int lhScale, int hhScale, int hlScale) {

        int i0, i1;
        int base;
        byte val_a = 0, val_b = 0, val_c = 0;
        int[] pixel = new int[4];
        int band_size;
        byte[] band0, band1, band2, band3;

        int l_i_Count = 0;

        // Each band is a quarter of the image. Width and height are even, as getDecodedLength
        // requires, so every 2 x 2 block maps to exactly one value per band.
        band_size = (arg_l_i_Width_RL * arg_l_i_Height_RL) / 4;
        band0 = new byte[band_size];
        band1 = new byte[band_size];
        band2 = new byte[band_size];
        band3 = new byte[band_size];
        System.arraycopy(l_i_DecodedImageData, 0, band0, 0, band_size);
        // Absent bands stay all zero, and val_a, val_b and val_c then keep their initial 0, so
        // every pixel of the block gets the base value alone.
        if (hhScale != 0) {
            System.arraycopy(l_i_DecodedImageData, band_size, band1, 0, band_size);
            System.arraycopy(l_i_DecodedImageData, (arg_l_i_Width_RL * arg_l_i_Height_RL) * 2 / 4, band2, 0, band_size);
        }

        if (hlScale != 0) {
            System.arraycopy(l_i_DecodedImageData, (arg_l_i_Width_RL * arg_l_i_Height_RL) * 3 / 4, band3, 0, band_size);
        }


        for (i0 = 0; i0 < arg_l_i_Height_RL; i0 = i0 + 2) {
            for (i1 = 0; i1 < arg_l_i_Width_RL; i1 = i1 + 2) {
                // The first band is delta coded: each value is added to the already restored
                // previous value, wrapping modulo 256, and the running sum carries across row
                // boundaries.
                if (l_i_Count != 0) {
                    band0[l_i_Count] = (byte) ((band0[l_i_Count] + band0[l_i_Count - 1]) & 0xFF);
                }

                // After the mask, base is in 0..255, while the other bands keep their sign as
                // bytes and so add or subtract detail around base.
                base = (band0[l_i_Count] * lhScale) & 0xFF;

                if (hhScale != 0) {
                    val_a = (byte) (band1[l_i_Count] * hhScale);
                    val_b = (byte) (band2[l_i_Count] * hhScale);
                }

                if (hlScale != 0) {
                    val_c = (byte) (band3[l_i_Count] * hlScale);
                }

                // Signs for the four pixels of the block: with base 100, a 10, b -5 and c 2, the
                // top row becomes 107 and 83 and the bottom row 113 and 97.
                pixel[0] = base + val_a + val_b + val_c;

                if (pixel[0] < 0) {
                    pixel[0] = 0;
                } else if (pixel[0] > 255) {
                    pixel[0] = 255;
                }

                argRawImageData[(arg_l_i_Width_RL * i0) + i1] = (byte) (pixel[0] & 0xFF);

                pixel[1] = base - val_a + val_b - val_c;

                if (pixel[1] < 0) {
                    pixel[1] = 0;
                } else if (pixel[1] > 255) {
                    pixel[1] = 255;
                }

                argRawImageData[(arg_l_i_Width_RL * i0) + i1 + 1] = (byte) (pixel[1] & 0xFF);

                pixel[2] = base + val_a - val_b - val_c;

                if (pixel[2] < 0) {
                    pixel[2] = 0;
                } else if (pixel[2] > 255) {
                    pixel[2] = 255;
                }

                argRawImageData[(arg_l_i_Width_RL * (i0 + 1)) + i1] = (byte) (pixel[2] & 0xFF);

                pixel[3] = base - val_a - val_b + val_c;

                if (pixel[3] < 0) {
                    pixel[3] = 0;
                } else if (pixel[3] > 255) {
                    pixel[3] = 255;
                }

                argRawImageData[(arg_l_i_Width_RL * (i0 + 1)) + i1 + 1] = (byte) (pixel[3] & 0xFF);

                l_i_Count++;
            }
        }

        return 0;
    }


    /**
     * Decodes bCompressedRawData into bUncompressedRawData, which gets the 12 byte
     * header followed by the image data. Returns 0 on success or a negative error code.
     */
    private static int decodeInto(byte[] bCompressedRawData,
                                  int iCompressedDataLength,
                                  byte[] bUncompressedRawData,
                                  int iDecodedDataLen) {

        byte[] bRawData;
        byte[] bCompressedData;
        int i0, i1, i2, i3, width, height, l_i_Ret;

        if (bCompressedRawData == null) {
            return -5;
        }
        if (iCompressedDataLength < 12) {
            return -5;
        }
        if (bUncompressedRawData == null) {
            return -5;
        }
        // Requiring the decoded length to exceed the input length guarantees that the compressed
        // payload (input length minus 12) fits into bCompressedData, which is sized from the
        // decoded length.
        if (iDecodedDataLen <= iCompressedDataLength) {
            return -5;
        }

        bRawData = new byte[(iDecodedDataLen - 12)];
        bCompressedData = new byte[(iDecodedDataLen - 12)];

        System.arraycopy(bCompressedRawData, 12, bCompressedData, 0, iCompressedDataLength - 12);

        // Width and height are read little-endian from the same header bytes that getDecodedLength
        // checked.
        i0 = bCompressedRawData[4] & 0xFF;
        i1 = bCompressedRawData[5] & 0xFF;
        i2 = bCompressedRawData[2] & 0xFF;
        i3 = bCompressedRawData[3] & 0xFF;
        width = (i0) + (i1 * 256);
        height = i2 + (i3 * 256);


        if (debugEnabled) {
            Log.d("QFSProwessSDK2.5.4FpsImageAPI", "NoofRows : " + height);
        }
        if (debugEnabled) {
            Log.d("QFSProwessSDK2.5.4FpsImageAPI", "NoofColumns: " + width);
        }
        l_i_Ret = WsqCodec.decodeImage(0, bRawData, width, height, bCompressedData,
                iCompressedDataLength - 12);

        if (l_i_Ret < 0) {
            // Decoder codes are folded into a smaller set: -692, -690 and -376 become -5, -6 is
            // passed through, and any other negative value, such as -691 or -11, becomes -1.
            switch (l_i_Ret) {
                case -6:
                    return -6;

                case -692:
                case -690:
                case -376:
                    return -5;

                default:
                    return -1;
            }
        } else {
            // The output keeps the input's first 10 header bytes and sets bytes 10 and 11 to fixed
            // values, and the pixels follow from byte 12, where rawToBmp expects them.
            System.arraycopy(bCompressedRawData, 0, bUncompressedRawData, 0, 10);
            bUncompressedRawData[10] = 44;
            bUncompressedRawData[11] = 8;
            System.arraycopy(bRawData, 0, bUncompressedRawData, 12, iDecodedDataLen - 12);


        }
        return 0;
    }

    /**
     * Convert the RawData to WSQ data.
     * <p/>
     * Bitrate must be between 0.75 and 2.25, otherwise null is returned.
     * <p/>
     * isHdrAdded :: If true, adds nist at the header of WSQ data. If false, the
     * WSQ data will be raw WSQ data.
     *
     * @param bUncompressedRawImageData Raw Image Data
     * @param fBitrate                  Bitrate for WSQ compression
     * @param isHdrAdded                Flag indicating whether to add or omit Nist Header
     * @return WSQ Compressed Image Data, or null on failure
     */
    public static byte[] convertRawToWsq(byte[] bUncompressedRawImageData,
                                         float fBitrate, boolean isHdrAdded) {

        byte[] rotatedData = null;
        byte[] rawCopy = null;
        int RawLength;


        byte[] bCompressedData = null;


        try {

            // NaN fails both comparisons and is rejected like any out-of-range value.
            if (fBitrate >= 0.75 && fBitrate <= 2.25) {
                if (debugEnabled) {
                    Log.i("QFSProwessSDK2.5.4FpsImageAPI", "fBitrate is in Range [0.75 - 2.25]");
                }
            } else {
                Log.e("QFSProwessSDK2.5.4FpsImageAPI", "fBitrate out of Range [0.75 - 2.25]");
                return null;
            }

            // A null input throws here and is caught below, so it returns null like the other
            // failures.
            RawLength = bUncompressedRawImageData.length;
            if (debugEnabled) {
                Log.i("QFSProwessSDK2.5.4FpsImageAPI", "bConvertRAW2WSQ Raw_Len: " + RawLength);
            }

            rawCopy = new byte[RawLength];
            System.arraycopy(bUncompressedRawImageData, 0, rawCopy,
                    0, RawLength);

            if (isHdrAdded) {
                if (debugEnabled) {
                    Log.i("QFSProwessSDK2.5.4FpsImageAPI", "NIST Header is Required");
                }
            } else {
                if (debugEnabled) {
                    Log.i("QFSProwessSDK2.5.4FpsImageAPI", "NIST Header is NOT Required");
                }
            }


            //Rotating the 256 x 340 image by 180 degrees
            int i, j, elements = 0;
            if (debugEnabled) {
                Log.e("QFSProwessSDK2.5.4FpsImageAPI", "Creating Bitmap");
            }
            rotatedData = new byte[RawLength];
            // Reads rows from last to first and columns from right to left, which reverses the
            // first 256 * 340 = 87040 bytes. An input shorter than that throws and yields null,
            // and any bytes past 87040 stay zero in rotatedData.
            for (j = 339; j >= 0; j--) {
                for (i = 255; i >= 0; i--) {
                    rotatedData[elements] = rawCopy[(j * 256) + i];
                    elements++;
                }
            }
            if (debugEnabled) {
                Log.e("QFSProwessSDK2.5.4FpsImageAPI", "Bitmap Rotated");
            }
            GrayImage l_obj_GrayImage = new GrayImage(rotatedData, 256, 340, -1, 8, 1);
            if (debugEnabled) {
                Log.e("QFSProwessSDK2.5.4FpsImageAPI", "Bitmap Generated.... Encoding WSQ.... ");
            }


            ByteArrayOutputStream l_OutputStream = new ByteArrayOutputStream();

            WsqEncoder.encode(l_OutputStream, l_obj_GrayImage, fBitrate,
                    isHdrAdded, "");
            bCompressedData = l_OutputStream.toByteArray();

            if (bCompressedData != null) {
                if (debugEnabled) {
                    Log.e("QFSProwessSDK2.5.4FpsImageAPI", "Error bout len ....... " + bCompressedData.length);
                }
            } else {
                if (debugEnabled) {
                    Log.e("QFSProwessSDK2.5.4FpsImageAPI", "Error due to bytos.......");
                }
            }
            return bCompressedData;

        } catch (Exception e) {
            if (debugEnabled) {
                Log.e("QFSProwessSDK2.5.4FpsImageAPI", "Exception in conversion.... ");
            }
            if (debugEnabled) {
                e.printStackTrace();
            }
        }
        return null;

    }


    public static byte[] rawToBmp(byte[] bUncompressedRawImageData) {


        if (debugEnabled) {
            Log.d("QFSProwessSDK2.5.4FpsImageAPI", "ConvertRaw2bmp");
        }

        if (bUncompressedRawImageData == null || bUncompressedRawImageData.length == 0) {
            Log.e("QFSProwessSDK2.5.4FpsImageAPI", (bUncompressedRawImageData == null) ? "Invalid bUncompressedRawImageData "
                    : "Invalid bUncompressedRawImageData Length " + bUncompressedRawImageData.length);
            return null;
        }

        try {
            int l_i_ImageDataLength = bUncompressedRawImageData.length;
            byte[] bFP_Image_Data = new byte[l_i_ImageDataLength];
            int l_i_FPDataXLength = 0;
            int l_i_FPDataYLength = 0;
            // 1078 bytes precede the pixels: a 14-byte file header, a 40-byte info header and a
            // palette of 256 entries of 4 bytes each (14 + 40 + 1024).
            int l_i_OffSet = 1078;
            int bits;
            int l_i_AllHexPos = 0;

            byte[] bBitmap_Data = new byte[l_i_OffSet + l_i_ImageDataLength];

            class BmpFileHeader {
                int fileSize;
                int reserved;
                int dataOffset;
            }
            BmpFileHeader Bm = new BmpFileHeader();

            class BmpInfoHeader {
                int headerSize;
                int width;
                short planes;
                int compression;
                int imageSize;
                int xPixelsPerMeter;
                int yPixelsPerMeter;
                int whiteIndex;
                int blackIndex;
            }
            BmpInfoHeader BmpInHed = new BmpInfoHeader();

            System.arraycopy(bUncompressedRawImageData, 0, bFP_Image_Data, 0, l_i_ImageDataLength);
            // The width is assembled little-endian from bytes 4-5 of the raw header; the height
            // bytes 2-3 are copied unchanged into the BMP height field further down.
            l_i_FPDataXLength = (bFP_Image_Data[5] & 0xFF) << 8 | (bFP_Image_Data[4] & 0xFF);
            l_i_FPDataYLength = bFP_Image_Data[3] << 8 | bFP_Image_Data[2];
            bits = bFP_Image_Data[11];

            // The file size counts the 1078 header bytes plus the pixels and excludes the 12-byte
            // raw header; for an input of 87052 bytes it is 88118.
            Bm.fileSize = l_i_ImageDataLength + l_i_OffSet - 12;
            Bm.reserved = 0;
            Bm.dataOffset = l_i_OffSet;

            BmpInHed.headerSize = 40;
            BmpInHed.width = l_i_FPDataXLength;
            BmpInHed.planes = 1;
            BmpInHed.compression = 0;
            BmpInHed.imageSize = 0;
            BmpInHed.xPixelsPerMeter = 0;
            BmpInHed.yPixelsPerMeter = 0;
            BmpInHed.whiteIndex = 0;
            BmpInHed.blackIndex = 0;

            bBitmap_Data[0] = (byte) 'B';
            bBitmap_Data[1] = (byte) 'M';
            bBitmap_Data[2] = (byte) Bm.fileSize;
            bBitmap_Data[3] = (byte) (Bm.fileSize >> 8);
            bBitmap_Data[4] = (byte) (Bm.fileSize >> 16);
            bBitmap_Data[5] = (byte) (Bm.fileSize >> 24);
            bBitmap_Data[6] = (byte) Bm.reserved;
            bBitmap_Data[7] = (byte) (Bm.reserved >> 8);
            bBitmap_Data[8] = (byte) (Bm.reserved >> 16);
            bBitmap_Data[9] = (byte) (Bm.reserved >> 24);
            bBitmap_Data[10] = (byte) Bm.dataOffset;
            bBitmap_Data[11] = (byte) (Bm.dataOffset >> 8);
            bBitmap_Data[12] = (byte) (Bm.dataOffset >> 16);
            bBitmap_Data[13] = (byte) (Bm.dataOffset >> 24);

            bBitmap_Data[14] = (byte) BmpInHed.headerSize;
            bBitmap_Data[15] = (byte) (BmpInHed.headerSize >> 8);
            bBitmap_Data[16] = (byte) (BmpInHed.headerSize >> 16);
            bBitmap_Data[17] = (byte) (BmpInHed.headerSize >> 24);
            bBitmap_Data[18] = (byte) BmpInHed.width;
            bBitmap_Data[19] = (byte) (BmpInHed.width >> 8);
            bBitmap_Data[20] = (byte) (BmpInHed.width >> 16);
            bBitmap_Data[21] = (byte) (BmpInHed.width >> 24);
            // BMP stores the height as a 32-bit little-endian value, so raw header bytes 2-3
            // become its low half and the upper half is zero. In the BMP format a positive height
            // marks the rows as stored bottom-up.
            bBitmap_Data[22] = bFP_Image_Data[2];
            bBitmap_Data[23] = bFP_Image_Data[3];
            bBitmap_Data[24] = 0;
            bBitmap_Data[25] = 0;
            bBitmap_Data[26] = (byte) BmpInHed.planes;
            bBitmap_Data[27] = (byte) (BmpInHed.planes >> 8);
            // Bits per pixel is 8 and compression is 0, so each pixel byte is a palette index.
            bBitmap_Data[28] = 8;
            bBitmap_Data[29] = 0;
            bBitmap_Data[30] = (byte) BmpInHed.compression;
            bBitmap_Data[31] = (byte) (BmpInHed.compression >> 8);
            bBitmap_Data[32] = (byte) (BmpInHed.compression >> 16);
            bBitmap_Data[33] = (byte) (BmpInHed.compression >> 24);
            bBitmap_Data[34] = (byte) BmpInHed.imageSize;
            bBitmap_Data[35] = (byte) (BmpInHed.imageSize >> 8);
            bBitmap_Data[36] = (byte) (BmpInHed.imageSize >> 16);
            bBitmap_Data[37] = (byte) (BmpInHed.imageSize >> 24);
            bBitmap_Data[38] = (byte) BmpInHed.xPixelsPerMeter;
            bBitmap_Data[39] = (byte) (BmpInHed.xPixelsPerMeter >> 8);
            bBitmap_Data[40] = (byte) (BmpInHed.xPixelsPerMeter >> 16);
            bBitmap_Data[41] = (byte) (BmpInHed.xPixelsPerMeter >> 24);
            bBitmap_Data[42] = (byte) BmpInHed.yPixelsPerMeter;
            bBitmap_Data[43] = (byte) (BmpInHed.yPixelsPerMeter >> 8);
            bBitmap_Data[44] = (byte) (BmpInHed.yPixelsPerMeter >> 16);
            bBitmap_Data[45] = (byte) (BmpInHed.yPixelsPerMeter >> 24);
            bBitmap_Data[46] = (byte) BmpInHed.whiteIndex;
            bBitmap_Data[47] = (byte) (BmpInHed.whiteIndex >> 8);
            bBitmap_Data[48] = (byte) (BmpInHed.whiteIndex >> 16);
            bBitmap_Data[49] = (byte) (BmpInHed.whiteIndex >> 24);
            bBitmap_Data[50] = (byte) BmpInHed.blackIndex;
            bBitmap_Data[51] = (byte) (BmpInHed.blackIndex >> 8);
            bBitmap_Data[52] = (byte) (BmpInHed.blackIndex >> 16);
            bBitmap_Data[53] = (byte) (BmpInHed.blackIndex >> 24);

            // grayscale palette
            l_i_AllHexPos = 54;
            // Palette entry i sets blue, green and red all to i, followed by a reserved zero, so
            // index i shows as gray level i.
            for (int i = 0; i <= 255; i++) {
                bBitmap_Data[l_i_AllHexPos++] = (byte) i;
                bBitmap_Data[l_i_AllHexPos++] = (byte) i;
                bBitmap_Data[l_i_AllHexPos++] = (byte) i;
                bBitmap_Data[l_i_AllHexPos++] = 0;
            }

            // Pixels are copied as they are, with no row padding. BMP rows are 4-byte aligned, so
            // the layout matches only when the width is a multiple of 4, as 256 is.
            System.arraycopy(bFP_Image_Data, 12, bBitmap_Data, l_i_AllHexPos, l_i_ImageDataLength - 12);

            return bBitmap_Data;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Decompresses compressed raw data.
     *
     * @param bCompressedRawData Compressed Raw data.
     * @return Uncompressed Raw Image Data Returns Null if the Input parameter is Invalid or cannot be decoded
     */
    public static byte[] compressedToRaw(byte[] bCompressedRawData) {


        if (debugEnabled) {
            Log.d("QFSProwessSDK2.5.4FpsImageAPI", "bGetUncompressedRawData");
        }

        if (bCompressedRawData == null || bCompressedRawData.length == 0) {
            Log.e("QFSProwessSDK2.5.4FpsImageAPI", (bCompressedRawData == null) ? "Invalid bCompressedRawData "
                    : "Invalid bCompressedRawData Length " + bCompressedRawData.length);
            return null;
        }

        int decodedLength = 0;
        byte[] bUncompressedRawImageData = null;
        try {
            // An invalid header makes this -5, and allocating an array of negative size then
            // throws, which the catch below turns into a null result.
            decodedLength = getDecodedLength(bCompressedRawData,
                    bCompressedRawData.length);

            bUncompressedRawImageData = new byte[decodedLength];

            // Any nonzero status from decodeInto, including the folded error codes, reaches the
            // caller only as null.
            if (decodeInto(bCompressedRawData,
                    bCompressedRawData.length, bUncompressedRawImageData,
                    decodedLength) != 0) {
                return null;
            }

            return bUncompressedRawImageData;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
