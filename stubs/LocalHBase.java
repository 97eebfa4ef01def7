// Stand-in for an HBase installation, for trying the program on this machine: starts the real
// HBase in-process (hbase-testing-util's mini cluster, no HDFS) on localhost with ZooKeeper on
// port 2181, loads a mesh text file into a table in the row layout that
// CalculateSimplifiedCoordsMapper reads, and runs until it is stopped (Ctrl-C). Its data goes
// under target/. Run it as the README says:
//   java <the two --add-opens flags> -cp <test class path> stubs/LocalHBase.java TABLE MESHFILE
// Mesh file lines: "row NAME" starts a row, "v ID X Y Z" is a vertex, "t ID N1 N2 N3 N4" a
// tetrahedron of the current row; "#" starts a comment.

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

public class LocalHBase
{
    static final byte[] FAMILY = Bytes.toBytes("f");

    public static void main( String[] args) throws Exception
    {
        if( args.length != 2 )
        {
            System.out.println( "Usage: LocalHBase <table> <meshFile>");
            return;
        }
        System.setProperty( "test.build.data.basedirectory", "target/local-hbase");
        HBaseTestingUtility util = new HBaseTestingUtility();
        util.getConfiguration().set( "hadoop.tmp.dir", "target/local-hbase/hadoop-tmp");
        // no web pages: their servers would unpack into /tmp
        util.getConfiguration().setInt( "hbase.master.info.port", -1);
        util.getConfiguration().setInt( "hbase.regionserver.info.port", -1);
        util.startMiniZKCluster( 1, 2181);
        util.startMiniHBaseCluster();
        Runtime.getRuntime().addShutdownHook( new Thread( () ->
        {
            try
            {
                util.shutdownMiniCluster();
            }
            catch( Exception e)
            {
                System.out.println( "Stopping HBase: " + e);
            }
        }));

        Table table = util.createTable( TableName.valueOf( args[0]), FAMILY);
        Put put = null;
        int rows = 0;
        for( String line : Files.readAllLines( Paths.get( args[1])))
        {
            String[] f = line.trim().split( "\\s+");
            if( f[0].equals( "row") )
            {
                if( put != null )
                    table.put( put);
                put = new Put( Bytes.toBytes( f[1]));
                rows++;
            }
            else if( f[0].equals( "v") )
                put.addColumn( FAMILY, Bytes.add( Bytes.toBytes( "c_"), Bytes.toBytes( Long.parseLong( f[1]))),
                    Bytes.add( Bytes.toBytes( Double.parseDouble( f[2])), Bytes.toBytes( Double.parseDouble( f[3])),
                        Bytes.toBytes( Double.parseDouble( f[4]))));
            else if( f[0].equals( "t") )
                put.addColumn( FAMILY, Bytes.add( Bytes.toBytes( "m_"), Bytes.toBytes( Long.parseLong( f[1]))),
                    Bytes.add( Bytes.add( Bytes.toBytes( Long.parseLong( f[2])), Bytes.toBytes( Long.parseLong( f[3]))),
                        Bytes.add( Bytes.toBytes( Long.parseLong( f[4])), Bytes.toBytes( Long.parseLong( f[5])))));
        }
        if( put != null )
            table.put( put);
        System.out.println( "READY: HBase on localhost:2181, table " + args[0] + " holds " + rows + " rows of " + args[1]);
        Thread.currentThread().join();
    }
}
