package quavalin;

// Implements hashed uniform grid

public class DecimationGrid 
{
    int		_dim_x, _dim_y, _dim_z;
    double	_epsilon_grid;
    Box		_bbox = new Box();
    Point3D 	_delta = new Point3D();
    Point3D	_inv_delta = new Point3D();

    // Empty constructor
    public DecimationGrid()
    {
    }
    
    // Constructor
    public DecimationGrid(Box bbox, int nx, int ny, int nz)
    {
	set( bbox, nx, ny, nz);
    }

    /**
     * The cube is widened by a small margin, at least 1e-6 times the largest sum of absolute
     * coordinates of a corner, so points on the box faces still land inside.
     */
    public void set(Box bbox, int nx, int ny, int nz)
    {
	_dim_x = nx;
	_dim_y = ny;
	_dim_z = nz;
	
	{
	    // Expand bounding box and add epsilon
	    Box bcube = bbox.getCenteredBoundingCube();
	    double EPS_FACTOR = 1.e-6;

	    Point3D dif_eps = bcube.diagonal().scale(EPS_FACTOR);
	    double minl, maxl, max_eps;
	    minl = bcube._min.sumAbs();
	    maxl = bcube._max.sumAbs();
	    
	    if( minl > maxl )
		maxl = minl;
	    
	    max_eps = maxl * EPS_FACTOR;

	    if( dif_eps._x < max_eps )
		dif_eps._x = max_eps;

	    if( dif_eps._y < max_eps )
		dif_eps._y = max_eps;

	    if( dif_eps._z < max_eps )
		dif_eps._z = max_eps;

	    _bbox.init( bcube._min.sub( dif_eps));
	    _bbox.update( bcube._max.add( dif_eps));
	}
	
	// compute delta x, delta y and delta z
	Point3D dif = _bbox.diagonal();
	
	_delta.set( dif._x / _dim_x, dif._y / _dim_y, dif._z / _dim_z); 
	// Zero cell counts give an infinite delta here.
	_inv_delta.set( _dim_x / dif._x, _dim_y / dif._y, _dim_z / dif._z);				

	// Epsilon to compare distances in the grid (mainly between vertexes):
	_epsilon_grid = _delta.mod() * Box.EPSILON_CMP;

    }

    // Get a unique index for points in the grid	
    long get_last_cluster_id()
    {
	// number of clusters; ids start at zero
	return _dim_x * _dim_y * _dim_z;
    }
	
    /**
     * Cell index k*dimY*dimX + j*dimX + i; on a 10^3 grid, i=1,j=2,k=3 gives 321. Points out of
     * range return 0, merging them into cell 0.
     */
    long get_cluster_id(Point3D p)
    {
	if( !_bbox.inside(p) )
	{
	    QuavaLin.println("ERROR: point outside decimation grid !!!");
	    return 0; // error
	}
	    
	Point3D dif = p.sub( _bbox._min);
	Point3D p_indices = dif.componentProduct( _inv_delta);

	long i = (long)p_indices._x;
	long j = (long)p_indices._y;
	long k = (long)p_indices._z;
	long cluster_id = (k * _dim_y + j) * _dim_x + i;

	if( cluster_id >= get_last_cluster_id() )
	{
            QuavaLin.println( "ERROR: cluster_id > last_cluster_id = " + String.valueOf(  get_last_cluster_id()) );
            return 0;	// error
	}

	return cluster_id;	
    }

}
