/*
 * Converts the request text held in a PropertyValue into a typed object and stores it with
 * setObject, returning false when a check fails. Each nested class handles one target type and is
 * exposed as a shared constant. The nested classes shown hold no fields, so one instance can serve
 * every call. The check helpers, delC, toDate and the number-error handler are inherited from
 * PropertyValueParser. Most parsers replace the stored object, but TextConvertibleParser updates
 * the object the PropertyValue already holds.
 */
package nga.servlet.dsp.parser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import nga.model.UpdatableByText;
import nga.servlet.ErrorInfo;
import nga.servlet.config.PropertyInfo;
import nga.util.FormatUtil;

/**
 * プロパティ値パーサーのコレクションです
 */
public class PropertyValueParserCollection {
    /** 文字列のパーサー */
    public static final PropertyValueParser FOR_STRING=new StringPropertyParser();
    /**　文字のパーサー */
    public static final PropertyValueParser FOR_CHARACTOR=new CharactorPropertyParser();
    /** 論理値のパーサー */
    public static final PropertyValueParser FOR_BOOLEAN=new BooleanPropertyParser();
    /** int型数値のパーサー */
    public static final PropertyValueParser FOR_INTEGER=new IntegerPropertyParser();
    /** long型数値のパーサー */
    public static final PropertyValueParser FOR_LONG=new LongPropertyParser();
    /** short型数値のパーサー */
    public static final PropertyValueParser FOR_SHORT=new ShortPropertyParser();
    /** byte型数値のパーサー */
    public static final PropertyValueParser FOR_BYTE=new BytePropertyParser();
    /** float型数値のパーサー */
    public static final PropertyValueParser FOR_FLOAT=new FloatPropertyParser();
    /** double型数値のパーサー */
    public static final PropertyValueParser FOR_DOUBLE=new DoublePropertyParser();
    /** BigDecimal型数値のパーサー */
    public static final PropertyValueParser FOR_BIGDECIMAL=new BigDecimalPropertyParser();
    /** BigInteger型数値のパーサー */
    public static final PropertyValueParser FOR_BIGINTEGER=new BigIntegerPropertyParser();
    /** 日付型値のパーサー */
    public static final PropertyValueParser FOR_DATE=new DatePropertyParser();
    /** SQL日付型値のパーサー */
    public static final PropertyValueParser FOR_SQLDATE=new SqlDatePropertyParser();
    /** SQL時間型値のパーサー */
    public static final PropertyValueParser FOR_SQLTIME=new SqlTimePropertyParser();
    /** SQLタイムスタンプ型値のパーサー */
    public static final PropertyValueParser FOR_SQLTIMESTAMP=new SqlTimestampPropertyParser();
    /** テキストコンバータブル型値のパーサー */
    public static final PropertyValueParser FOR_TEXTCONVERTIBLE=new TextConvertibleParser();


    /**
     * The required check runs before anything else, so a required empty value fails while an
     * optional one is stored as null. The length, byte-length and character-type checks then run
     * in that order. The first one that fails ends parsing without calling setObject.
     */
    public static class StringPropertyParser extends PropertyValueParser {
        public boolean parse(PropertyValue pv) {
            if (!checkRequired(pv)) {
                return false;
            }
            String value=pv.getValue();
            if (value==null || value.length()==0) {
                pv.setObject(null);
                return true;
            }
            if (!checkLength(pv)) {
                return false;
            }
            if (!checkByteLength(pv)) {
                return false;
            }
            if (!checkCharType(pv)) {
                return false;
            }
            pv.setObject(value);
            return true;
        }
    }

    public static class CharactorPropertyParser extends PropertyValueParser {
        public boolean parse(PropertyValue pv) {
            if (!checkRequired(pv)) {
                return false;
            }
            String value=pv.getValue();
            if (value==null || value.length()==0) {
                pv.setObject(null);
                return true;
            }
            if (!checkCharType(pv)) {
                return false;
            }
            // Only the first character is kept, so "xyz" is stored as 'x'. Unlike the string
            // parser, no length checks run first.
            pv.setObject(value.charAt(0));
            return true;
        }
    }

    /**
     * Makes no required check and never returns false. A missing value (null) becomes FALSE.
     * Boolean.valueOf gives TRUE only for "true" in any letter case, so "yes", "1" or "" all give
     * FALSE.
     */
    public static class BooleanPropertyParser extends PropertyValueParser {
            public boolean parse(PropertyValue pv) {
                String value=pv.getValue();
                if (value==null) {
                    pv.setObject(Boolean.FALSE);
                    return true;
                }
                pv.setObject(Boolean.valueOf(value));
                return true;
            }
    }

    /**
     * All the numeric parsers share this pattern. The text returned by delC is what gets
     * converted, while checkNum validates the PropertyValue itself. checkNum runs inside the try,
     * so a NumberFormatException from it or from the conversion both go to
     * handleNumberFormatException. A null from delC stores null.
     */
    public static class IntegerPropertyParser extends PropertyValueParser {
            public boolean parse(PropertyValue pv) {
                String value=pv.getValue();
                String s=delC(value);
                try {
                    if (!checkNum(pv)) {
                        return false;
                    }
                    // Text that is out of range, such as "3000000000", makes new Integer throw and
                    // is reported the same way as malformed text.
                    pv.setObject(s!=null?new Integer(s):null);
                    return true;
                }
                catch (NumberFormatException e) {
                    return handleNumberFormatException(pv);
                }
            }
    }

    public static class LongPropertyParser extends PropertyValueParser {
            public boolean parse(PropertyValue pv) {
                String value=pv.getValue();
                String s=delC(value);
                try {
                    if (!checkNum(pv)) {
                        return false;
                    }
                    pv.setObject(s!=null?new Long(s):null);
                    return true;
                }
                catch (NumberFormatException e) {
                    return handleNumberFormatException(pv);
                }
            }
    }

    public static class ShortPropertyParser extends PropertyValueParser {
            public boolean parse(PropertyValue pv) {
                String value=pv.getValue();
                String s=delC(value);
                try {
                    if (!checkNum(pv)) {
                        return false;
                    }
                    // new Short rejects anything outside -32768 to 32767, so "40000" is reported
                    // as a format error.
                    pv.setObject(s!=null?new Short(s):null);
                    return true;
                }
                catch (NumberFormatException e) {
                    return handleNumberFormatException(pv);
                }
            }
    }

    public static class BytePropertyParser extends PropertyValueParser {
            public boolean parse(PropertyValue pv) {
                String value=pv.getValue();
                String s=delC(value);
                try {
                    if (!checkNum(pv)) {
                        return false;
                    }
                    // new Byte accepts only -128 to 127, so "200" is reported as a format error.
                    pv.setObject(s!=null?new Byte(s):null);
                    return true;
                }
                catch (NumberFormatException e) {
                    return handleNumberFormatException(pv);
                }
            }
    }

    public static class FloatPropertyParser extends PropertyValueParser {
            public boolean parse(PropertyValue pv) {
                String value=pv.getValue();
                String s=delC(value);
                try {
                    if (!checkNum(pv)) {
                        return false;
                    }
                    // Floating-point parsing does not throw on overflow: "1e50" is beyond float
                    // range and is stored as Infinity instead of failing.
                    pv.setObject(s!=null?new Float(s):null);
                    return true;
                }
                catch (NumberFormatException e) {
                    return handleNumberFormatException(pv);
                }
            }
    }

    public static class DoublePropertyParser extends PropertyValueParser {
            public boolean parse(PropertyValue pv) {
                String value=pv.getValue();
                String s=delC(value);
                try {
                    if (!checkNum(pv)) {
                        return false;
                    }
                    // As with float, "1e999" is stored as Infinity rather than reported.
                    pv.setObject(s!=null?new Double(s):null);
                    return true;
                }
                catch (NumberFormatException e) {
                    return handleNumberFormatException(pv);
                }
            }
    }

    public static class BigDecimalPropertyParser extends PropertyValueParser {
            public boolean parse(PropertyValue pv) {
                String value=pv.getValue();
                String s=delC(value);
                try {
                    if (!checkNum(pv)) {
                        return false;
                    }
                    // BigDecimal keeps the exact digits and scale, so "1.50" stays 1.50, and
                    // exponent text such as "1.5E3" is accepted.
                    pv.setObject(s!=null?new BigDecimal(s):null);
                    return true;
                }
                catch (NumberFormatException e) {
                    return handleNumberFormatException(pv);
                }
            }
    }

    public static class BigIntegerPropertyParser extends PropertyValueParser {
            public boolean parse(PropertyValue pv) {
                String value=pv.getValue();
                String s=delC(value);
                try {
                    if (!checkNum(pv)) {
                        return false;
                    }
                    // BigInteger accepts only whole numbers, so "1.0" throws and is reported as a
                    // format error.
                    pv.setObject(s!=null ? new BigInteger(s):null);
                    return true;
                }
                catch (NumberFormatException e) {
                    return handleNumberFormatException(pv);
                }
            }
    }

    public static class DatePropertyParser extends PropertyValueParser {
            public boolean parse(PropertyValue pv) {
                // The date pattern is the resource text under "f_date". toDate leaves its result
                // in the PropertyValue's object, and the SQL parsers below read that object back.
                return toDate(pv,pv.getResourceText("f_date"));
            }
    }

    public static class SqlDatePropertyParser extends PropertyValueParser {
            public boolean parse(PropertyValue pv) {
                if (toDate(pv,pv.getResourceText("f_date"))) {
                    // This runs only when toDate succeeded, so a failed parse never reaches the
                    // cast. The Date left by toDate is replaced with the result of
                    // FormatUtil.toDate.
                    pv.setObject(FormatUtil.toDate((Date)pv.getObject()));
                    return true;
                }
                return false;
            }
    }

    public static class SqlTimePropertyParser extends PropertyValueParser {
            public boolean parse(PropertyValue pv) {
                // Same steps as the SQL date parser, but with the "f_time" pattern and
                // FormatUtil.toTime.
                if (toDate(pv,pv.getResourceText("f_time"))) {
                    pv.setObject(FormatUtil.toTime((Date)pv.getObject()));
                    return true;
                }
                return false;
            }
    }

    public static class SqlTimestampPropertyParser extends PropertyValueParser {
            public boolean parse(PropertyValue pv) {
                // Uses the "f_timestamp" pattern, then FormatUtil.toTimestamp.
                if (toDate(pv,pv.getResourceText("f_timestamp"))) {
                    pv.setObject(FormatUtil.toTimestamp((Date)pv.getObject()));
                    return true;
                }
                return false;
            }
    }

    /**
     * This parser never calls setObject. It passes the text to the object the PropertyValue
     * already holds, which must be an UpdatableByText or the cast fails. When the text is empty or
     * missing and the required check has passed, that object is left untouched.
     */
    public static class TextConvertibleParser extends PropertyValueParser {
        public boolean parse(PropertyValue pv) {
            if (!checkRequired(pv)) {
                return false;
            }
            String value=pv.getValue();
            if (value==null || value.length()==0) {
                return true;
            }
            try {
                ((UpdatableByText)pv.getObject()).update(value);
                return true;
            }
            catch (ParseException e) {
                // A ParseException is reported under the property name, with the rejected text.
                // The key ending in 2 is used when a label is configured, so the label can appear
                // in the message; otherwise the key ending in 1 is used.
                PropertyInfo constraints=pv.getPropertyInfo();
                ErrorInfo errorInfo=pv.getErrorInfo();
                String name=pv.getName();
                String label=getLabel(constraints);
                if (label!=null) {
                    errorInfo.add(name,value,"m_cannot_text_convert2",value,label);
                }
                else {
                    errorInfo.add(name,value,"m_cannot_text_convert1",value);
                }
                return false;
            }
        }
    }

}
