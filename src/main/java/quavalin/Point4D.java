package quavalin;

/**
 * Mutable point with a fourth component, used as a weighted sum: x, y and z hold the weighted
 * coordinates and w the sum of the weights. set, accumulate and normalizeW change this one.
 */
public class Point4D
{
    public double _x;
    public double _y;
    public double _z;
    public double _w;

    public Point4D() 
    {
	_x = 0;
	_y = 0;
	_z = 0;
	_w = 0;
    }

    public void set(double x_in, double y_in, double z_in, double w_in)
    {
	_x = x_in;
	_y = y_in;
	_z = z_in;
	_w = w_in;
    }

    public void set(Point4D p)
    {
	set(p._x, p._y, p._z, p._w);
    }

    /**
     * Exact comparison, as Point3D.equal.
     */
    public boolean equal(Point4D p)
    {
	return _x == p._x && _y == p._y && _z == p._z && _w == p._w;
    }

    public Point4D accumulate(Point4D p) 
    {
	return accumulate(p._x, p._y, p._z, p._w);
    }

    /**
     * w grows with the weight too, so a point added with weight 3 counts three times in
     * normalizeW.
     */
    public Point4D accumulate(double x, double y, double z, double w) 
    {
	set(_x+x, _y+y, _z+z, _w+w);
	return this;
    }

    /**
     * Turns a weighted sum into its average: x, y and z are divided by w, and w becomes 1.
     */
    public Point4D normalizeW() 
    {
	// A zero w makes x, y and z infinite or NaN. Sum (3,6,9) with w 2 becomes (1.5,3,4.5) with w
	// 1.
	double iw = 1.0/_w;
	set(_x*iw, _y*iw, _z*iw, 1);
	return this;
    }

    /**
     * Double.compare puts -0.0 before 0.0 and NaN last, unlike the == of equal.
     */
    public int compareTo(Point4D p)
    {
	// first compare _x
	int ret = Double.compare(_x, p._x);
	if( ret != 0 )
	    return ret;
	// then _y
	ret = Double.compare(_y, p._y);
	if( ret != 0 )
	    return ret;
	// then _z
	ret = Double.compare(_z, p._z);
	if( ret != 0 )
	    return ret;
	// then _w
	ret = Double.compare(_w, p._w);
	return ret;
    }

    @Override
    public int hashCode() 
    {
	// split in lo and hi words and xor them
	long hash = 2965891*Double.doubleToLongBits(_x) + 759569*Double.doubleToLongBits(_y) +
	    32429*Double.doubleToLongBits(_z) + 66600049*Double.doubleToLongBits(_w);
	long lo = hash & 0xffffffffL;
	long hi = (hash>>32) & 0xffffffffL;
	return (int)lo ^ (int)hi;
    }
}
