/*
 * An axis-aligned bounding box kept as a min and a max corner. It grows by init followed by
 * repeated update calls, and it round-trips through a semicolon-separated string. defineScaleData
 * derives a centre and half extents from the centred bounding cube, and scalePoint and
 * scalePointBack use them to map points into and out of a cube spanning -1 to 1 along its longest
 * axis.
 */
package quavalin;

public class Box 
{
    static final double MAXDOUBLE=3.4e38;    
    static final double EPSILON_CMP = 1.e-6;    
    
    /**
     * The corners start inverted, so the first update on a fresh box sets both min and max to that
     * point.
     */
    Point3D _min = new Point3D(MAXDOUBLE,MAXDOUBLE,MAXDOUBLE);
    Point3D _max = new Point3D(-MAXDOUBLE,-MAXDOUBLE,-MAXDOUBLE);
    
    /**
     * These three fields stay zero until defineScaleData fills them, so scalePoint must only be
     * called after it.
     */
    Point3D _scaleCentre = new Point3D(0,0,0);
    Point3D _scaleDiff = new Point3D(0,0,0);
    Point3D _scaleInvDiff = new Point3D(0,0,0);

    // Empty constructor
    public Box (){}
    
    // Constructor
    public Box (Point3D min, Point3D max)
    {
        _min.set( min);
        _max.set( max);        
    }
    
    // Copy constructor
    public Box (Box bbox)
    {
        _min.set( bbox._min);
        _max.set( bbox._max);        
    }
    
    public void set(Box bbox)
    {
        _min.set( bbox._min);
        _max.set( bbox._max);        
    }
    
    /**
     * Collapses the box to one point, discarding the previous extents; later update calls grow it
     * from there.
     */
    public void	init(double x, double y, double z)
    {
        _min.set( x, y, z);
        _max.set( x, y, z);
    }
    
    public void	init(Point3D p)
    {
        init( p._x,p._y,p._z);
    }

    /**
     * Each axis is compared on its own, so one call can move min on one axis and max on another.
     */
    public void	update(double x, double y, double z)
    {
        if (x < _min._x)
            _min._x = x;
        if (y < _min._y)
            _min._y = y;
        if (z < _min._z)
            _min._z = z;
        if (x > _max._x)
            _max._x = x;
        if (y > _max._y)
            _max._y = y;
        if (z > _max._z)
            _max._z = z;
    }
    
    public void	update(Point3D p)
    {
        update( p._x,p._y,p._z);
    }

    /**
     * Returns the internal corner object, so changing the returned point changes this box.
     */
    Point3D	min()
    {
        return _min;
    }

    Point3D	max()
    {
        return _max;
    }

    Point3D	centre()
    {
        return _min.add(_max).scale(0.5);
    }

    Point3D	diagonal()
    {
        return _max.sub(_min);
    }
    
    /**
     * Bounds are inclusive, so points lying exactly on a face count as inside.
     */
    boolean	inside(double x, double y, double z)
    {
        boolean ret = false;
	if( x >= _min._x && x <= _max._x &&             
            y >= _min._y && y <= _max._y &&             
            z >= _min._z && z <= _max._z )
        {
            ret = true; 
        }
	return (ret);
    }    
	
    boolean	inside(Point3D p)
    {
        return inside( p._x,p._y, p._z);
    }

    /**
     * The tolerance grows with box size: a diagonal of length 10 gives eps 1e-5 on every side. A
     * box collapsed to one point gets eps 0 and strict comparisons.
     */
    boolean	insideEPS(double x, double y, double z)
    {
	// Check x,y,z AND a little bit more to avoid rounding errors
        double eps = Box.EPSILON_CMP * diagonal().mod();
        boolean ret = false;
	if( x > _min._x-eps && x < _max._x+eps && 
            y > _min._y-eps && y < _max._y+eps && 
            z > _min._z-eps && z < _max._z+eps )
        {
            ret = true; 
        }
	return (ret);
    }    
	
    boolean	insideEPS(Point3D p)
    {
        return insideEPS( p._x,p._y, p._z);
    } 
    
    /**
     * Keeps the min corner and stretches every side to the longest one, e.g. min (0,0,0) and max
     * (4,2,0) give max (4,4,4).
     */
    Box 		getBoundingCubeSameMinimum() 
    {
	Point3D diff = diagonal();
	double maxCoord = diff.max();
	diff.set( maxCoord, maxCoord, maxCoord);
	return new Box(_min, _min.add(diff)); 
    }

    /**
     * Pads the shorter sides equally on both ends. For min (0,0,0) and max (4,2,0), diff becomes
     * (0,2,4), half of it is (0,1,2), and the cube runs from (0,-1,-2) to (4,3,2).
     */
    Box 		getCenteredBoundingCube() 
    {
	Point3D diff = diagonal();
	double maxCoord = diff.max();
	diff.set( maxCoord - diff._x, maxCoord - diff._y, maxCoord - diff._z);
	Point3D difCube = diff.scale( 0.5);
	return new Box(_min.sub(difCube), _max.add(difCube)); 
    }
    
    /**
     * For the example cube above, the centre is (2,1,0) and each half extent is 2. Mapper and
     * reducer both call this on the same configured box, so their scaling matches.
     */
    void defineScaleData()
    {
        // Use always the same calculation to centre the points
        Box                 bcube = getCenteredBoundingCube();
        
        this._scaleCentre.set( bcube.centre());
        
        this._scaleDiff.set( bcube.diagonal().scale( 0.5));    
        
        // A box from a single point has zero half extents, and 1/0 would make the inverses
        // infinite; unit half extents keep scaling finite.
        if( this._scaleDiff.sumAbs()==0 )
        {
            this._scaleDiff.set(1.0,1.0,1.0);
        }

        this._scaleInvDiff.set( 1./this._scaleDiff._x, 1./this._scaleDiff._y, 1./this._scaleDiff._z);

    }
    
    /**
     * With centre (2,1,0) and inverse 0.5, the point (4,2,0) maps to (1,0.5,0).
     */
    Point3D scalePoint(Point3D p)
    {
        return p.sub(_scaleCentre).componentProduct(_scaleInvDiff);
    }
    
    /**
     * Inverse of scalePoint: (1,0.5,0) times 2 plus (2,1,0) gives back (4,2,0).
     */
    Point3D scalePointBack(Point3D p)
    {
        return p.componentProduct(_scaleDiff).add( _scaleCentre);
    }
    
    
    /* toString */
    @Override
    public String toString()
    {
	// Six values, min x,y,z then max x,y,z, each followed by ';'; fromString reads this layout.
	String ret = String.valueOf(_min._x) + ";" + String.valueOf(_min._y) + ";" + String.valueOf(_min._z) + ";" +
            String.valueOf(_max._x) + ";" + String.valueOf(_max._y) + ";" + String.valueOf(_max._z) + ";";
	return ret;
    }
    
    /**
     * On unparsable text it logs and returns 0, so a bad field becomes the coordinate 0 instead of
     * failing.
     */
    private double readDouble( String text, String errorMessagePrefix)
    {
        double ret_value = 0;
        try
        {
            ret_value = Double.parseDouble(text);
        }
        catch (NumberFormatException e)
        {
            QuavaLin.println( errorMessagePrefix + text );
        }        
        return ret_value;
    }
    
    /* fromString */
    public boolean fromString( String text)
    {
	int numParsed = 0;
	// split drops trailing empty strings, so the trailing ';' written by toString still yields six
	// fields.
	String[] sentences = text.split(";");
	
	double[] coords = new double[sentences.length];	
	
	int	numReadedValues = 0;
	
	for( String value : sentences)
	{
	    coords[numReadedValues] = readDouble( value, "Error getting bbox coordinate number " + 
                String.valueOf( numReadedValues+1)+ " ");	    
	    numReadedValues++;
	}
	
        boolean ok = false;
	// Using init then update makes the corner order irrelevant: swapped min and max still give the
	// right box. Four values build a box in the z=0 plane. Any other count leaves the box
	// unchanged.
	if( numReadedValues==6 )
	{
	    // init bbox and expand
	    this.init( coords[0], coords[1], coords[2]);
            this.update( coords[3], coords[4], coords[5]);
            ok = true;
	}
	else if( numReadedValues==4 )
	{
	    // Init bbox and expand on z axis (z = 0)
	    this.init( coords[0], coords[1], 0);
            this.update( coords[2], coords[3], 0);
            ok = true;
	}

        // A bad number inside a six or four value string still returns true, with that value read
        // as 0.
        return ok;

    }
    
}
