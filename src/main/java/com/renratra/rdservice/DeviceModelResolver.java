/*
 * Maps a device serial number to a model by case-sensitive prefix. A null, empty or unrecognised
 * serial gives nullSerNo, and the method returns null only if its try block throws.
 */
package com.renratra.rdservice;

public class DeviceModelResolver {

    public enum DeviceModel {Leopard, Falcon, Lily_GEN, Identi5, Impress, nullSerNo}


    public static DeviceModel getModel(String serialNoStr) {
        DeviceModel deviceModel;
        try {
            Logger.log("Device_Model", "getModel of  = " + serialNoStr);
            // Prefixes are checked in order, but none is a prefix of another, so the order does
            // not change the result: IIMP7 gives Identi5 and IMP7 gives Impress. LEP and LPM both
            // give Leopard, while lower-case lep1 gives nullSerNo.
            if (serialNoStr != null && serialNoStr.length() != 0){
                 if (serialNoStr.startsWith("LEP")) {
                    deviceModel = DeviceModel.Leopard;
                } else if (serialNoStr.startsWith("FIMP")) {
                    deviceModel = DeviceModel.Falcon;
                }else if(serialNoStr.startsWith("LIMP")) {
                     deviceModel = DeviceModel.Lily_GEN;
                 } else if(serialNoStr.startsWith("IIMP")){
                     deviceModel = DeviceModel.Identi5;
                 }else if(serialNoStr.startsWith("IMP")){
                     deviceModel = DeviceModel.Impress;
                 }else if(serialNoStr.startsWith("LPM")){
                     deviceModel = DeviceModel.Leopard;
                 } else{
                    deviceModel = DeviceModel.nullSerNo;
                }
            } else{
                deviceModel = DeviceModel.nullSerNo;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("Device_Model", "Exception in getModel = " + e);
            // Callers need to handle null as well as nullSerNo.
            return null;
        }
        return deviceModel;
    }
}
