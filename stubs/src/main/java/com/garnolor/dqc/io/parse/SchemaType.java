/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.io.parse;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * XML Schema simple types with their lexical forms: xsd:string as String, xsd:int as Integer,
 * xsd:long as BigInteger, xsd:float as BigDecimal, xsd:boolean as Boolean and xsd:dateTime as
 * Date. Null stays null both ways.
 */
public enum SchemaType {
    XSD_STRING, XSD_INT, XSD_LONG, XSD_FLOAT, XSD_BOOL, XSD_DATETIME;

    public String serializeToString(Object value) {
        if (value == null) {
            return null;
        }
        if (this == XSD_DATETIME) {
            GregorianCalendar c = new GregorianCalendar();
            c.setTime((Date) value);
            return datatypeFactory().newXMLGregorianCalendar(c).toXMLFormat();
        }
        return value.toString();
    }

    /**
     * @throws ParseException when the text is no lexical form of this type
     */
    public Object createInstance(String text) throws ParseException {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        try {
            switch (this) {
            case XSD_INT:
                return Integer.valueOf(t);
            case XSD_LONG:
                return new BigInteger(t);
            case XSD_FLOAT:
                return new BigDecimal(t);
            case XSD_BOOL:
                if (t.equals("true") || t.equals("1")) {
                    return Boolean.TRUE;
                } else if (t.equals("false") || t.equals("0")) {
                    return Boolean.FALSE;
                }
                throw new IllegalArgumentException(t);
            case XSD_DATETIME:
                return datatypeFactory().newXMLGregorianCalendar(t).toGregorianCalendar().getTime();
            default:
                return text;
            }
        } catch (IllegalArgumentException e) {
            throw new ParseException("Not a " + this + " value: '" + text + "'", 0);
        }
    }

    private static DatatypeFactory datatypeFactory() {
        try {
            return DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
