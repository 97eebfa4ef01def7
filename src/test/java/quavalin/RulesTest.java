/*
 * Checks, without a cluster, the rules the job rests on: Box text and scaling, DecimationGrid cell
 * ids, text and Writable round trips of the shuffle keys and values, order-free tetrahedron
 * equality, Point4D averaging, parameter parsing and the mapper's boundary of a row. writableCopy
 * serializes an object and reads it into a fresh one, as Hadoop does when it moves keys and values
 * between tasks.
 */
package quavalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.Writable;
import org.junit.Test;

/**
 * The rules that the simplification job rests on: text forms, scaling, the grid, the keys and
 * values of the shuffle and the boundary of a row.
 */
public class RulesTest
{
    static void assertPoint( double x, double y, double z, Point3D p)
    {
        assertEquals( x, p._x, 1e-12);
        assertEquals( y, p._y, 1e-12);
        assertEquals( z, p._z, 1e-12);
    }

    @Test
    public void boxTextForm()
    {
        Box box = new Box();
        // Even with the corners given high first, "4;5;6;1;2;3" gives min (1,2,3) and max (4,5,6).
        assertTrue( box.fromString( "4;5;6;1;2;3"));
        assertPoint( 1, 2, 3, box._min);
        assertPoint( 4, 5, 6, box._max);

        Box copy = new Box();
        // QuavaLin passes the box to the tasks in this toString form, so it must read back
        // unchanged.
        assertTrue( copy.fromString( box.toString()));
        assertPoint( 1, 2, 3, copy._min);
        assertPoint( 4, 5, 6, copy._max);

        // Four numbers are xmin;ymin;xmax;ymax, and both corners get z 0.
        assertTrue( box.fromString( "1;2;3;4"));
        assertPoint( 1, 2, 0, box._min);
        assertPoint( 3, 4, 0, box._max);

        assertFalse( new Box().fromString( "1;2;3;4;5"));
        assertFalse( new Box().fromString( "1;2;3;4;5;6;7"));
    }

    @Test
    public void scalePointMapsTheCentredCubeOntoMinusOneToOne()
    {
        // diagonal (4,2,2): the centred cube is (0,-1,-1)..(4,3,3), centre (2,1,1), half side 2
        Box box = new Box( new Point3D( 0, 0, 0), new Point3D( 4, 2, 2));
        box.defineScaleData();
        Point3D p = new Point3D( 4, 2, 0.5);
        // The longest side is 4, so the cube is centred at (2,1,1) with half side 2, and (4,2,0.5)
        // scales to ((4-2)/2, (2-1)/2, (0.5-1)/2) = (1, 0.5, -0.25).
        Point3D scaled = box.scalePoint( p);
        assertPoint( 1, 0.5, -0.25, scaled);
        assertPoint( 4, 2, 0.5, box.scalePointBack( scaled));
    }

    @Test
    public void gridClusterId()
    {
        DecimationGrid grid = new DecimationGrid( new Box( new Point3D( -1, -1, -1), new Point3D( 1, 1, 1)), 10, 10, 10);
        // With ten cells of side 0.2 per axis and id i + 10j + 100k, the coordinates -0.75, -0.45
        // and -0.35 give i 1, j 2 and k 3, hence 321.
        assertEquals( 321, grid.get_cluster_id( new Point3D( -0.75, -0.45, -0.35)));
        // The max corner falls in the last cell, 999, and (2,0,0), outside the box, gets 0.
        assertEquals( 999, grid.get_cluster_id( new Point3D( 1, 1, 1)));
        assertEquals( 0, grid.get_cluster_id( new Point3D( 2, 0, 0)));
    }

    static <T extends Writable> T writableCopy( T from, T to) throws Exception
    {
        DataOutputBuffer out = new DataOutputBuffer();
        from.write( out);
        DataInputBuffer in = new DataInputBuffer();
        // getLength bounds the read, because the buffer's array can be longer than the bytes
        // written.
        in.reset( out.getData(), out.getLength());
        to.readFields( in);
        return to;
    }

    @Test
    public void textAndWritableFormsRoundTrip() throws Exception
    {
        // An id above 32 bits checks that the whole long survives.
        MR_CombinedCellAndElementKeys cell = new MR_CombinedCellAndElementKeys( 0x123456789aL);
        MR_CombinedCellAndElementKeys tetra = new MR_CombinedCellAndElementKeys( new MR_SimplifiedTetrahedron( 7, 3, 9, 1));
        for( MR_CombinedCellAndElementKeys key : Arrays.asList( cell, tetra))
        {
            MR_CombinedCellAndElementKeys read = new MR_CombinedCellAndElementKeys();
            assertTrue( read.fromString( key.toString()));
            assertEquals( key, read);
            assertEquals( key.toString(), read.toString());
            assertEquals( key.toString(), writableCopy( key, new MR_CombinedCellAndElementKeys()).toString());
        }
        // The cell id appears zero-padded to sixteen hex digits at the end of the text.
        assertEquals( "00000001000000123456789a", cell.toString());

        MR_CellInfo info = new MR_CellInfo( 42, 1.5, -2, 3.25, 4);
        MR_CellInfo readInfo = new MR_CellInfo();
        assertTrue( readInfo.fromString( info.toString()));
        assertEquals( info, readInfo);
        assertEquals( info, writableCopy( info, new MR_CellInfo()));
        // Text too short for an MR_CellInfo is refused.
        assertFalse( readInfo.fromString( "00"));

        Point3D p = new Point3D( 1.5, -2, 3.25);
        Point3D readP = new Point3D();
        assertTrue( readP.fromString( p.toString()));
        assertTrue( p.equal( readP));
        assertTrue( p.equal( writableCopy( p, new Point3D())));
        // Each coordinate is written as the sixteen hex digits of its IEEE 754 bits, so the text
        // round-trips exactly and equal can compare exactly.
        assertEquals( "3ff8000000000000c000000000000000400a000000000000", p.toString());
    }

    @Test
    public void tetrahedraAreEqualWhateverTheirNodeOrder()
    {
        MR_SimplifiedTetrahedron a = new MR_SimplifiedTetrahedron( 7, 3, 9, 1);
        MR_SimplifiedTetrahedron b = new MR_SimplifiedTetrahedron( 1, 9, 3, 7);
        // Equality, an equal hash and compareTo 0 are all needed so that the same tetrahedron from
        // two rows meets as one key and one set member.
        assertEquals( a, b);
        assertEquals( a.hashCode(), b.hashCode());
        assertEquals( 0, a.compareTo( b));
        assertNotEquals( a, new MR_SimplifiedTetrahedron( 1, 9, 3, 8));
    }

    @Test
    public void normalizeWAveragesTheWeightedSum()
    {
        Point4D p = new Point4D();
        p.set( 2, 4, 6, 1);
        // (2,4,6,1) plus (1,2,3,1) gives (3,6,9,2), and dividing by w = 2 gives (1.5,3,4.5,1);
        // these values are exact in binary, hence tolerance 0.
        p.accumulate( 1, 2, 3, 1);
        p.normalizeW();
        assertEquals( 1.5, p._x, 0);
        assertEquals( 3, p._y, 0);
        assertEquals( 4.5, p._z, 0);
        assertEquals( 1, p._w, 0);
    }

    @Test
    public void simplificationParametersFromString()
    {
        SimplificationParameters params = new SimplificationParameters();
        assertTrue( params.fromString( "16;2.5"));
        assertEquals( 16, params._gridSize);
        assertEquals( 2.5, params._boundaryWeight, 0);

        // Each rejected text leaves the fields as they were: in "16;y" the double fails before
        // either field is set.
        for( String wrong : new String[] { null, "16", "16;1;2", "x;1", "16;y" })
            assertFalse( wrong, params.fromString( wrong));
        assertEquals( 16, params._gridSize);
        assertEquals( 2.5, params._boundaryWeight, 0);
    }

    @Test
    public void partialBoundaryLeavesOutTheInnerVertex()
    {
        // One tetrahedron 1,2,3,4 cut into four around the inner vertex 5
        CalculateSimplifiedCoordsMapper mapper = new CalculateSimplifiedCoordsMapper();
        mapper._tetrahedra = new ArrayList<long[]>( Arrays.asList( new long[] {1,2,3,5},
            new long[] {4,2,1,5}, new long[] {1,3,4,5}, new long[] {2,3,4,5}));
        // Every face containing 5 lies in two of the four tetrahedra and each outer face in only
        // one, so the boundary is nodes 1 to 4; {4,2,1,5} lists its nodes in another order.
        assertEquals( new HashSet<Long>( Arrays.asList( 1L, 2L, 3L, 4L)), mapper.calculatePartialBoundary());
    }
}
