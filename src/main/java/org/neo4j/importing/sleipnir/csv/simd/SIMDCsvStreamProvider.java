/*
 * Picks between the 512-bit and 256-bit vector CSV streams once per class load, based on the
 * preferred vector species of the running JVM. The constructor rejects use when neither width is
 * available. Both factory methods then switch on the same chosen width, so every stream they
 * create uses one width.
 */
package org.neo4j.importing.sleipnir.csv.simd;

import jdk.incubator.vector.ByteVector;

import org.neo4j.importing.sleipnir.csv.CsvStreamProvider;
import org.neo4j.importing.sleipnir.csv.Dialect;
import org.neo4j.importing.sleipnir.csv.DualBitmaskCsvStream;
import org.neo4j.importing.sleipnir.csv.OffsetCsvStream;

/**
 * Provides vectorized streams for the widest supported native datapath;
 * construction fails when neither 512-bit nor 256-bit vectors are preferred.
 */
public class SIMDCsvStreamProvider implements CsvStreamProvider {

  /**
   * Supported vector datapath widths.
   */
  enum Width {
    /**
     * SIMD512 is checked first, so it wins whenever both widths qualify.
     */
    SIMD512, SIMD256
  }

  static final Width WIDTH;
  static {
    // Computed once per class load; all instances share this choice.
    WIDTH = nativeWidth();
  }

  // Null when the preferred species is narrower than 256 bits
  private static Width nativeWidth() {
    // A preferred size of 512 bits selects SIMD512 and 256 selects SIMD256. Anything narrower
    // falls through to null.
    final int w = ByteVector.SPECIES_PREFERRED.vectorBitSize();

    if ( w >= ByteVector.SPECIES_512.vectorBitSize() ) return Width.SIMD512;
    if ( w >= ByteVector.SPECIES_256.vectorBitSize() ) return Width.SIMD256;
    return null;
  }

  public SIMDCsvStreamProvider() {
    if ( WIDTH == null )
    {
      // Throwing here keeps the switches below from ever seeing a null WIDTH.
      throw new UnsupportedOperationException( "no native 256-bit datapath" );
    }
  }

  @Override
  public OffsetCsvStream create( final Dialect dialect ) {
    // The arms cover both enum constants, so the switch needs no default.
    return switch ( WIDTH ) {
      case SIMD512 -> new SIMD512CsvStream( dialect );
      case SIMD256 -> new SIMD256CsvStream( dialect );
    };
  }

  @Override
  public DualBitmaskCsvStream createDualBitmask( final Dialect dialect ) {
    return switch ( WIDTH ) {
      case SIMD512 -> new SIMD512DualBitmaskCsvStream( dialect );
      case SIMD256 -> new SIMD256DualBitmaskCsvStream( dialect );
    };
  }

  @Override public String scanName() {
    // Reports the chosen width by its constant name, such as SIMD512.
    return WIDTH.name();
  }
}
