/*
 * Checks OpcUtils in three areas: turning read JIVariants into plain Java values, turning values
 * and collections into JIVariants to write, and taking the CLSID from Settings.
 */
package iot.tmis.top.driver.opcda.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iot.tmis.top.driver.opcda.models.Settings;

import java.util.Arrays;

import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JICurrency;
import org.jinterop.dcom.core.JIFlags;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIUnsignedFactory;
import org.jinterop.dcom.core.JIVariant;
import org.junit.jupiter.api.Test;

class OpcUtilsTest {

    @Test
    void convertsEachTypeFamilyToItsNativeValue() {
        // EMPTY and NULL variants both become null.
        assertNull(OpcUtils.convertToNativeType(JIVariant.EMPTY()));
        assertNull(OpcUtils.convertToNativeType(JIVariant.NULL()));
        assertEquals((short) 7, OpcUtils.convertToNativeType(new JIVariant((short) 7)));
        assertEquals(7, OpcUtils.convertToNativeType(new JIVariant(7)));
        // An unsigned 32-bit variant comes back as a Long.
        assertEquals(7L, OpcUtils.convertToNativeType(
                new JIVariant(JIUnsignedFactory.getUnsigned(7L, JIFlags.FLAG_REPRESENTATION_UNSIGNED_INT))));
        assertEquals(1.5f, OpcUtils.convertToNativeType(new JIVariant(1.5f)));
        assertEquals(2.5, OpcUtils.convertToNativeType(new JIVariant(2.5)));
        assertEquals(true, OpcUtils.convertToNativeType(new JIVariant(true)));
        // Currency becomes text with four decimals: units 1 with fraction 500 give 1.0500, and
        // units -1 with fraction -5000 give -1.5000.
        assertEquals("1.0500", OpcUtils.convertToNativeType(new JIVariant(new JICurrency(1, 500))));
        assertEquals("-1.5000", OpcUtils.convertToNativeType(new JIVariant(new JICurrency(-1, -5000))));
        assertEquals("abc", OpcUtils.convertToNativeType(new JIVariant(new JIString("abc"))));
        // Arrays become Lists, and JIString elements are turned into String.
        assertEquals(Arrays.asList(1, 2), OpcUtils.convertToNativeType(
                new JIVariant(new JIArray(new Integer[]{1, 2}, true))));
        assertEquals(Arrays.asList("a", "b"), OpcUtils.convertToNativeType(
                new JIVariant(new JIArray(new JIString[]{new JIString("a"), new JIString("b")}, true))));
    }

    @Test
    void toJIVariantTurnsCollectionsIntoArrays() throws Exception {
        // null is written as a VT_NULL variant.
        assertEquals(JIVariant.VT_NULL, OpcUtils.toJIVariant(null).getType());
        assertEquals(3, OpcUtils.toJIVariant(3).getObjectAsInt());
        // Lists and arrays become variant arrays; converting one back gives the same elements in
        // order.
        JIVariant array = OpcUtils.toJIVariant(Arrays.asList(1.5, 2.5));
        assertEquals(Arrays.asList(1.5, 2.5), OpcUtils.convertToNativeType(array));
        assertEquals(Arrays.asList(true, false), OpcUtils.convertToNativeType(OpcUtils.toJIVariant(new Boolean[]{true, false})));
    }

    @Test
    void clsIdIsTakenAsGivenOrNeedsAProgId() {
        Settings settings = new Settings();
        settings.setClsid("F8582CF2-88FB-11D0-B850-00C0F0104305");
        assertEquals("F8582CF2-88FB-11D0-B850-00C0F0104305", OpcUtils.getClsId(settings));
        // A given clsid is returned unchanged; with the second argument true, these settings,
        // which have no progId, are refused.
        assertThrows(IllegalArgumentException.class, () -> OpcUtils.getClsId(settings, true));
    }
}
