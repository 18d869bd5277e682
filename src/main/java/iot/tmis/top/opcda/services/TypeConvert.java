package iot.tmis.top.opcda.services;

import iot.tmis.top.opcda.models.ConnectionSetting;

import java.util.ArrayList;

import org.jinterop.dcom.core.JIVariant;
import org.openscada.opc.lib.common.ConnectionInformation;

public class TypeConvert {
    public static Object convertToNativeType(final JIVariant type) throws Exception{
        if(type.isNull()){
            throw new Exception("值为null");
        }
        if(type.getType() == JIVariant.VT_EMPTY){
            throw new Exception("值为EMPTY");
        }
        if(type.isArray()){

            ArrayList<Object> objs = new ArrayList<>();
            final Object[] array =  (Object[])type.getObjectAsArray().getArrayInstance();
            for(Object element : array){
                objs.add(convertToNativeType((JIVariant) element));
            }
            return objs;
        }
        // Dispatch on the VARIANT type code
        switch(type.getType()){
            case 1:                              return null;
            case 2:                              return type.getObjectAsShort();             //2 -> Short
            case 3:                              return type.getObjectAsInt();               //3 -> Int
            case 14:                             return type.getObjectAsFloat();             //14 ->Float
            case 8:                              return type.getObjectAsString2();           //8 -> String
            case 11:                             return type.getObjectAsBoolean();           //11 -> Boolean
            case 7:                              return type.getObjectAsDate();              //7 -> Date
            case 17:                             return type.getObjectAsUnsigned().getValue();
            case 18:                             return type.getObjectAsUnsigned().getValue();
            case 19:                             return type.getObjectAsUnsigned().getValue();
            case 16:                             return type.getObjectAsChar();
            default:return type.getObject();
        }
    }

    public static ConnectionInformation setting2CI(ConnectionSetting settings) {
        ConnectionInformation connectionInfo = new ConnectionInformation();
        connectionInfo.setHost(settings.getHost());
        connectionInfo.setProgId(settings.getProgId());
        connectionInfo.setUser(settings.getUser());
        connectionInfo.setPassword(settings .getPassword());
        return connectionInfo;
    }
}
