/*
 * Scans CSV input one 512-bit vector per 64-byte block and writes two masks per block, for
 * unquoted separators and unquoted newlines. indexBitmasks runs the block scan, then appends tail
 * masks for any remainder, then counts rows over every mask written. Quote state moves between
 * blocks through local carry values and between buffers through the inherited prevIterInsideQuote
 * and previousJustifiesQuote fields.
 */
package org.neo4j.importing.sleipnir.csv.simd;

import java.lang.foreign.MemorySegment;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jdk.incubator.vector.ByteVector;
import jdk.incubator.vector.VectorSpecies;

import org.neo4j.importing.sleipnir.csv.Dialect;
import org.neo4j.importing.sleipnir.csv.DualBitmaskCsvStream;
import org.neo4j.importing.sleipnir.csv.SWARUtil;

/**
 * Counterpart to {@link SIMD512CsvStream} for the dual-bitmask datapath: one
 * 512-bit load per 64-byte block, producing two 64-bit masks (separators and
 * row ends) outside quoted regions.
 */
public class SIMD512DualBitmaskCsvStream extends DualBitmaskCsvStream {

  private static final VectorSpecies<Byte> SIMD64 = ByteVector.SPECIES_512;

  public SIMD512DualBitmaskCsvStream( final Dialect dialect ) {
    super( dialect );
  }

  @Override
  public int indexBitmasks( final ByteBuffer buffer, final long[] destination ) {
    final var input = MemorySegment.ofBuffer( buffer.position( 0 ) );
    final int length = (int) input.byteSize();
    final int tail = length & 63;
    final int fullBlocks = length - tail;

    // The tail is appended after the block masks, so its start index comes from scanBlocks.
    int at = scanBlocks( input, fullBlocks, destination );
    if ( tail != 0 ) {
      at = tailMasks( buffer, fullBlocks, tail, destination, at );
    }
    scanned( buffer );
    // The row count covers both block and tail masks, since it uses the final index.
    setRowCount( countRows( destination, at ) );
    return at;
  }

  private int scanBlocks( final MemorySegment input, final int fullBlocks, final long[] destination ) {
    final var cm = ByteVector.broadcast( SIMD64, separatorCharacter );
    final var qm = ByteVector.broadcast( SIMD64, quoteCharacter );
    final var nm = ByteVector.broadcast( SIMD64, (byte) '\n' );
    final var em = ByteVector.broadcast( SIMD64, (byte) '\\' );

    // Loading the fields into locals keeps the per-block loop off the inherited state until the
    // scan ends.
    long carry = prevIterInsideQuote;
    long pendingOpenQuote = previousJustifiesQuote ? 1 : 0;
    int at = 0;

    for ( int i = 0; i < fullBlocks; i += 64 ) {
      final var v = ByteVector.fromMemorySegment( SIMD64, input, i, ByteOrder.LITTLE_ENDIAN );

      final var fieldMask = v.eq( cm ).toLong();

      final var rowMask = v.eq( nm ).toLong();
      final long quoteMask;
      if ( legacyStyleEscape ) {
        // An escaped quote is removed from quoteMask and neither opens nor closes a quoted region.
        quoteMask = v.eq( qm ).toLong() & ~nextEscapedBitmask( v.eq( em ).toLong() );
      } else {
        quoteMask = v.eq( qm ).toLong();
      }
      final long delimiters = fieldMask | rowMask;
      // XOR with a carry of -1 inverts the whole mask when the previous block ended inside quotes.
      long stringMask = SWARUtil.prefixXor( quoteMask ) ^ carry;
      // A quote whose previous byte, or for bit 0 the previous block's last byte, is neither a
      // quote nor a delimiter lands in openQuotes.
      final long openQuotes = quoteMask & ~((quoteMask | delimiters) << 1 | pendingOpenQuote);
      long toggles = quoteMask;

      // Quotes not preceded by a delimiter or quote: recount which quotes toggle the quoted region
      if ( (openQuotes & ~(stringMask ^ quoteMask)) != 0L ) {
        toggles = countedQuotes( quoteMask, openQuotes, carry );
        stringMask = SWARUtil.prefixXor( toggles ) ^ carry;
      }
      // Arithmetic shift turns bit 63 into 0 or -1.
      carry = stringMask >> 63;

      // Bit 63 of the delimiters or counted quotes becomes the next block's 0 or 1 flag.
      pendingOpenQuote = (delimiters | toggles) >>> 63;
      final long unquoted = ~stringMask;
      // Each block yields a field mask then a row mask, so destination grows by two longs per
      // block.
      destination[at++] = fieldMask & unquoted;
      destination[at++] = rowMask & unquoted;
    }

    // Saving state here lets the next buffer's scan resume mid-field.
    prevIterInsideQuote = carry;
    previousJustifiesQuote = pendingOpenQuote != 0;
    return at;
  }
}
