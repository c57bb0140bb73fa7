/*
 * Creates the offset and dual-bitmask streams of one scan implementation, and names that
 * implementation.
 */
package org.neo4j.importing.sleipnir.csv;

/**
 * Factory for the streams of one scan implementation.
 */
public interface CsvStreamProvider {

  OffsetCsvStream create( Dialect dialect );

  DualBitmaskCsvStream createDualBitmask( Dialect dialect );

  String scanName();
}
