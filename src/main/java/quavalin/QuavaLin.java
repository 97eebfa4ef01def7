package quavalin;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * The program: simplifies the tetrahedral mesh of an HBase table by vertex clustering on a
 * uniform decimation grid, with one MapReduce job, and writes the result as text.
 */
public class QuavaLin 
{
    public static void println( String text)
    {
        System.out.println( text);
    }

    public static String toHexString( byte[] data)
    {
        return Bytes.toHex( data);
    }

    // Hex text of the bytes from start on
    public static String toHexStringStart( byte[] data, int start)
    {
        return Bytes.toHex( data, start, data.length - start);
    }

    public static byte[] fromHexString( String text)
    {
        return Bytes.fromHex( text);
    }
}
