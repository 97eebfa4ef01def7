/*
 * Simplifies a tetrahedral mesh stored in HBase by vertex clustering on a uniform grid. Each input
 * row holds vertex cells, whose qualifier starts with 'c', and tetrahedron cells, whose qualifier
 * starts with 'm'. map reads the shared bounding cube and parameters, then collects the row's
 * vertices and tetrahedra. It finds the nodes on the row's outer faces so they can get an extra
 * weight, and sums each vertex's scaled weighted coordinates into its grid cell. It writes one
 * record per cell, then every tetrahedron whose four vertices fall into four different cells,
 * keyed by those cell ids.
 */
package quavalin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;

class  CalculateSimplifiedCoordsMapper  extends  TableMapper< MR_CombinedCellAndElementKeys,  MR_CellInfo> 
{		    
    // new Vertices
    HashMap< Long, MR_CellInfo >        _cells ;                        // All new cells in the mapper
    /**
     * Maps each original vertex id to the grid cell it falls into; tetrahedra are rewritten
     * through it.
     */
    HashMap< Long, Long >               _oldNewVertexIDsMap;                   // translation between old ID and new (cell ID)
    
    // Original vertices and elements of the mapper
    ArrayList<long[]>                    _tetrahedra;
    ArrayList<MeshNode>                 _vertices;
    /**
     * Holds the row's boundary node ids only between the boundary pass and vertex accumulation;
     * set to null right after.
     */
    HashSet<Long>                       _listBoundaryNodes;

    // Simplification parameters
    static boolean                      _use_hashmap = true;
    /**
     * Static, yet reassigned from the configuration at the start of each map call.
     */
    static boolean                      _use_boundary_weight = false;
    SimplificationParameters            _simplificationParameters = new SimplificationParameters();
    
    Box                                 _boundingCube = new Box();
    DecimationGrid                      _grid = new DecimationGrid();

    /**
     * The vertex id is the 8 bytes right after the first '_', read big-endian. For a qualifier
     * 'c', '_', then eight id bytes, idx becomes 2 and the id is read from bytes 2 to 9. Without
     * '_', or with fewer than 8 bytes after it, the result is -1.
     */
    long getVertexIDfromQualifier( byte[] qual)
    {
    	int idx = 0;
    	for( idx=0; idx<qual.length; idx++)
    	{
    	    if( qual[idx]=='_' )
    	    {
        		idx++;
        		break;
    	    }
    	}
            
        long vertexID = -1;
        if( qual.length - idx >= Bytes.SIZEOF_LONG )
        {
			vertexID = Bytes.toLong( qual, idx);
        }
        return vertexID;	    
    }   

    /**
     * Vertices are scaled into the bounding cube first, because the grid was built over the scaled
     * box in map.
     */
    void accumulateVertexToDecimationGridAndStoreNewID( Point3D   vertex, long oldID)
    {
        Point3D scaledVertex = _boundingCube.scalePoint( vertex);
	long clusterID = _grid.get_cluster_id( scaledVertex);

	// A weight above 1 on boundary nodes pulls the cell's average toward them, since each cell
	// holds both the weighted coordinate sum and the weight total.
	double weight = 1;
        if( _use_boundary_weight && _listBoundaryNodes.contains(oldID) ) 
	{
	    weight = _simplificationParameters._boundaryWeight;
        }
	
	// update accumulated information
	MR_CellInfo contents = _cells.get(clusterID);
	if( contents == null )
	{
            // Each cell keeps x*w, y*w, z*w and w. A vertex scaled to (0.5,0,0) with weight 2
            // contributes (1,0,0,2).
            contents = new MR_CellInfo( clusterID , 
                scaledVertex._x*weight, scaledVertex._y*weight, scaledVertex._z*weight, weight);
	    _cells.put(clusterID, contents);
	}
	else
	{
            contents.accumulateInfo( scaledVertex._x*weight, scaledVertex._y*weight, scaledVertex._z*weight, weight);
	}
	
	// Add vertex translation to current used vertices
	Long newID = _oldNewVertexIDsMap.get(oldID);
        // If the same vertex id appears twice, its first cell assignment is kept, though its
        // coordinates are accumulated again.
        if( newID == null )
        {
	    _oldNewVertexIDsMap.put( oldID, clusterID);
	}    
    }

    Point3D getCoordinatesFromValue( Cell value)
    {
    	Point3D coords = new Point3D( -1,-1,-1);
	// The constant false turns off the qualifier and length checks, so the value is decoded
	// without validation.
	final boolean debug = false;
	
	if(debug)
	{
	    // check first we are reading coordinate values
	    byte[] qual = CellUtil.cloneQualifier(value);
	    String qual_str = new String(qual);
	    if( qual[0] != 'c' )
	    {
		QuavaLin.println( "ERROR getCoordinatesFromValue: wrong qualifier: " +qual_str );
	    	return coords;
	    }
	}
	
	byte[] raw_xyz = CellUtil.cloneValue( value);
	if( debug && raw_xyz.length != 24 )
	{
	    QuavaLin.println( "ERROR getCoordinatesFromValue: wrong value length 24 != " +raw_xyz.length );
	    return coords;
	}
	
	// The three coordinates are consecutive 8-byte big-endian doubles at offsets 0, 8 and 16.
	double x = Bytes.toDouble( raw_xyz);
	double y = Bytes.toDouble( raw_xyz, 8);
	double z = Bytes.toDouble( raw_xyz, 16);
	coords.set( x,y,z);		

	return coords;
    }
    
    long[] getConnectivityFromValue( Cell value)
    {
	long[] nodes = new long[4];
	final boolean debug = false;
	
	if( debug )
	{
            // check first we are reading element connectivities
            byte[] qual = CellUtil.cloneQualifier(value);
            String qual_str = new String(qual);
	    if( qual_str.charAt(0) != 'm' )
	    {
		QuavaLin.println( "ERROR getConnectivityFromValue: wrong qualifier: " +qual_str );
	    	return nodes;
	    }
	}
	
	byte[] raw_lst_nodes = CellUtil.cloneValue( value);
	if( debug && raw_lst_nodes.length != 32 )
	{
	    QuavaLin.println( "ERROR getConnectivityFromValue: wrong value length 32 != " +raw_lst_nodes.length );
	    return nodes;
	}
	
	// Four node ids are stored as consecutive 8-byte longs at offsets 0, 8, 16 and 24.
	nodes[0] = Bytes.toLong( raw_lst_nodes);
	nodes[1] = Bytes.toLong( raw_lst_nodes, 8);
	nodes[2] = Bytes.toLong( raw_lst_nodes, 16);
	nodes[3] = Bytes.toLong( raw_lst_nodes, 24);

	return nodes;
    }

    /**
     * Adds the four triangular faces of one tetrahedron and counts how often each occurs. A face
     * shared by two tetrahedra only matches if MR_BoundaryTriangle's equals and hashCode treat the
     * two node orders given here as the same face.
     */
    void addTetrahedronFacesToHash( HashMap<MR_BoundaryTriangle, Integer> trianglesMap,
	long[] tetrahedronNodes)
    {
	MR_BoundaryTriangle tri = new MR_BoundaryTriangle( tetrahedronNodes[0],
	    tetrahedronNodes[1], tetrahedronNodes[2]);
	// put returns the old count, and null on first sight; when one existed, the count is rewritten
	// as that count plus one.
	Integer prev = trianglesMap.put( tri, 1);
	if( prev != null )
            trianglesMap.put( tri, prev+1);
	    
	tri = new MR_BoundaryTriangle( tetrahedronNodes[1],
	    tetrahedronNodes[0], tetrahedronNodes[3]);
	prev = trianglesMap.put( tri, 1);
	if( prev != null )
            trianglesMap.put( tri, prev+1);

	tri = new MR_BoundaryTriangle( tetrahedronNodes[2],
	    tetrahedronNodes[1], tetrahedronNodes[3]);
	prev = trianglesMap.put( tri, 1);
	if( prev != null )
            trianglesMap.put( tri, prev+1);

	tri = new MR_BoundaryTriangle( tetrahedronNodes[3],
	    tetrahedronNodes[0], tetrahedronNodes[2]);
	prev = trianglesMap.put( tri, 1);
	if( prev != null )
            trianglesMap.put( tri, prev+1);
    }
    
    /**
     * A face seen once belongs to a single tetrahedron in this row, so its nodes lie on the
     * boundary of the row's piece of the mesh. Faces shared with tetrahedra in other rows also
     * count as boundary here.
     */
    HashSet<Long>			calculatePartialBoundary()
    {    
        HashSet<Long>						ret = new HashSet<Long>();
        HashMap<MR_BoundaryTriangle, Integer>	trianglesMap;

	// Very large initial capacity and a 0.9 load factor; the table is allocated in full on every
	// call.
	trianglesMap = new HashMap<MR_BoundaryTriangle, Integer>( 67108864, (float)0.9);

        Integer         val;
        MR_BoundaryTriangle   tri;
        
        // Create an array of not repeated triangles
        for( long[] tetrahedron : _tetrahedra)
        {		
		addTetrahedronFacesToHash( trianglesMap, tetrahedron);
	}
        
	int unique = 0;
	int repeated = 0;
        
        // Iterate hashmap and check if each triangle appears only once
        Iterator<Map.Entry<MR_BoundaryTriangle, Integer>> it = trianglesMap.entrySet().iterator();
        
        while( it.hasNext() )
        {
            Map.Entry<MR_BoundaryTriangle, Integer> pair = it.next();
            val = pair.getValue();

            if( val.equals(1) )
            {
                tri = pair.getKey();
                
                // The set removes duplicates, so a node on several boundary faces is stored once.
                ret.add( tri._n1_org);
                ret.add( tri._n2_org);
                ret.add( tri._n3_org);
		
		unique++;
            }
	    else	
	    {
	    	repeated++;
	    }
        }
	    
        return  ret;
    }    


    @Override
    public  void map(ImmutableBytesWritable  row_key, Result  value,
                    Context  context)
            throws InterruptedException, IOException 
    {
	// Initialize params:
        _simplificationParameters.fromString( context.getConfiguration().get("simplificationParameters"));
        _boundingCube.fromString(context.getConfiguration().get("boundingCube"));
	_boundingCube.defineScaleData();
        
        // The grid spans the scaled image of the bounding box, the same space that
        // accumulateVertexToDecimationGridAndStoreNewID places vertices in.
        Point3D minScaled = _boundingCube.scalePoint( _boundingCube._min);
        Point3D maxScaled = _boundingCube.scalePoint( _boundingCube._max);
        
        Box     scaledBox = new Box( minScaled, maxScaled);
        // One grid size is used for all three axes.
        _grid.set( scaledBox, _simplificationParameters._gridSize, _simplificationParameters._gridSize, _simplificationParameters._gridSize);

	// Boundary weighting only applies when the weight exceeds 1; a weight of 1 or less changes
	// nothing.
	_use_boundary_weight = _simplificationParameters._boundaryWeight > 1;
        
        boolean                     write_output=false;
                    
        // An empty row fails this first advance, so nothing is written for it.
        if( value.advance() ) 			// Read first element to check if it is a vertex
        {	
            // Clear data from mapper:
            if( _use_hashmap )
            {
                // Per-row state is rebuilt here, so no cells or id mappings carry over between
                // rows.
                _cells = new HashMap< Long, MR_CellInfo >();
            }

            _tetrahedra = new ArrayList<long[]>();
            _vertices = new ArrayList<MeshNode>();
            _oldNewVertexIDsMap = new HashMap< Long, Long >();

            // Check first element read
            {
                // The first cell is decoded the same way as the loop below, by the first qualifier
                // byte.
                byte[]  qual = CellUtil.cloneQualifier( value.current());
		long vertexID;
		
                if( qual[0] == 'c' )
                {
                    vertexID = getVertexIDfromQualifier( qual);
                    
                    Point3D coords = getCoordinatesFromValue( value.current());
        		    
                    MeshNode meshNode = new MeshNode( vertexID, coords);		
                    _vertices.add( meshNode);
                }
                else if( qual[0] == 'm' )
                {
                    long[] tetrahedron = getConnectivityFromValue( value.current());
                    _tetrahedra.add( tetrahedron);
                }
                else
                {
                    QuavaLin.println( "ERROR  wrong qualifier: " +  new String(qual) );
                }

                // We have data to process, so write out
                write_output = true;
                
                // Read rest of row
                while( value.advance() )
                {
                    qual = CellUtil.cloneQualifier( value.current());
                    if( qual[0] == 'c' )
                    {
                        vertexID = getVertexIDfromQualifier( qual);

                        Point3D coords = getCoordinatesFromValue( value.current());

                        MeshNode meshNode = new MeshNode( vertexID, coords);		
                        _vertices.add( meshNode);
                    }
		    else if( qual[0] == 'm' )
		    {
                        long[] tetrahedron = getConnectivityFromValue( value.current());
			_tetrahedra.add( tetrahedron);
		    }
		    else
		    {
                        QuavaLin.println( "ERROR  wrong qualifier: " + new String(qual) );
		    }				                
                }
            }

            // Calculate boundary:
            _listBoundaryNodes = calculatePartialBoundary();

            // Accumulate coordinates in decimation grid:
            for( MeshNode vertex : _vertices)
            {
                accumulateVertexToDecimationGridAndStoreNewID( vertex._p, vertex._id);
            }

            // Free memory as soon as possible:
            _vertices = null;
            _listBoundaryNodes = null;
            
            // Write out vertices:
            if( write_output )
            {
                int     numUsedCells = 0;
                // Each cell record carries only this row's partial sums; the combiner and reducer
                // add up sums for the same cell id coming from other rows.
                if( _cells != null )
                {
                    for( Map.Entry<Long, MR_CellInfo> pair : _cells.entrySet())
                    {
                        MR_CellInfo                 cellInfo = pair.getValue();
                        MR_CombinedCellAndElementKeys   key = new MR_CombinedCellAndElementKeys( pair.getKey());

			context.write( key, cellInfo);
                        
                        numUsedCells++;
                    }
                }
            }
            
            // Free memory
            _cells = null;
            
            // Write out element only if they do not collapse
            {
                long[] newTetraNodes = new long[4];
                MR_CellInfo disp_dummy_val = new MR_CellInfo( -1,0,0,0,0);

                // Each original node id is replaced by its cell id. If two nodes share a cell,
                // e.g. cells (5,5,7,9), the tetrahedron collapses and is dropped.
                for( long[] tetra : _tetrahedra)
                {
                    newTetraNodes[0] = _oldNewVertexIDsMap.get( tetra[0]);
                    newTetraNodes[1] = _oldNewVertexIDsMap.get( tetra[1]);
                    newTetraNodes[2] = _oldNewVertexIDsMap.get( tetra[2]);
                    newTetraNodes[3] = _oldNewVertexIDsMap.get( tetra[3]);

                    boolean	colapsed = false;
                    if( newTetraNodes[0]==newTetraNodes[1])
                        colapsed = true;	
                    else if( newTetraNodes[0]==newTetraNodes[2])
                        colapsed = true;	
                    else if( newTetraNodes[0]==newTetraNodes[3] )
                        colapsed = true;	
                    else if( newTetraNodes[1]==newTetraNodes[2] )
                        colapsed = true;	
                    else if( newTetraNodes[1]==newTetraNodes[3] )
                        colapsed = true;	
                    else if( newTetraNodes[2]==newTetraNodes[3] )
                        colapsed = true;	

                    if( !colapsed )
                    {
                        // Write out
                        MR_SimplifiedTetrahedron simpTetra = new MR_SimplifiedTetrahedron( newTetraNodes);
                        MR_CombinedCellAndElementKeys key 
                                = new MR_CombinedCellAndElementKeys( simpTetra);

                        // The value is a placeholder cell with id -1; the tetrahedron travels in
                        // the key.
                        context.write( key, disp_dummy_val);
                    }
                }
            }
        }
    }
}
