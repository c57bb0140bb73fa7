/*
 * Splits CSV input into separators and line ends with 256-bit vector compares, and records the
 * byte offsets of those outside quoted fields. indexSeparators walks the buffer in 64-byte blocks
 * and builds one 64-bit mask each for separators, newlines, quotes and, optionally, backslashes.
 * It gives the quote and escape masks to the inherited inStringBitmask to find the quoted bytes.
 * It then gives the unquoted delimiter positions to extractIndexes. Bytes past the last full block
 * go to processTail, which continues the same destination array and count.
 */
package org.neo4j.importing.sleipnir.csv.simd;

import java.lang.foreign.MemorySegment;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jdk.incubator.vector.ByteVector;
import jdk.incubator.vector.VectorSpecies;

import org.neo4j.importing.sleipnir.csv.Dialect;
import org.neo4j.importing.sleipnir.csv.SWARCsvStream;

/**
 * Vectorised implementation of the 256-bit datapath: each 64-byte block is
 * loaded as two 256-bit halves whose compare masks are combined into one
 * 64-bit mask.
 */
public class SIMD256CsvStream extends SWARCsvStream {

  private static final VectorSpecies<Byte> SIMD32 = ByteVector.SPECIES_256;

  public SIMD256CsvStream( final Dialect dialect ) {
    super( dialect );
  }

  @Override
  public int indexSeparators( final ByteBuffer buffer, final int bufferOffset, final int[] destination ) {
    // Resetting the position first makes the segment span the buffer from index 0 to its limit, so
    // block offsets equal buffer indexes.
    final var input = MemorySegment.ofBuffer( buffer.position( 0 ) );
    final var cm = ByteVector.broadcast( SIMD32, separatorCharacter );
    final var qm = ByteVector.broadcast( SIMD32, quoteCharacter );
    final var nm = ByteVector.broadcast( SIMD32, (byte) '\n' );
    final var em = ByteVector.broadcast( SIMD32, (byte) '\\' );
    int indexesFound = 0;

    final int length = (int) input.byteSize();
    // The mask 63 keeps the remainder mod 64: a length of 200 gives a tail of 8 and 192 bytes, or
    // 3 blocks, for the vector loop.
    final int tail = length & 63;
    final int fullBlocks = length - tail;

    for ( int i = 0; i < fullBlocks; i += 64 ) {
      final var lo = ByteVector.fromMemorySegment( SIMD32, input, i, ByteOrder.LITTLE_ENDIAN );
      final var hi = ByteVector.fromMemorySegment( SIMD32, input, i + 32, ByteOrder.LITTLE_ENDIAN );

      // Each mask has bit k set when byte k of the block matches, so bit order follows byte order.
      final long cmBitmask = getMask( lo, hi, cm );
      final long nmBitmask = getMask( lo, hi, nm );
      final long qmBitmask = getMask( lo, hi, qm );

      final long escaped;
      // With legacy escaping off, no quote is treated as escaped and the backslash compare is
      // skipped.
      if ( legacyStyleEscape ) {
        escaped = nextEscapedBitmask( getMask( lo, hi, em ) );
      } else {
        escaped = 0;
      }
      final long insideString = inStringBitmask( qmBitmask, escaped, cmBitmask | nmBitmask );
      // Only separators and newlines outside quoted regions survive this step.
      final long indexes = ( nmBitmask | cmBitmask ) & ~insideString;

      // The base bufferOffset + i lets extractIndexes record offsets relative to the whole input,
      // not to this buffer. It returns the updated count.
      indexesFound = extractIndexes( destination, indexesFound, bufferOffset + i, indexes );
    }

    // This leaves the buffer positioned at the first byte that the vector loop did not scan.
    buffer.position( fullBlocks );
    return processTail( buffer, bufferOffset, indexesFound, destination );
  }

  private static long getMask( final ByteVector a, final ByteVector b, final ByteVector m ) {
    // The low half fills bits 0 to 31 and the high half bits 32 to 63, so a match at byte 35 lands
    // in high lane 3 and then bit 35.
    return a.eq( m ).toLong() | (b.eq( m ).toLong() << 32);
  }
}
