/*
 * Holds named parameters in a map and reads them back converted to a requested type, using a
 * Commons BeanUtils converter set built for each instance. Values are added through the nested
 * Builder, whose map becomes the instance's storage when build is called. Most getters check that
 * the key exists and then hand the stored value to getConvertValue. Boxed, wrapper-array and JSON
 * getters also pass the result through getTypeCastedConvertValue's checked cast. Library
 * conversion failures and failed casts both surface as the nested unchecked ConversionException,
 * while JSON getters parse the converted text.
 */
package com.zoho.yali.core.state;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.ArrayConverter;
import org.apache.commons.beanutils.converters.BigDecimalConverter;
import org.apache.commons.beanutils.converters.BigIntegerConverter;
import org.apache.commons.beanutils.converters.BooleanConverter;
import org.apache.commons.beanutils.converters.ByteConverter;
import org.apache.commons.beanutils.converters.CalendarConverter;
import org.apache.commons.beanutils.converters.CharacterConverter;
import org.apache.commons.beanutils.converters.DateConverter;
import org.apache.commons.beanutils.converters.DoubleConverter;
import org.apache.commons.beanutils.converters.FloatConverter;
import org.apache.commons.beanutils.converters.IntegerConverter;
import org.apache.commons.beanutils.converters.LongConverter;
import org.apache.commons.beanutils.converters.ShortConverter;
import org.apache.commons.beanutils.converters.StringConverter;
import org.json.JSONArray;
import org.json.JSONObject;

//@formatter:off
/**
 * A map of string keys to values, with getters that convert a value to a primitive, its wrapper,
 * {@link String}, {@link BigDecimal}, {@link Date}, {@link LocalTime}, {@link LocalDate}, {@link LocalDateTime},
 * an array of those, a {@link JSONObject} or a {@link JSONArray}.
 */
 
//@formatter:on
public class Parameters {

  /**
   * Only its getConvertUtils is used by the getters, so this object's converter set decides every
   * conversion.
   */
  BeanUtilsBean beanUtils;

  /**
   * Keys are unique and values may be null; a key mapped to null still counts as present for the
   * containsKey checks below.
   */
  private final Map<String, Object> paramMap;

  /**
   * Converters throw on failure and default arrays to zero length; string values are split into arrays by the
   * custom array converters.
   */
  private Parameters(Map<String, Object> paramMap) {
    // Each instance gets its own ConvertUtilsBean, so the array converters registered below change
    // only this instance and not the library's shared defaults.
    ConvertUtilsBean convertUtils = new ConvertUtilsBean();
    convertUtils.register(true, false, 0);
    // Must run after register, which installs the standard converters, array ones included;
    // registering these afterwards replaces them for the listed classes. Every class listed here
    // has a case in getElementConverter, which throws for any other.
    customizeStringToArrayConverter(convertUtils, String[].class, BigDecimal[].class, BigInteger[].class, boolean[].class,
        Boolean[].class, Byte[].class, byte[].class, Calendar[].class, Character[].class,
        char[].class, Double[].class, double[].class, Float[].class, float[].class, Short[].class,
        short[].class, Date[].class, Integer[].class, int[].class, Long[].class, long[].class);
    // Wraps this converter set so that getConvertUtils returns the customised one.
    beanUtils = new BeanUtilsBean(convertUtils);
    this.paramMap = paramMap;
  }

  /**
   * For each array class, registers a CustomArrayConverter paired with the converter for that
   * class's component type, replacing the array converter register installed.
   */
  private static void customizeStringToArrayConverter(ConvertUtilsBean bean, Class<?>... klasses) {
    for (Class<?> klass : klasses) {
      Converter elementConverter = getElementConverter(klass);

      ArrayConverter converter = new CustomArrayConverter(klass, elementConverter);

      // Characters listed here count as part of an element when the converter splits a string,
      // instead of ending the element.
      converter.setAllowedChars(new char[] { '~', '`', '!', '@', '#', '$', '%', '^', '&',
          '*', '(', ')', '-', '_', '+', '=', '{', '}', '[', ']', '|',
          '\\', '\f', '\r', ' ', '/', ':', ';', '"', '\'', '<', '>', ',', '.',
          '?' });
      bean.register(converter, klass);
    }
  }

  /**
   * Unchecked wrapper thrown in place of the BeanUtils ConversionException and of
   * ClassCastException, so callers of the getters catch one type from this class.
   */
  public static class ConversionException extends RuntimeException {

    public ConversionException(Exception re) {
      super(re);
    }

    public ConversionException(String message) {
      super(message);
    }
  }
	
	/**
	 * Array converter that differs from its superclass only for the empty string.
	 */
	private static class CustomArrayConverter extends ArrayConverter {

		public CustomArrayConverter(Class<?> defaultType, Converter elementConverter) {
			super(defaultType, elementConverter);
		}

		// An empty string becomes a single empty element instead of an empty array
		@Override
		protected Collection<?> convertToCollection(Class<?> type, Object value) {
			Collection<?> superCollection = super.convertToCollection(type, value);
			// Example: for String[], the value "" yields the one-element array {""} instead of {};
			// a non-empty string or a non-string value keeps the superclass result.
			return value.equals("") && superCollection.isEmpty() ? Collections.singletonList("") : superCollection;
		}
	}
	
  /**
   * Matches an array class by its JVM binary name, e.g. "[I" for int[] and "[Ljava.lang.Integer;"
   * for Integer[], and returns a converter for its component type; primitive and wrapper arrays
   * share one converter type.
   */
  private static Converter getElementConverter(Class<?> klass) {
    Converter elementConverter;
    switch (klass.getName()) {
      case "[Ljava.lang.String;":
        elementConverter = new StringConverter();
        break;
      case "[Ljava.lang.Character;":
      case "[C":
        elementConverter = new CharacterConverter();
        break;
      case "[Ljava.lang.Boolean;":
      case "[Z":
        elementConverter = new BooleanConverter();
        break;
      case "[Ljava.lang.Byte;":
      case "[B":
        elementConverter = new ByteConverter();
        break;
      case "[Ljava.lang.Short;":
      case "[S":
        elementConverter = new ShortConverter();
        break;
      case "[Ljava.lang.Integer;":
      case "[I":
        elementConverter = new IntegerConverter();
        break;
      case "[Ljava.lang.Long;":
      case "[J":
        elementConverter = new LongConverter();
        break;
      case "[Ljava.lang.Float;":
      case "[F":
        elementConverter = new FloatConverter();
        break;
      case "[Ljava.lang.Double;":
      case "[D":
        elementConverter = new DoubleConverter();
        break;
      case "[Ljava.math.BigDecimal;":
        elementConverter = new BigDecimalConverter();
        break;
      case "[Ljava.math.BigInteger;":
        elementConverter = new BigIntegerConverter();
        break;
      case "[Ljava.util.Date;":
        elementConverter = new DateConverter();
        break;
      case "[Ljava.util.Calendar;":
        elementConverter = new CalendarConverter();
        break;
      default:
        // Reached for any array class without a case, such as LocalDate[]; adding a class to the
        // constructor's list needs a matching case here, or construction throws.
        throw new RuntimeException();
    }
    return elementConverter;
  }

  /**
   * Returns a new builder.
   */
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {

    /**
     * HashMap allows null values, and a repeated key keeps the last value put.
     */
    private final Map<String, Object> localParamMap = new HashMap<>();

    /**
     * Builds and returns a new instance of parameters.
     */
    public Parameters build() {

      // Passes the builder's own map without copying, so parameters added through this builder
      // after build also appear in every instance it has built.
      return new Parameters(localParamMap);
    }

    /**
     * @throws NullPointerException if paramMap or one of its keys is null.
     */
    public Builder addParameters(@NonNull Map<String, Object> paramMap) {
      // Entries are added one at a time, so keys already present are overwritten by the values in
      // paramMap.
      paramMap.forEach(this::addParameter);
      return this;
    }

    /**
     * @throws NullPointerException if key is null.
     */
    public Builder addParameter(@NonNull String key, Object value) {
      localParamMap.put(key, value);
      return this;
    }

    /**
     * @throws NullPointerException if key is null.
     */
    public Object get(@NonNull String key) {
      // Returns null both for a key never added and for a key added with a null value.
      return localParamMap.get(key);
    }
  }

  /**
   * Returns an unmodifiable view of the {@link Parameters} map.
   */
  public Map<String, Object> map() {
    // The view reads through to the backing map, so later additions through the builder show up in
    // it.
    return Collections.unmodifiableMap(paramMap);
  }

  /**
   * Primitive getters throw IllegalArgumentException for a missing key, unlike the boxed getters
   * below, which return null; a present key is converted by getConvertValue and unboxed by the
   * cast.
   */
  public boolean getAsPrimitiveBoolean(String key) {
    if (paramMap.containsKey(key)) {
      return (boolean) getConvertValue(paramMap.get(key), boolean.class);//@formatter:off
		}
		throw new IllegalArgumentException("View parameter '"+key+"' does not exist");
    //@formatter:on
  }

  /**
   * Same pattern as getAsPrimitiveBoolean; a value that cannot be converted to short surfaces as
   * ConversionException.
   */
  public short getAsPrimitiveShort(String key) {
    if (paramMap.containsKey(key)) {
      return (short) getConvertValue(paramMap.get(key), short.class);//@formatter:off
		}
		throw new IllegalArgumentException("View parameter '"+key+"' does not exist");
    //@formatter:on
  }

  public int getAsPrimitiveInt(String key) {
    if (paramMap.containsKey(key)) {
      return (int) getConvertValue(paramMap.get(key), int.class);//@formatter:off
		}
		throw new IllegalArgumentException("View parameter '"+key+"' does not exist");
    //@formatter:on
  }

  public long getAsPrimitiveLong(String key) {
    if (paramMap.containsKey(key)) {
      return (long) getConvertValue(paramMap.get(key), long.class);//@formatter:off
		}
		throw new IllegalArgumentException("View parameter '"+key+"' does not exist");
    //@formatter:on
  }

  public float getAsPrimitiveFloat(String key) {
    if (paramMap.containsKey(key)) {
      return (float) getConvertValue(paramMap.get(key), float.class);//@formatter:off
		}
		throw new IllegalArgumentException("View parameter '"+key+"' does not exist");
    //@formatter:on
  }

  public double getAsPrimitiveDouble(String key) {
    if (paramMap.containsKey(key)) {
      return (double) getConvertValue(paramMap.get(key), double.class);//@formatter:off
		}
		throw new IllegalArgumentException("View parameter '"+key+"' does not exist");
    //@formatter:on
  }

  /**
   * Converts and then checks the result with Class.cast, so a result of another class becomes
   * ConversionException rather than a ClassCastException at the caller.
   */
  private <T> T getTypeCastedConvertValue(Object value, Class<T> valueType) {
    try {
      return valueType.cast(getConvertValue(value, valueType));
    } catch (ClassCastException re) {
      throw new ConversionException(re);
    }
  }

  /**
   * The BeanUtils exception is rethrown as this class's unchecked ConversionException, with the
   * original kept as the cause.
   */
  private Object getConvertValue(Object value, Class<?> valueType) {
    try {
      return beanUtils.getConvertUtils().convert(value, valueType);
    } catch (org.apache.commons.beanutils.ConversionException re) {
      throw new ConversionException(re);
    }
  }

  /**
   * Boxed getters return null only for a missing key; a present key always goes through
   * conversion, even when its value is null.
   */
  public Boolean getAsBoolean(String key) {
    return !paramMap.containsKey(key) ? null :
        getTypeCastedConvertValue(paramMap.get(key), Boolean.class);

  }

  public Short getAsShort(String key) {
    return !paramMap.containsKey(key) ? null
        : getTypeCastedConvertValue(paramMap.get(key), Short.class);

  }

  public Integer getAsInt(String key) {
    return !paramMap.containsKey(key) ? null
        : getTypeCastedConvertValue(paramMap.get(key), Integer.class);

  }

  public Long getAsLong(String key) {
    return !paramMap.containsKey(key) ? null
        : getTypeCastedConvertValue(paramMap.get(key), Long.class);
  }

  public Float getAsFloat(String key) {
    return !paramMap.containsKey(key) ? null
        : getTypeCastedConvertValue(paramMap.get(key), Float.class);

  }

  public Double getAsDouble(String key) {
    return !paramMap.containsKey(key) ? null
        : getTypeCastedConvertValue(paramMap.get(key), Double.class);

  }

  public BigDecimal getAsBigDecimal(String key) {
    return !paramMap.containsKey(key) ? null
        : getTypeCastedConvertValue(paramMap.get(key), BigDecimal.class);

  }

  /**
   * Also used by the JSON getters, which parse the text it returns.
   */
  public String getAsString(String key) {
    return !paramMap.containsKey(key) ? null
        : getTypeCastedConvertValue(paramMap.get(key), String.class);

  }

  /**
   * Skips both the key check and conversion, so it returns null for a missing key and for a key
   * mapped to null alike; hasKey tells the two apart.
   */
  public Object getAsObject(String key) {
    return paramMap.get(key);
  }

  public Date getAsDate(String key) {
    return !paramMap.containsKey(key) ? null : getTypeCastedConvertValue(paramMap.get(key), Date.class);
  }

  /**
   * The constructor registers no converter of its own for java.time types, so this result must
   * still pass getTypeCastedConvertValue's cast.
   */
  public LocalTime getAsLocalTime(String key) {
    return !paramMap.containsKey(key) ? null : getTypeCastedConvertValue(paramMap.get(key), LocalTime.class);
  }

  public LocalDate getAsLocalDate(String key) {
    return !paramMap.containsKey(key) ? null : getTypeCastedConvertValue(paramMap.get(key), LocalDate.class);
  }

  public LocalDateTime getAsLocalDateTime(String key) {
    return !paramMap.containsKey(key) ? null : getTypeCastedConvertValue(paramMap.get(key), LocalDateTime.class);
  }

  /**
   * Primitive array getters cast the converter's result directly instead of through
   * getTypeCastedConvertValue, so a result of another class throws ClassCastException, not
   * ConversionException.
   */
  public boolean[] getAsPrimitiveBooleanArray(String key) {
    return !paramMap.containsKey(key) ? null : ((boolean[]) getConvertValue(paramMap.get(key), boolean[].class));
  }

  public short[] getAsPrimitiveShortArray(String key) {
    return !paramMap.containsKey(key) ? null : ((short[]) getConvertValue(paramMap.get(key), short[].class));
  }

  public int[] getAsPrimitiveIntArray(String key) {
    return !paramMap.containsKey(key) ? null : ((int[]) getConvertValue(paramMap.get(key), int[].class));
  }

  public long[] getAsPrimitiveLongArray(String key) {
    return !paramMap.containsKey(key) ? null : ((long[]) getConvertValue(paramMap.get(key), long[].class));
  }

  public float[] getAsPrimitiveFloatArray(String key) {
    return !paramMap.containsKey(key) ? null : ((float[]) getConvertValue(paramMap.get(key), float[].class));
  }

  public double[] getAsPrimitiveDoubleArray(String key) {
    return !paramMap.containsKey(key) ? null : ((double[]) getConvertValue(paramMap.get(key), double[].class));
  }

  /**
   * Wrapper array getters use the checked cast, so a mismatched result becomes
   * ConversionException.
   */
  public Boolean[] getAsBooleanArray(String key) {
    return !paramMap.containsKey(key) ? null
        : getTypeCastedConvertValue(paramMap.get(key), Boolean[].class);
  }

  public Short[] getAsShortArray(String key) {
    return !paramMap.containsKey(key) ? null
        : getTypeCastedConvertValue(paramMap.get(key), Short[].class);
  }

  public Integer[] getAsIntArray(String key) {
    return !paramMap.containsKey(key) ? null
        : getTypeCastedConvertValue(paramMap.get(key), Integer[].class);
  }

  public Long[] getAsLongArray(String key) {
    return !paramMap.containsKey(key) ? null
        : getTypeCastedConvertValue(paramMap.get(key), Long[].class);
  }

  public Float[] getAsFloatArray(String key) {
    return !paramMap.containsKey(key) ? null : getTypeCastedConvertValue(paramMap.get(key), Float[].class);
  }

  public Double[] getAsDoubleArray(String key) {
    return !paramMap.containsKey(key) ? null
        : getTypeCastedConvertValue(paramMap.get(key), Double[].class);
  }

  public BigDecimal[] getAsBigDecimalArray(String key) {
    return !paramMap.containsKey(key) ? null
        : getTypeCastedConvertValue(paramMap.get(key), BigDecimal[].class);
  }

  public String[] getAsStringArray(String key) {
    return !paramMap.containsKey(key) ? null
        : getTypeCastedConvertValue(paramMap.get(key), String[].class);
  }

  /**
   * Performs no conversion; unlike the typed array getters, a string value is never split here.
   */
  public Object[] getAsObjectArray(String key) {

    if (!paramMap.containsKey(key)) {
      return null;
    }
    Object value = paramMap.get(key);
    // An Object[] value is returned as is, without a copy, so changing it changes the stored
    // value; anything else is wrapped as one element, e.g. int[] {1, 2} becomes {int[] {1, 2}} and
    // null becomes {null}.
    return value instanceof Object[] ? ((Object[]) value) : new Object[] { value };
  }

  public Date[] getAsDateArray(String key) {
    return !paramMap.containsKey(key) ? null : getTypeCastedConvertValue(paramMap.get(key), Date[].class);
  }

  /**
   * Like getAsLocalTime, the constructor registers no converter of its own for this array type.
   */
  public LocalTime[] getAsLocalTimeArray(String key) {
    return !paramMap.containsKey(key) ? null : getTypeCastedConvertValue(paramMap.get(key), LocalTime[].class);
  }

  public LocalDate[] getAsLocalDateArray(String key) {
    return !paramMap.containsKey(key) ? null : getTypeCastedConvertValue(paramMap.get(key), LocalDate[].class);
  }

  public LocalDateTime[] getAsLocalDateTimeArray(String key) {
    return !paramMap.containsKey(key) ? null : getTypeCastedConvertValue(paramMap.get(key), LocalDateTime[].class);
  }

  public JSONObject getAsJSONObject(String key) {
    // The value is converted to text first and then parsed; text that is not a JSON object makes
    // the org.json constructor throw its own exception, which is not wrapped in
    // ConversionException.
    return !paramMap.containsKey(key) ? null : new JSONObject(getTypeCastedConvertValue(paramMap.get(key), String.class));
  }

  public JSONArray getAsJSONArray(String key) {
    // Same as getAsJSONObject, but the converted text must be a JSON array such as "[1,2]".
    return !paramMap.containsKey(key) ? null : new JSONArray(getTypeCastedConvertValue(paramMap.get(key), String.class));
  }

  public boolean isEmpty() {
    return map().isEmpty();
  }

  /**
   * Returns true for a key mapped to null, which is how callers can tell that case from a missing
   * key.
   */
  public boolean hasKey(String key) {
    return map().containsKey(key);
  }

}
