/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.xstandalone.commons.shared.sql;

/**
 * The formats values are serialized to: plain text, or SOAP (XML Schema) forms.
 */
public enum RdmSerializerType {
    TXT, SOAP;

    /**
     * @return the key under which a column's value stands in this format: the name itself for
     *         TXT, an XML name for SOAP
     */
    public String escapeName(String columnName) {
        if (this == TXT) {
            return columnName;
        }
        String name = columnName.replaceAll("[^A-Za-z0-9_.-]", "_");
        return name.isEmpty() || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_') ? "_" + name : name;
    }
}
