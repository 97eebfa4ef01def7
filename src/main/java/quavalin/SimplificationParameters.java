package quavalin;

/**
 * Parameters of the simplification, text form "gridSize;boundaryWeight", for instance "16;1": the
 * decimation grid has gridSize cells on each axis, and a boundary weight greater than 1 makes
 * boundary vertices count that many times in their cell's average.
 */
public class SimplificationParameters
{
    int     _gridSize = 1;
    double  _boundaryWeight = 1;

    // Empty constructor
    public SimplificationParameters(){}

    /* fromString */
    public boolean fromString( String text)
    {
	if( text == null )
	    return false;
	// split drops trailing empty parts, so "16;" yields one part and is rejected.
	String[] sentences = text.split(";");
	if( sentences.length != 2 )
	{
	    QuavaLin.println( "Error: simplification parameters are gridSize;boundaryWeight, not " + text );
	    return false;
	}

	boolean ok = false;
	try
	{
	    // Stored only after both numbers parse, so bad text leaves both fields unchanged.
	    int gridSize = Integer.parseInt( sentences[0]);
	    _boundaryWeight = Double.parseDouble( sentences[1]);
	    _gridSize = gridSize;
	    ok = true;
	}
	catch (NumberFormatException e)
	{
	    QuavaLin.println( "Error getting simplification parameters " + text );
	}
	return ok;
    }
}
