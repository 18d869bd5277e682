/*
 * Turns values read through the JInterop DCOM library into plain Java objects, recursing into
 * arrays, and copies a ConnectionSetting's host, prog id, user and password into a
 * ConnectionInformation for the OpenSCADA OPC library. The two static helpers share no state.
 */
package iot.tmis.top.opcda.services;

import iot.tmis.top.opcda.models.ConnectionSetting;

import java.util.ArrayList;

import org.jinterop.dcom.core.JIVariant;
import org.openscada.opc.lib.common.ConnectionInformation;

public class TypeConvert {
    public static Object convertToNativeType(final JIVariant type) throws Exception{
        // Null and VT_EMPTY variants are rejected with an exception, so a caller gets either a
        // converted value or a failure.
        if(type.isNull()){
            throw new Exception("值为null");
        }
        if(type.getType() == JIVariant.VT_EMPTY){
            throw new Exception("值为EMPTY");
        }
        if(type.isArray()){

            // Each array element is cast to JIVariant and converted by a recursive call, so one
            // null or empty element makes the whole array fail.
            ArrayList<Object> objs = new ArrayList<>();
            final Object[] array =  (Object[])type.getObjectAsArray().getArrayInstance();
            for(Object element : array){
                objs.add(convertToNativeType((JIVariant) element));
            }
            return objs;
        }
        // Dispatch on the VARIANT type code
        switch(type.getType()){
            case JIVariant.VT_NULL:              return null;
            case JIVariant.VT_I2:                return type.getObjectAsShort();
            case JIVariant.VT_I4:                return type.getObjectAsInt();
            case JIVariant.VT_DECIMAL:           return type.getObjectAsFloat();
            case JIVariant.VT_BSTR:              return type.getObjectAsString2();
            case JIVariant.VT_BOOL:              return type.getObjectAsBoolean();
            case JIVariant.VT_DATE:              return type.getObjectAsDate();
            // All three unsigned widths unwrap to the value held by the JInterop unsigned wrapper.
            case JIVariant.VT_UI1:               return type.getObjectAsUnsigned().getValue();
            case JIVariant.VT_UI2:               return type.getObjectAsUnsigned().getValue();
            case JIVariant.VT_UI4:               return type.getObjectAsUnsigned().getValue();
            case JIVariant.VT_I1:                return type.getObjectAsChar();
            // Any other type code falls back to the variant's raw object.
            default:return type.getObject();
        }
    }

    /**
     * Settings must not be null; the first getter call would throw NullPointerException.
     */
    public static ConnectionInformation setting2CI(ConnectionSetting settings) {
        ConnectionInformation connectionInfo = new ConnectionInformation();
        connectionInfo.setHost(settings.getHost());
        connectionInfo.setProgId(settings.getProgId());
        connectionInfo.setUser(settings.getUser());
        connectionInfo.setPassword(settings .getPassword());
        return connectionInfo;
    }
}
