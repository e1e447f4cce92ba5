/*
 * Decodes a hex device response and classifies it by the product name embedded in it. Index 4 must
 * hold 0xB8 and index 3 must not hold 0xFE. Index 5 gives the name length, and the name starts at
 * index 7, is trimmed and is compared ignoring case. Every rejection, and any name other than the
 * three recognised ones, yields -12.
 */
package com.renratra.rdservice;

import app.printer.HexUtil;

public class ProductParser {

    /**
     * Reads the product name from a hex encoded device response.
     * Returns -14 for CBM-E and CBM-E2, -15 for CBM-E3 and -12 otherwise.
     */
    public static int parseProductName(String response) {
        String strlog = "Parse Fps Model Invalide Inputs";
        if(response == null || response.length() == 0){
            Logger.log("ParseFpsModel", strlog);
            return -12;
        }

        byte[] binaryResponse = HexUtil.fromHex(response);

        // Fewer than 6 bytes leaves no room for the length byte at index 5.
        if(binaryResponse == null || binaryResponse.length < 6){
            Logger.log("ParseFpsModel", strlog);
            return -12;
        }

        if(binaryResponse[3] == (byte)0xFE){
            strlog = "FE received for Product Name";
            Logger.log("ParseFpsModel", strlog);

            return -12;
        }

        if(binaryResponse[4] != (byte)0xB8){
            strlog = "Invalid Firmware/ProdName response received";
            Logger.log("ParseFpsModel", strlog);

            return -12;
        }

        // Masked so the length reads as unsigned, 0 to 255, rather than as a negative byte.
        int length = binaryResponse[5] & 0xff;

        Logger.log("ParseFpsModel","ProdName Ver Len = "+length);

        // Requires bytes 7 through 6 + length to exist, so a 6-byte name such as CBM-E2 needs at
        // least 13 bytes; byte 6 is skipped.
        if(7 + length > binaryResponse.length){
            strlog = "Invalid Firmware/ProdName response received";
            Logger.log("ParseFpsModel", strlog);

            return -12;
        }

        // Decoded with the platform default charset and then trimmed, so padding spaces inside the
        // length do not count toward the 5-character minimum.
        String productName = new String(binaryResponse, 7, length).trim();
        Logger.log("ParseFpsModel","Product Name     = "+productName);

        if(productName.length() < 5) {
            strlog = "Invalid Prod Name : "+productName;
            Logger.log("ParseFpsModel", strlog);

            return -12;
        }

        if(productName.length()>=5) {
            strlog = "Better Prod Name : "+productName;
            Logger.log("ParseFpsModel", strlog);
        }

        if(productName.equalsIgnoreCase("CBM-E")) {
            Logger.log("ParseFpsModel", "Its a CBM-E....!");

            return -14;
        }else if(productName.equalsIgnoreCase("CBM-E2")) {
            Logger.log("ParseFpsModel", "Its a CBM-E2....!");

            return -14;
        }else if(productName.equalsIgnoreCase("CBM-E3")) {
            Logger.log("ParseFpsModel", "Its a CBM-E3....!");

            return -15;
        }else{

            return -12;
        }
    }
}
