/*
 * Tests the provider: the width it picks, the streams it creates and its refusal follow the
 * running JVM's preferred byte species.
 */
package org.neo4j.importing.sleipnir.csv.simd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jdk.incubator.vector.ByteVector;

import org.junit.jupiter.api.Test;

import org.neo4j.importing.sleipnir.csv.Dialect;

/**
 * Width choice of {@link SIMDCsvStreamProvider}.
 */
class SIMDCsvStreamProviderTest {

  @Test
  void picksTheWidthOfThePreferredSpecies() {
    final int bits = ByteVector.SPECIES_PREFERRED.vectorBitSize();
    if ( bits < 256 ) {
      assertThrows( UnsupportedOperationException.class, SIMDCsvStreamProvider::new );
      return;
    }
    final var provider = new SIMDCsvStreamProvider();
    final var dialect = new Dialect( (byte) ',', (byte) '"', false );
    final boolean wide = bits >= 512;
    assertEquals( wide ? "SIMD512" : "SIMD256", provider.scanName() );
    assertEquals( wide ? SIMD512CsvStream.class : SIMD256CsvStream.class, provider.create( dialect ).getClass() );
    assertEquals( wide ? SIMD512DualBitmaskCsvStream.class : SIMD256DualBitmaskCsvStream.class,
        provider.createDualBitmask( dialect ).getClass() );
  }
}
