/*
 * Merges mapper output on the map side before the shuffle. Values for a grid cell key are folded
 * into one record by summing their accumulated weighted coordinates. All values for a tetrahedron
 * key become one record, so each distinct simplified tetrahedron is sent on only once.
 */
package quavalin;

import java.io.IOException;

import org.apache.hadoop.mapreduce.Reducer;

class CalculateSimplifiedCoordsCombiner extends  Reducer< MR_CombinedCellAndElementKeys, MR_CellInfo,
                    MR_CombinedCellAndElementKeys, MR_CellInfo>
{
    @Override
    public void reduce(MR_CombinedCellAndElementKeys key, Iterable<MR_CellInfo> lst_value, 
                    Context context) 
                throws InterruptedException, IOException 
    {
        // A sentinel id of -1 marks that no value has been copied yet; the first value replaces it
        // wholesale.
        MR_CellInfo         cell = new MR_CellInfo(-1, 0,0,0,0);

        if( key.isCellID() )
        {
            for( MR_CellInfo ci : lst_value)
            {
                if( cell._id==-1 )
                {
                    cell.set(ci);
                }                    	        
                else if ( cell._id == ci._id )
                {
                    cell.accumulateInfo(ci._accumulatedCoords);
                }
                else
                    QuavaLin.println( "ERROR: different ID in reducer !!!" );
            }

            context.write( key, cell);
        }
        else if( key.isTetrahedron() )
        {
            int numElems = 0;
            if( lst_value!=null )
            {
                for( MR_CellInfo ci : lst_value)
                {
                    numElems++;
                }
            }
            // The written value is the untouched sentinel cell; for tetrahedra only the key
            // carries data.
            context.write( key, cell);
        }
        else
            QuavaLin.println( "Error key should be undefined !!!" );
        
    }
}
