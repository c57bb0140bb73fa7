/*
 * The CSV dialect a stream scans: the separator byte, the quote byte, and whether a backslash
 * escapes the byte after it (legacy style) on top of doubled quotes.
 */
package org.neo4j.importing.sleipnir.csv;

/**
 * Separator, quote and escape settings handed to every stream a
 * {@link CsvStreamProvider} creates.
 */
public record Dialect( byte separatorCharacter, byte quoteCharacter, boolean legacyStyleEscape ) {
}
