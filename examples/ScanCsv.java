/*
 * Example: scans a CSV file with the streams of SIMDCsvStreamProvider, in consecutive buffers,
 * and prints the scan name, each row's fields as cut by the separator offsets, and the row count
 * of the dual-bitmask stream. Usage: ScanCsv FILE [BUFFER_SIZE] [legacy]
 */
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.neo4j.importing.sleipnir.csv.Dialect;
import org.neo4j.importing.sleipnir.csv.simd.SIMDCsvStreamProvider;

/**
 * Prints a CSV file's rows, fields joined by " | ", then its row count.
 */
public class ScanCsv {

  public static void main( final String[] args ) throws IOException {
    final byte[] data = Files.readAllBytes( Path.of( args[0] ) );
    final int bufferSize = args.length > 1 ? Integer.parseInt( args[1] ) : 65536;
    final boolean legacy = args.length > 2 && args[2].equals( "legacy" );
    final var dialect = new Dialect( (byte) ',', (byte) '"', legacy );
    final var provider = new SIMDCsvStreamProvider();
    final var offsets = provider.create( dialect );
    final var dual = provider.createDualBitmask( dialect );
    final int[] destination = new int[bufferSize];
    final long[] masks = new long[2 * ((bufferSize + 63) / 64)];
    final var row = new StringBuilder();
    long rows = 0;
    int fieldStart = 0;

    System.out.println( provider.scanName() );
    for ( int from = 0; from < data.length; from += bufferSize ) {
      final int length = Math.min( bufferSize, data.length - from );
      final var buffer = ByteBuffer.wrap( data, from, length ).slice();
      final int found = offsets.indexSeparators( buffer, from, destination );
      for ( int i = 0; i < found; i++ ) {
        final int offset = destination[i];
        row.append( new String( data, fieldStart, offset - fieldStart, StandardCharsets.UTF_8 ) );
        fieldStart = offset + 1;
        if ( data[offset] == '\n' ) {
          System.out.println( row );
          row.setLength( 0 );
        } else {
          row.append( " | " );
        }
      }
      // indexBitmasks scans the buffer from index 0 again, whatever its position.
      dual.indexBitmasks( buffer, masks );
      rows += dual.getRowCount();
    }
    // A last row without a newline still has fields to print.
    if ( fieldStart < data.length || !row.isEmpty() ) {
      row.append( new String( data, fieldStart, data.length - fieldStart, StandardCharsets.UTF_8 ) );
      System.out.println( row );
    }
    System.out.println( "rows: " + rows );
  }
}
