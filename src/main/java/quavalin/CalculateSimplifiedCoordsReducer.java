/*
 * Turns the merged grid cells into final vertex positions and passes simplified tetrahedra
 * through. For a cell key it sums the weighted coordinates from all values and normalises by the
 * total weight. It then maps the result back from the scaled cube into the original coordinate
 * space with the same bounding cube the mapper used. Each tetrahedron key is written once with a
 * zero point as its value.
 */
package quavalin;

import java.io.IOException;

import org.apache.hadoop.mapreduce.Reducer;

class CalculateSimplifiedCoordsReducer extends  Reducer< MR_CombinedCellAndElementKeys, MR_CellInfo,
					MR_CombinedCellAndElementKeys, Point3D>
{
	@Override
	public void reduce(MR_CombinedCellAndElementKeys key, Iterable<MR_CellInfo> lst_value, Context context) 
	            throws InterruptedException, IOException 
	{
		if( key.isCellID() )
		{
			// Initilize bounding cube
			Box			boundingCube = new Box();
			// defineScaleData must run on the same configured box as in the mapper, so that
			// scalePointBack reverses the mapper's scaling.
			boundingCube.fromString(context.getConfiguration().get("boundingCube"));	
			boundingCube.defineScaleData();

			// Read cell info
		    MR_CellInfo 		cell = new MR_CellInfo( -1,0,0,0,0);

		    for( MR_CellInfo ci : lst_value)
		    {
		        if( cell._id==-1 )
			{
		    		cell.set( ci);
		    	}                    	        
		        else if ( cell._id==ci._id )
		        {
		            // Update each coordinate
		            cell.accumulateInfo( ci._accumulatedCoords);
		        }
		        else
		            QuavaLin.println( "ERROR: different ID in reducer !!!" );
		    }

		    // A total weight of exactly 1 needs no normalising; a total of 0 is logged, and the
		    // sum is then scaled back as it stands.
		    if( cell._accumulatedCoords._w!=1 )
		    {
		        if( cell._accumulatedCoords._w== 0 )   // Error
		        {
		            QuavaLin.println( "ERROR: 0 accumulated cell info ???" );
		        }
		        else
		        {
		            // Normalize w
		            cell._accumulatedCoords.normalizeW();
		        }
		    }
		    // With centre (2,1,0) and half extent 2, the cell average (0.3,0,0) becomes (2.6,1,0).
		    Point3D	newCoords = boundingCube.scalePointBack( new Point3D( cell._accumulatedCoords));

		    context.write( key, newCoords);
		}    	
		else if( key.isTetrahedron() )
		{
		    int	numElems = 0;
		    if( lst_value != null )
		    {	    		    	
			    for( MR_CellInfo ci : lst_value)
			    {
			    	numElems++;
			    }
		    }

		    // Each distinct tetrahedron key is written once, however many values arrived for it.
		    context.write( key, new Point3D( 0, 0, 0));
		}
		else
			QuavaLin.println( "Error key should be undefined !!!" );
		
		
	}
	

}
