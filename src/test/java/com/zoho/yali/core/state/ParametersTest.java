/*
 * Exercises Parameters through its builder and getters: merging values, null checks, inspecting a
 * set, and converting stored values into primitives, wrappers, dates, arrays and JSON. Each test
 * builds a fresh set, mostly through the one-key of helper, and asserts either the converted value
 * or the exception type thrown. Failed conversions surface as Parameters.ConversionException. An
 * absent key gives null from wrapper getters but IllegalArgumentException from primitive ones.
 * Malformed JSON raises JSONException.
 */
package com.zoho.yali.core.state;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.junit.jupiter.api.Test;

class ParametersTest {

  /**
   * Builds a one-entry set; the value may be null, and several tests rely on that.
   */
  private static Parameters of(String key, Object value) {
    return Parameters.builder().addParameter(key, value).build();
  }

  @Test
  void buildsASetWhereLaterValuesReplaceEarlierAndTheMapIsHandedOver() {
    Map<String, Object> more = new HashMap<>();
    more.put("a", 2);
    more.put("b", "x");
    // Key a is added as 1 and then overwritten with 2 from the map, so the later value wins.
    Parameters.Builder builder = Parameters.builder().addParameter("a", 1).addParameters(more);
    assertEquals(2, builder.get("a"));
    Parameters params = builder.build();
    // This entry, added after build, still appears in params.map(), so build hands over the
    // builder's own map rather than a copy.
    builder.addParameter("c", true);
    assertEquals(Map.of("a", 2, "b", "x", "c", true), params.map());
  }

  @Test
  void nullKeysAndMapsAreRejected() {
    Map<String, Object> nullKey = new HashMap<>();
    // HashMap itself accepts a null key, so the expected exception has to come from addParameters.
    nullKey.put(null, 1);
    assertThrows(NullPointerException.class, () -> Parameters.builder().addParameter(null, 1));
    assertThrows(NullPointerException.class, () -> Parameters.builder().addParameters(null));
    assertThrows(NullPointerException.class, () -> Parameters.builder().addParameters(nullKey));
    assertThrows(NullPointerException.class, () -> Parameters.builder().get(null));
  }

  @Test
  void inspectsASet() {
    // A key mapped to null still counts: the set is not empty, hasKey is true and getAsObject
    // returns null.
    Parameters params = of("n", null);
    assertThrows(UnsupportedOperationException.class, () -> params.map().put("k", 1));
    assertFalse(params.isEmpty());
    assertTrue(Parameters.builder().build().isEmpty());
    assertTrue(params.hasKey("n"));
    assertFalse(params.hasKey("absent"));
    assertNull(params.getAsObject("n"));
    assertEquals(7, of("k", 7).getAsObject("k"));
  }

  @Test
  void readsPrimitivesFromText() {
    Parameters params = of("n", "42");
    assertEquals(42, params.getAsPrimitiveInt("n"));
    assertEquals(42, params.getAsPrimitiveShort("n"));
    assertEquals(42L, params.getAsPrimitiveLong("n"));
    assertEquals(42f, params.getAsPrimitiveFloat("n"));
    assertEquals(42d, params.getAsPrimitiveDouble("n"));
    // The text "yes" reads as true, so boolean parsing accepts more than the literal "true".
    assertTrue(of("b", "yes").getAsPrimitiveBoolean("b"));
  }

  @Test
  void primitiveGettersFailOnAbsentNullOrUnconvertibleValues() {
    Parameters params = Parameters.builder().addParameter("null", null).addParameter("text", "abc").build();
    // Primitive getters cannot return null, so an absent key throws with the key quoted in the
    // message; null or unparsable text throws ConversionException instead.
    IllegalArgumentException absent = assertThrows(IllegalArgumentException.class,
        () -> params.getAsPrimitiveInt("k"));
    assertEquals("View parameter 'k' does not exist", absent.getMessage());
    assertThrows(Parameters.ConversionException.class, () -> params.getAsPrimitiveBoolean("null"));
    assertThrows(Parameters.ConversionException.class, () -> params.getAsPrimitiveLong("text"));
  }

  @Test
  void readsWrappersStringsAndBigDecimals() {
    Parameters params = Parameters.builder().addParameter("n", "42").addParameter("num", 42)
        .addParameter("text", "abc").build();
    assertEquals(42, params.getAsInt("n"));
    assertEquals((short) 42, params.getAsShort("n"));
    assertEquals(42L, params.getAsLong("n"));
    assertEquals(42f, params.getAsFloat("n"));
    assertEquals(42d, params.getAsDouble("n"));
    assertEquals(new BigDecimal("42"), params.getAsBigDecimal("n"));
    assertTrue(of("b", "true").getAsBoolean("b"));
    assertEquals("42", params.getAsString("num"));
    // Wrapper getters return null for an absent key rather than throwing.
    assertNull(params.getAsInt("absent"));
    assertThrows(Parameters.ConversionException.class, () -> params.getAsBigDecimal("text"));
  }

  @Test
  void readsDatesAndTimes() {
    Date epoch = new Date(0);
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(epoch);
    assertEquals(epoch, of("d", epoch).getAsDate("d"));
    assertEquals(epoch, of("d", calendar).getAsDate("d"));
    // A long is read as epoch milliseconds, so 0L gives the same Date as new Date(0).
    assertEquals(epoch, of("d", 0L).getAsDate("d"));
    assertEquals(LocalTime.NOON, of("t", LocalTime.NOON).getAsLocalTime("t"));
    LocalDate day = LocalDate.of(2020, 1, 2);
    assertEquals(day, of("t", day).getAsLocalDate("t"));
    assertEquals(day.atStartOfDay(), of("t", day.atStartOfDay()).getAsLocalDateTime("t"));
    // Text is not parsed into java.time types: the cast fails, and the ClassCastException becomes
    // the cause of the ConversionException.
    Parameters.ConversionException e = assertThrows(Parameters.ConversionException.class,
        () -> of("t", "2020-01-02").getAsLocalDate("t"));
    assertInstanceOf(ClassCastException.class, e.getCause());
  }

  @Test
  void splitsStringsIntoArraysAtLineBreaksAndTabs() {
    // The surrounding braces are ignored and the rest splits at the newline and the tab, giving 1,
    // 2, 3 for every numeric type below.
    Parameters params = of("s", "{1\n2\t3}");
    assertArrayEquals(new int[] { 1, 2, 3 }, params.getAsPrimitiveIntArray("s"));
    assertArrayEquals(new long[] { 1, 2, 3 }, params.getAsPrimitiveLongArray("s"));
    assertArrayEquals(new short[] { 1, 2, 3 }, params.getAsPrimitiveShortArray("s"));
    assertArrayEquals(new float[] { 1, 2, 3 }, params.getAsPrimitiveFloatArray("s"));
    assertArrayEquals(new double[] { 1, 2, 3 }, params.getAsPrimitiveDoubleArray("s"));
    assertArrayEquals(new Integer[] { 1, 2, 3 }, params.getAsIntArray("s"));
    assertArrayEquals(new Long[] { 1L, 2L, 3L }, params.getAsLongArray("s"));
    assertArrayEquals(new Short[] { 1, 2, 3 }, params.getAsShortArray("s"));
    assertArrayEquals(new Float[] { 1f, 2f, 3f }, params.getAsFloatArray("s"));
    assertArrayEquals(new Double[] { 1d, 2d, 3d }, params.getAsDoubleArray("s"));
    assertArrayEquals(new BigDecimal[] { BigDecimal.ONE, new BigDecimal("2"), new BigDecimal("3") },
        params.getAsBigDecimalArray("s"));
    // The text "no" reads as false.
    Parameters flags = of("b", "true\tno");
    assertArrayEquals(new boolean[] { true, false }, flags.getAsPrimitiveBooleanArray("b"));
    assertArrayEquals(new Boolean[] { true, false }, flags.getAsBooleanArray("b"));
    // Commas and spaces do not split the text, so each name keeps its comma or space.
    assertArrayEquals(new String[] { "Ann, Lee", "Bo Ek" }, of("s", "Ann, Lee\nBo Ek").getAsStringArray("s"));
  }

  @Test
  void arrayEdgeCases() {
    // Empty text yields one empty-string element, which then fails numeric conversion.
    Parameters empty = of("s", "");
    assertArrayEquals(new String[] { "" }, empty.getAsStringArray("s"));
    assertThrows(Parameters.ConversionException.class, () -> empty.getAsIntArray("s"));
    // One unparsable element makes the whole array conversion fail.
    assertThrows(Parameters.ConversionException.class, () -> of("s", "1\nx").getAsPrimitiveIntArray("s"));
    assertNull(empty.getAsIntArray("absent"));
    Date[] dates = { new Date(0) };
    // A single non-array value comes back as a one-element array, while a stored array keeps its
    // elements.
    assertArrayEquals(dates, of("d", dates[0]).getAsDateArray("d"));
    LocalTime[] times = { LocalTime.NOON };
    assertArrayEquals(times, of("t", times).getAsLocalTimeArray("t"));
    LocalDate[] days = { LocalDate.of(2020, 1, 2) };
    assertArrayEquals(days, of("t", days).getAsLocalDateArray("t"));
    LocalDateTime[] stamps = { days[0].atStartOfDay() };
    assertArrayEquals(stamps, of("t", stamps).getAsLocalDateTimeArray("t"));
  }

  @Test
  void objectArraysAreReturnedAsStoredAndOtherValuesWrapped() {
    Object[] stored = { 1, "x" };
    // A stored Object[] is returned as the same instance; a primitive array, a string or null is
    // wrapped as the only element.
    assertSame(stored, of("o", stored).getAsObjectArray("o"));
    int[] ints = { 1, 2 };
    assertArrayEquals(new Object[] { ints }, of("o", ints).getAsObjectArray("o"));
    assertArrayEquals(new Object[] { "a" }, of("o", "a").getAsObjectArray("o"));
    assertArrayEquals(new Object[] { null }, of("o", null).getAsObjectArray("o"));
  }

  @Test
  void readsJson() {
    Parameters params = Parameters.builder().addParameter("o", "{\"a\": 1}").addParameter("a", "[1, 2]")
        .addParameter("bad", "{\"a\"").build();
    assertEquals(1, params.getAsJSONObject("o").getInt("a"));
    assertEquals(2, params.getAsJSONArray("a").getInt(1));
    // Malformed JSON surfaces as JSONException from both the object getter and the array getter.
    assertThrows(JSONException.class, () -> params.getAsJSONObject("bad"));
    assertThrows(JSONException.class, () -> params.getAsJSONArray("bad"));
  }
}
