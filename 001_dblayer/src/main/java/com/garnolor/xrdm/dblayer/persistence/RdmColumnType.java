/*
 * Defines the column kinds of the data layer and, for each one, the JDBC read and write strategy,
 * the Java value class, number arithmetic and conversion, and string serializers. Constants built
 * from a PersistenceColumnType hand most work to that type. The three constants built from a class
 * alone override getAccessStrategy with private strategies that store plain strings but hand out
 * CaseCapableString or RdmMNReferencesType values. The numeric helpers first coerce every input to
 * the constant's own number class, and getSerializer chooses between plain-text and XML-schema
 * serializers, most of them shared static instances that map null to an empty string.
 */
package com.garnolor.xrdm.dblayer.persistence;

import com.garnolor.core.persistence.PersistenceColumnType;
import com.garnolor.core.sql.jdbc.IJdbcIOStrategy;
import com.garnolor.core.sql.jdbc.JdbcStringStrategy;
import com.garnolor.dqc.commons.serialize.IStringSerializer;
import com.garnolor.dqc.commons.serialize.StringSerializerFactory;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.ThreadSafeSimpleDateFormat;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.io.parse.SchemaType;
import com.garnolor.xstandalone.commons.shared.sql.CaseCapableString;
import com.garnolor.xstandalone.commons.shared.sql.RdmMNReferencesType;
import com.garnolor.xstandalone.commons.shared.sql.RdmSerializerType;
import com.garnolor.xstandalone.commons.shared.sql.SerializerFormat;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.function.Function;

/**
 * Constants made from a class have a null persistenceType and a null typeSize, while constants
 * made from a PersistenceColumnType have a null typeClass.
 */
public enum RdmColumnType {
	/**
	 * Pure string with changes to case considered.
	 */
	CASE_SENSITIVE_STRING(String.class) {
		@Override
		public IJdbcIOStrategy getAccessStrategy() {
			return CASE_SENSITIVE_STRING_ACCESS_STRATEGY;
		}
	},
	/**
	 * String with changes to case ignored.
	 */
	CASE_INSENSITIVE_STRING(String.class) {
		@Override
		public IJdbcIOStrategy getAccessStrategy() {
			return CASE_INSENSITIVE_STRING_ACCESS_STRATEGY;
		}
	},
	STRING(PersistenceColumnType.STRING, null),
	INTEGER(PersistenceColumnType.INTEGER, null),
	LONG_INTEGER(PersistenceColumnType.LONG_INTEGER, null),
	DATETIME(PersistenceColumnType.DATETIME, null),
	BOOLEAN(PersistenceColumnType.BOOLEAN, null),
	/**
	 * Uses STRING's persistence type and access strategy and differs from STRING only by its
	 * typeSize of -1, the one constant with a non-null size.
	 */
	LONGTEXT(PersistenceColumnType.STRING, -1),
	BIG_INTEGER(PersistenceColumnType.BIG_INTEGER, null),
	/**
	 * Kept as a plain string column, unlike IDS_MNREFERENCES, whose values are id lists.
	 */
	MNREFERENCES(PersistenceColumnType.STRING, null),
	/**
	 * Values are RdmMNReferencesType objects, stored as ids joined by ';'.
	 */
	IDS_MNREFERENCES(String.class) {
		@Override
		public IJdbcIOStrategy getAccessStrategy() {
			return MN_ACCESS_STRATEGY;
		}
	},
	FLOAT(PersistenceColumnType.FLOAT, null),
	BLOB(PersistenceColumnType.BLOB, null);

	private final Class<?> typeClass;
	private final Integer typeSize;
	private final PersistenceColumnType persistenceType;

	private RdmColumnType(PersistenceColumnType persistenceType, Integer typeSize) {
		this.persistenceType = persistenceType;
		this.typeClass = null;
		this.typeSize = typeSize;
	}

	/**
	 * Prefers the class given to the constructor, so CASE_SENSITIVE_STRING gives String.class and
	 * INTEGER gives whatever PersistenceColumnType.INTEGER reports.
	 */
	public Class<?> getPersistenceType() {
		if (typeClass != null) {
			return typeClass;
		}

		return persistenceType.getTypeClass();
	}

	public Integer getTypeSize() {
		return typeSize;
	}

	public IJdbcIOStrategy getAccessStrategy() {
		return persistenceType.getAccessStrategy();
	}

	private RdmColumnType(Class<?> typeClass) {
		this.typeClass = typeClass;
		this.persistenceType = null;
		this.typeSize = null;
	}

	/**
	 * Unlike getPersistenceType, this returns null for every constant built from a
	 * PersistenceColumnType.
	 */
	public Class<?> getTypeClass() {
		return typeClass;
	}

	/***************************************
	 * Access strategies for special types *
	 ***************************************/
	private static RdmMNReferencesTypeAccessStrategy MN_ACCESS_STRATEGY = new RdmMNReferencesTypeAccessStrategy();

	/**
	 * The strategy stores caseSensitive = false, and its reads pass the inverted flag, true, to
	 * CaseCapableString.
	 */
	private static RdmStringTypeAccessStrategy CASE_INSENSITIVE_STRING_ACCESS_STRATEGY = new RdmStringTypeAccessStrategy(false);

	private static RdmStringTypeAccessStrategy CASE_SENSITIVE_STRING_ACCESS_STRATEGY = new RdmStringTypeAccessStrategy(true);

	/**
	 * Wraps the STRING column strategy: reads wrap non-null strings in CaseCapableString, and
	 * writes unwrap them to their canonical value.
	 */
	private static class RdmStringTypeAccessStrategy implements IJdbcIOStrategy {
		private final boolean caseSensitive;

		RdmStringTypeAccessStrategy(boolean caseSensitive) {
			this.caseSensitive = caseSensitive;
		}

		private final IJdbcIOStrategy stringjdbcStrategy = PersistenceColumnType.STRING.getAccessStrategy();

		@Override
		public int getSqlType() {
			return stringjdbcStrategy.getSqlType();
		}

		@Override
		public Object fromResultSet(int index, ResultSet rs) throws SQLException {
			// A null column value stays null instead of becoming an empty CaseCapableString.
			String stringObject = (String) stringjdbcStrategy.fromResultSet(index, rs);

			if (stringObject == null) {
				return null;
			}

			return new CaseCapableString(stringObject, !caseSensitive);
		}

		@Override
		public void toSqlStatement(int index, Object o, PreparedStatement statement) throws SQLException {
			// A non-null value must be a CaseCapableString, or the cast throws ClassCastException
			// before anything is bound.
			stringjdbcStrategy.toSqlStatement(index, o == null ? null : ((CaseCapableString) o).getCanonicalValue(), statement);
		}

		@Override
		public Object fromSqlStatement(int index, CallableStatement statement) throws SQLException {
			String stringObject = (String) stringjdbcStrategy.fromSqlStatement(index, statement);
			return stringObject == null ? null : new CaseCapableString(stringObject, !caseSensitive);
		}
	}

	/**
	 * Stores an RdmMNReferencesType in a string column as its ids joined by ';', so ids 3 and 17
	 * are stored as "3;17".
	 */
	private static class RdmMNReferencesTypeAccessStrategy implements IJdbcIOStrategy {
		@Override
		public int getSqlType() {
			return JdbcStringStrategy.INSTANCE.getSqlType();
		}

		@Override
		public Object fromResultSet(int index, ResultSet rs) throws SQLException {
			return this.deserialize((String) JdbcStringStrategy.INSTANCE.fromResultSet(index, rs));
		}

		private Object deserialize(String referencesStr) {
			// Null and empty text both read as null, so an empty id list, which is written as "",
			// comes back as null.
			if ("".equals(referencesStr) || referencesStr == null) {
				return null;
			}

			Collection<Long> ids = new ArrayList<>();

			// A single non-numeric part makes the whole value null; "3;x" gives null, not a list
			// holding 3.
			try {
				for (String idStr : StringUtil.split(referencesStr, ';')) {
					ids.add(Long.parseLong(idStr));
				}
			} catch (NumberFormatException e) {
				return null;
			}

			return new RdmMNReferencesType(ids);
		}

		@Override
		public void toSqlStatement(int index, Object o, PreparedStatement statement) throws SQLException {
			AssertUtil.assertTrue(o == null || o instanceof RdmMNReferencesType, "Internal error.");

			String refsStr;

			if (o == null) {
				refsStr = null;
			} else {
				refsStr = this.serialize((RdmMNReferencesType) o);
			}

			JdbcStringStrategy.INSTANCE.toSqlStatement(index, refsStr, statement);
		}

		/**
		 * The first flag keeps a separator from appearing before the first id; an empty list gives
		 * "".
		 */
		private String serialize(RdmMNReferencesType o) {
			StringBuilder b = new StringBuilder();
			boolean first = true;
			for (Long id : o.getIds()) {
				if (first) {
					first = false;
				} else {
					b.append(';');
				}

				b.append(id);
			}

			return b.toString();
		}

		@Override
		public Object fromSqlStatement(int index, CallableStatement statement) throws SQLException {
			return this.deserialize((String) JdbcStringStrategy.INSTANCE.fromSqlStatement(index, statement));
		}
	}

	/**
	 * Only STRING, LONGTEXT and MNREFERENCES have STRING as their persistence type, so only those
	 * turn "" into null; every other value is returned unchanged.
	 */
	public Object normalizeValue(Object value) {
		if (PersistenceColumnType.STRING.equals(this.persistenceType)) {
			if ("".equals(value) == true) {
				value = null;
			}
		}

		return value;
	}

	/**
	 * Lists the four constants that next, sum and convertNumber can handle.
	 */
	public boolean isNumber() {
		switch (this) {
		case BIG_INTEGER:
		case FLOAT:
		case INTEGER:
		case LONG_INTEGER:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Both inputs are first coerced to this constant's class, and a null side yields the other
	 * side. For INTEGER, next(5L, 2.7) coerces 2.7 to 2 and 5L to 5 and returns 7; non-numeric
	 * constants always return null.
	 */
	public Number next(Number v, Number inc) {
		if (isNumber() == false) {
			return null;
		}

		inc = convertNumber(inc);
		v = convertNumber(v);

		if (v == null) {
			return inc;
		} else if (inc == null) {
			return v;
		} else {
			// Integer and long sums wrap around on overflow, as Java addition does.
			return sum(v, inc);
		}
	}

	/**
	 * Expects inputs already coerced by convertNumber; any other class fails its cast with
	 * ClassCastException.
	 */
	private Number sum(Number a, Number b) {		
		if (a == null || b == null) {
			return null;
		}

		switch (this) {
		case BIG_INTEGER: {
			BigInteger ca = (BigInteger) a;
			BigInteger cb = (BigInteger) b;
			return ca.add(cb);
		}

		case FLOAT: {
			BigDecimal ca = (BigDecimal) a;
			BigDecimal cb = (BigDecimal) b;
			return ca.add(cb);
		}

		case INTEGER: {
			Integer ca = (Integer) a;
			Integer cb = (Integer) b;
			return ca + cb;
		}

		case LONG_INTEGER: {
			Long ca = (Long) a;
			Long cb = (Long) b;
			return ca + cb;
		}

		default:
			return null;
		}
	}

	/**
	 * Null returns null before the type check; otherwise only INTEGER and LONG_INTEGER succeed,
	 * and the numeric BIG_INTEGER and FLOAT constants throw IllegalStateException too.
	 */
	public Long convertToLong(Object value) {
		if (value == null) {
			return null;
		}

		switch (this) {
		case INTEGER: {
			Integer i = (Integer) value;
			return i.longValue();
		}

		case LONG_INTEGER: {
			return (Long) value;
		}

		default:
			throw new IllegalStateException("Internal error.");
		}
	}

	/**
	 * Handles all four numeric constants, with the precision of double, so very large BigInteger
	 * or BigDecimal values are rounded.
	 */
	public Double convertToDouble(Object value) {
		if (value == null) {
			return null;
		}

		switch (this) {
		case BIG_INTEGER: {
			BigInteger i = (BigInteger) value;
			return i.doubleValue();
		}

		case FLOAT: {
			BigDecimal j = (BigDecimal) value;
			return j.doubleValue();
		}

		case INTEGER: {
			Integer in = (Integer) value;
			return in.doubleValue();
		}

		case LONG_INTEGER: {
			Long l = (Long) value;
			return l.doubleValue();
		}

		default:
			throw new IllegalStateException("Internal error.");
		}
	}

	/**
	 * Coerces to this constant's number class. For FLOAT, Integer 3 becomes
	 * BigDecimal.valueOf(3.0); for BIG_INTEGER, BigDecimal 2.9 goes through longValue to
	 * BigInteger 2; for INTEGER, a long outside the int range is cut down by intValue.
	 */
	private Number convertNumber(Number n) {
		if (n == null) {
			return null;
		}

		switch (this) {
		case BIG_INTEGER: {
			if (n instanceof BigInteger) {
				return n;
			} else {
				return BigInteger.valueOf(n.longValue());
			}
		}

		case FLOAT:
			if (n instanceof BigDecimal) {
				return n;
			} else {
				return BigDecimal.valueOf(n.doubleValue());
			}

		case INTEGER:
			if (n instanceof Integer) {
				return n;
			} else {
				return n.intValue();
			}

		case LONG_INTEGER:
			if (n instanceof Long) {
				return n;
			} else {
				return n.longValue();
			}

		default:
			return null;
		}
	}
	
	/**
	 * A two-way conversion between a value type and its encoded form.
	 */
	interface ICodec<T, R> {
		R encode(T value);

		T decode(R value);
	}
	
	/**
	 * Date codec using the given format, or the US date format when no format is given.
	 */
	private static class DateCodec implements ICodec<Date, String> {
		final Function<Date, String> serializer;
		final Function<String, Date> deserializer;

		
		/**
		 * A blank or null format falls back to the DateUtil US-date helpers. Otherwise one
		 * ThreadSafeSimpleDateFormat does both directions, and a ParseException is rethrown as
		 * WrappingRuntimeException.
		 */
		private DateCodec(String format) {
			if (StringUtil.trimToNull(format) == null) {
				this.serializer = DateUtil::formatUsDate;
				this.deserializer = DateUtil::parseUsDate;
			} else {
				DateFormat dateFormat = new ThreadSafeSimpleDateFormat(format);
				this.deserializer = (value) -> {
					// Blank input such as "  " decodes to null without calling the parser.
					if (StringUtil.trimToNull(value) == null) {
						return null;
					}
					try {
						return dateFormat.parse(value);
					} catch (ParseException e) {
						throw new WrappingRuntimeException(e);
					}
				};
				
				this.serializer = dateFormat::format;
			}
		}
		

		@Override
		public String encode(Date value) {
			return serializer.apply(value);
		}

		@Override
		public Date decode(String value) {
			return deserializer.apply(value);
		}

	}

	/***********************
	 * Serializers section *
	 ***********************/
	public IStringSerializer getSerializer(RdmSerializerType serializerType, SerializerFormat options) {		
		// TXT selects the plain-text serializers; any other serializer type, null included, takes
		// the second branch with its XML-schema serializers.
		if (RdmSerializerType.TXT.equals(serializerType)) {			
			switch (this) {
			case BIG_INTEGER:
				return BIG_INTEGER_SERIALIZER;
			case FLOAT:
				return FLOAT_SERIALIZER;
			case INTEGER:
				return INTEGER_SERIALIZER;
			case LONG_INTEGER:
				return LONG_SERIALIZER;
			case CASE_INSENSITIVE_STRING:
			case CASE_SENSITIVE_STRING:				
				// Builds a new serializer on every call; the constant decides whether the values
				// ignore case.
				return createCaseCapableSerializer(this);
			case STRING:
				return StringSerializerFactory.getSerializer(String.class);
			case IDS_MNREFERENCES:
				return IDS_MNREFERENCE_SERIALIZER;
			case BOOLEAN:
				return BOOLEAN_SERIALIZER;
			case DATETIME:				
				// Builds a new serializer and codec on every call, taking the date format from
				// options; null options mean the US date format.
				return new IStringSerializer() {
					
					final ICodec<Date,String> codec = new DateCodec(options != null ? options.getDateFormat() : null);
					
					@Override
					public Object deserialize(String input) {						
						return codec.decode(input);
					}
					
					@Override
					public String serialize(Object object) {						
						return codec.encode((Date) object);
					}
				};				
			// Handled as a plain string here, while IDS_MNREFERENCES uses the id-list serializer
			// in both branches.
			case MNREFERENCES:
				return StringSerializerFactory.getSerializer(String.class);
			default:
				// LONGTEXT and BLOB have no case in either branch and end up here.
				throw new IllegalStateException("Unkown type '" + this + "'. Internal error.");
			}
		} else {
			switch (this) {
			case BIG_INTEGER:
				return SOAP_BIG_INTEGER_SERIALIZER;
			case FLOAT:
				return SOAP_FLOAT_SERIALIZER;
			case INTEGER:
				return SOAP_INTEGER_SERIALIZER;
			case LONG_INTEGER:
				return SOAP_LONG_SERIALIZER;
			case CASE_INSENSITIVE_STRING:
			case CASE_SENSITIVE_STRING:				
				return createCaseCapableSerializer(this);
			case STRING:
				return SOAP_STRING_SERIALIZER;
			case IDS_MNREFERENCES:
				return IDS_MNREFERENCE_SERIALIZER;
			case BOOLEAN:
				return SOAP_BOOLEAN_SERIALIZER;
			case DATETIME:
				return SOAP_DATETIME_SERIALIZER;
			case MNREFERENCES:
				return SOAP_STRING_SERIALIZER;
			default:
				throw new IllegalStateException("Unkown type '" + this + "'. Internal error.");
			}
		}
	}

	/**
	 * Not wrapped in NullAwareStringSerializer, so serializing null gives null rather than "", and
	 * empty input gives null. Only CASE_INSENSITIVE_STRING passes true as the case flag.
	 */
	private static IStringSerializer createCaseCapableSerializer(RdmColumnType type) {
		return new IStringSerializer() {
			@Override
			public String serialize(Object object) {
				if (object == null) {
					return null;
				}

				return ((CaseCapableString) object).getCanonicalValue();
			}

			@Override
			public Object deserialize(String input) {
				if (input == null || "".equals(input)) {
					return null;
				}

				return new CaseCapableString(input, CASE_INSENSITIVE_STRING.equals(type));
			}
		};
	}

	/**
	 * Maps a null object to "" and "" back to null, so a null value survives the round trip; null
	 * input is still handed to the delegate on deserialize.
	 */
	private static class NullAwareStringSerializer implements IStringSerializer {
		private final IStringSerializer delegate;

		NullAwareStringSerializer(IStringSerializer delegate) {
			this.delegate = delegate;
		}

		@Override
		public String serialize(Object object) {
			if (object == null) {
				return "";
			}

			return delegate.serialize(object);
		}

		@Override
		public Object deserialize(String input) {
			if ("".equals(input)) {
				return null;
			}

			return delegate.deserialize(input);
		}
	}

	/**
	 * These static fields are set after the enum constants exist, which works because
	 * getSerializer reads them only when it is called.
	 */
	private static final IStringSerializer SOAP_FLOAT_SERIALIZER = createSerializer(SchemaType.XSD_FLOAT);
	private static final IStringSerializer SOAP_BOOLEAN_SERIALIZER = createSerializer(SchemaType.XSD_BOOL);
	private static final IStringSerializer SOAP_DATETIME_SERIALIZER = createSerializer(SchemaType.XSD_DATETIME);
	/**
	 * The XSD_LONG serializer works with BigInteger, so a Long is widened before writing and
	 * narrowed with longValue after reading; a value outside the long range keeps only its low
	 * bits.
	 */
	private static final IStringSerializer SOAP_LONG_SERIALIZER = new IStringSerializer() {

		private final IStringSerializer bigIntegerSerializer = createSerializer(SchemaType.XSD_LONG);

		@Override
		public String serialize(Object object) {
			BigInteger convertedToLong = object == null ? null : BigInteger.valueOf((Long) object);
			return bigIntegerSerializer.serialize(convertedToLong);
		}

		@Override
		public Object deserialize(String input) {
			Object deserializedToBigInteger = bigIntegerSerializer.deserialize(input);
			if (deserializedToBigInteger == null) {
				return null;
			}

			return ((BigInteger) deserializedToBigInteger).longValue();
		}
	};
	/**
	 * Shares the XSD_LONG schema with SOAP_LONG_SERIALIZER but keeps BigInteger values as they
	 * are.
	 */
	private static final IStringSerializer SOAP_BIG_INTEGER_SERIALIZER = createSerializer(SchemaType.XSD_LONG);
	private static final IStringSerializer SOAP_STRING_SERIALIZER = createSerializer(SchemaType.XSD_STRING);
	private static final IStringSerializer SOAP_INTEGER_SERIALIZER = createSerializer(SchemaType.XSD_INT);

	private static final IStringSerializer INTEGER_SERIALIZER = new NullAwareStringSerializer(StringSerializerFactory
			.getSerializer(Integer.class));
	private static final IStringSerializer BIG_INTEGER_SERIALIZER = new NullAwareStringSerializer(StringSerializerFactory
			.getSerializer(BigInteger.class));
	private static final IStringSerializer FLOAT_SERIALIZER = new NullAwareStringSerializer(StringSerializerFactory
			.getSerializer(BigDecimal.class));
	private static final IStringSerializer BOOLEAN_SERIALIZER = new NullAwareStringSerializer(StringSerializerFactory
			.getSerializer(Boolean.class));
	private static final IStringSerializer LONG_SERIALIZER = new NullAwareStringSerializer(StringSerializerFactory
			.getSerializer(Long.class));
	/**
	 * Splitting on ';' skips non-numeric ids one at a time and collects the rest into a HashSet,
	 * so "5;x;5;2" gives the ids 5 and 2, without duplicates and without order. The access
	 * strategy's deserialize returns null for any bad id instead. Serializing relies on
	 * RdmMNReferencesType.toString.
	 */
	private static final IStringSerializer IDS_MNREFERENCE_SERIALIZER = new NullAwareStringSerializer(new IStringSerializer() {
		@Override
		public String serialize(Object object) {
			return object.toString();
		}

		@Override
		public Object deserialize(String input) {
			Collection<Long> ids = new HashSet<>();
			for (String id : input.split(";")) {
				try {
					ids.add(Long.parseLong(id));
				} catch (NumberFormatException e) {
					// ignore the id
				}
			}
			return new RdmMNReferencesType(ids);
		}
	});

	/**
	 * Parse failures surface as an unchecked RuntimeException that wraps the ParseException.
	 */
	private static IStringSerializer createSerializer(final SchemaType type) {
		// wrap the serializer so it uses empty string for null
		return new NullAwareStringSerializer(new IStringSerializer() {
			@Override
			public String serialize(Object object) {
				return type.serializeToString(object);
			}

			@Override
			public Object deserialize(String input) {
				try {
					return type.createInstance(input);
				} catch (ParseException e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/**
	 * True for four constants; LONGTEXT and IDS_MNREFERENCES give false.
	 */
	public boolean isString() {
		switch (this) {
			case CASE_INSENSITIVE_STRING:
			case CASE_SENSITIVE_STRING:
			case STRING:
			case MNREFERENCES:
				return true;
			default:
				return false;
		}
	}
}
