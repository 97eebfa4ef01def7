/*
 * Runs the whole program end to end. Each test writes mesh rows into its own table on one mini
 * HBase cluster shared by the class, calls QuavaLin.main with text arguments, and parses
 * part-r-00000 back into cell points and simplified tetrahedra. In family f, a row holds a column
 * "c_" plus the vertex id with three doubles, and a column "m_" plus the element id with four node
 * ids.
 */
package quavalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs QuavaLin.main as a user would, against HBase started in-process on localhost:2181, and
 * reads the output folder back with the fromString methods.
 */
public class QuavaLinJobTest
{
    static HBaseTestingUtility _util = new HBaseTestingUtility();
    static final byte[] FAMILY = Bytes.toBytes("f");

    @BeforeClass
    public static void startHBase() throws Exception
    {
        // main builds its configuration with HBaseConfiguration.create, which by default looks for
        // ZooKeeper on localhost port 2181, so the test cluster is pinned to that port.
        _util.startMiniZKCluster(1, 2181);
        _util.startMiniHBaseCluster();
    }

    @AfterClass
    public static void stopHBase() throws Exception
    {
        _util.shutdownMiniCluster();
    }

    // vertices: {id, x, y, z}; tetrahedra: {element id, n1, n2, n3, n4}
    static void putRow( Table table, String row, double[][] vertices, long[][] tetrahedra) throws Exception
    {
        // Bytes.toBytes writes each long and double as eight big-endian bytes. A vertex value is
        // therefore 24 bytes holding x, y and z, and a tetrahedron value is 32 bytes holding four
        // node ids.
        Put put = new Put( Bytes.toBytes(row));
        for( double[] v : vertices)
            put.addColumn( FAMILY, Bytes.add( Bytes.toBytes("c_"), Bytes.toBytes((long)v[0])),
                Bytes.add( Bytes.toBytes(v[1]), Bytes.toBytes(v[2]), Bytes.toBytes(v[3])));
        for( long[] t : tetrahedra)
            put.addColumn( FAMILY, Bytes.add( Bytes.toBytes("m_"), Bytes.toBytes(t[0])),
                Bytes.add( Bytes.add( Bytes.toBytes(t[1]), Bytes.toBytes(t[2])),
                    Bytes.add( Bytes.toBytes(t[3]), Bytes.toBytes(t[4]))));
        table.put( put);
    }

    // Runs the program and reads its output: cell id -> point, and the tetrahedra
    static Map<Long, Point3D> run( String table, String box, String params, Set<MR_SimplifiedTetrahedron> tetrahedra)
        throws Exception
    {
        // FileOutputFormat rejects an existing folder, so the name carries the table and the
        // parameters: "1;" + 3.0 gives weighted1_3.0, and the second run gives weighted1_1.
        File out = new File( "target/job-test/" + table + params.replace(';', '_'));
        QuavaLin.main( new String[] { table, box, params, out.getPath() });
        Map<Long, Point3D> cells = new HashMap<Long, Point3D>();
        // With no reducer count set, Hadoop runs one reduce task, so this one file holds the whole
        // output.
        for( String line : Files.readAllLines( new File( out, "part-r-00000").toPath()))
        {
            String[] fields = line.split("\t");
            MR_CombinedCellAndElementKeys key = new MR_CombinedCellAndElementKeys();
            Point3D p = new Point3D();
            assertTrue( key.fromString( fields[0]) && p.fromString( fields[1]));
            // put must return null, so each cell id is written once, and add must return true, so
            // no tetrahedron is written twice; the point on a tetrahedron line is parsed but not
            // kept.
            if( key.isCellID() )
                assertEquals( null, cells.put( key._cellID, p));
            else
                assertTrue( tetrahedra.add( key._element));
        }
        return cells;
    }

    static void assertPoint( double x, double y, double z, Point3D p)
    {
        assertEquals( x, p._x, 1e-9);
        assertEquals( y, p._y, 1e-9);
        assertEquals( z, p._z, 1e-9);
    }

    @Test
    public void simplifiesMeshOfTwoRows() throws Exception
    {
        // Grid 2 over the box 0..4: cell id i + 2j + 4k, with the cell edge at 2
        Table table = _util.createTable( TableName.valueOf("twoRows"), FAMILY);
        // Vertex 1 at (1,1,1) falls in cell 0, vertex 2 in cell 1, vertex 3 in cell 2 and vertex 4
        // in cell 4.
        double[][] shared = { {1, 1,1,1}, {2, 3,1,1}, {3, 1,3,1}, {4, 1,1,3} };
        putRow( table, "a", shared, new long[][] { {10, 1,2,3,4} });
        // Row b adds vertex 5 at (1.5,1,1) in cell 0 and vertex 6 at (3,3,3) in cell 7, so element
        // 11 maps to cells 0, 1, 2 and 7.
        putRow( table, "b", new double[][] { shared[0], shared[1], shared[2], shared[3], {5, 1.5,1,1}, {6, 3,3,3} },
            new long[][] { {10, 1,2,3,4}, {11, 5,2,3,6}, {12, 1,5,2,6} });

        Set<MR_SimplifiedTetrahedron> tetrahedra = new HashSet<MR_SimplifiedTetrahedron>();
        Map<Long, Point3D> cells = run( "twoRows", "0;0;0;4;4;4", "2;1", tetrahedra);

        assertEquals( 5, cells.size());
        // vertex 1 stands in both rows, so it counts twice beside vertex 5
        assertPoint( 3.5/3, 1, 1, cells.get(0L));
        assertPoint( 3, 1, 1, cells.get(1L));
        assertPoint( 1, 3, 1, cells.get(2L));
        assertPoint( 1, 1, 3, cells.get(4L));
        assertPoint( 3, 3, 3, cells.get(7L));
        // element 10 is written once though both rows hold it; element 12 has two vertices in cell 0
        assertEquals( 2, tetrahedra.size());
        // The argument order here need not match the output, since tetrahedron equality ignores
        // node order.
        assertTrue( tetrahedra.contains( new MR_SimplifiedTetrahedron( 4, 2, 1, 0)));
        assertTrue( tetrahedra.contains( new MR_SimplifiedTetrahedron( 0, 1, 2, 7)));
    }

    @Test
    public void boundaryVerticesWeighTheirCell() throws Exception
    {
        // A tetrahedron cut into four around the inner vertex 5, all in the one cell of grid 1
        Table table = _util.createTable( TableName.valueOf("weighted"), FAMILY);
        putRow( table, "a", new double[][] { {1, 0,0,0}, {2, 4,0,0}, {3, 0,4,0}, {4, 0,0,4}, {5, 0.5,0.5,0.5} },
            new long[][] { {1, 1,2,3,5}, {2, 1,2,4,5}, {3, 1,3,4,5}, {4, 2,3,4,5} });

        Set<MR_SimplifiedTetrahedron> tetrahedra = new HashSet<MR_SimplifiedTetrahedron>();
        double w = 3;
        Map<Long, Point3D> cells = run( "weighted", "0;0;0;4;4;4", "1;" + w, tetrahedra);
        // Vertices 1 to 4 lie on the outer faces and vertex 5 inside. With weight w, each
        // coordinate sum is 4w + 0.5 over a total weight of 4w + 1; for w = 3 that is 12.5/13.
        double c = (w*4 + 0.5) / (4*w + 1);
        assertPoint( c, c, c, cells.get(0L));
        assertEquals( 1, cells.size());
        // All four nodes of every tetrahedron fall in cell 0, so none survives.
        assertEquals( 0, tetrahedra.size());

        cells = run( "weighted", "0;0;0;4;4;4", "1;1", tetrahedra);
        // With weight 1 the result is 4.5/5 = 0.9, each vertex counted once even though it stands
        // in several tetrahedra.
        assertPoint( 0.9, 0.9, 0.9, cells.get(0L));
    }

    @Test
    public void malformedBoxRunsNoJob() throws Exception
    {
        File out = new File( "target/job-test/malformed");
        QuavaLin.main( new String[] { "twoRows", "0;0;4;4;4", "2;1", out.getPath() });
        // A five-number box fails Box.fromString, so main returns before any job exists and the
        // folder never appears.
        assertFalse( out.exists());
    }
}
