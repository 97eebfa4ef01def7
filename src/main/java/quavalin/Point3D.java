/*
 * A mutable 3D vector of doubles used as a Hadoop WritableComparable. add, sub, scale, abs and
 * normal return a new point and leave this one unchanged, while accumulate, normalize and the set
 * overloads change it in place. The binary and hex string forms both hold x, y and z as three
 * 8-byte doubles, and ordering is lexicographic on x, then y, then z.
 */
package quavalin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.WritableComparable;

public class Point3D
    implements WritableComparable<Point3D>
{
    public double _x;
    public double _y;
    public double _z;
    public Point3D() 
    {
	_x = 0;
	_y = 0;
	_z = 0;
    }

    public Point3D(Point3D p) 
    {
	_x = p._x;
	_y = p._y;
	_z = p._z;
    }

    public Point3D(double[] coords) 
    {
	_x = coords[0];
	_y = coords[1];
	_z = coords[2];
    }

    public Point3D(double x_in, double y_in, double z_in) 
    {
	_x = x_in;
	_y = y_in;
	_z = z_in;
    }

    /**
     * Copies x, y and z and drops the fourth coordinate.
     */
    public Point3D(Point4D p) 
    {
	_x = p._x;
	_y = p._y;
	_z = p._z;
    }

    public void set(double[] coords)
    {
	_x = coords[0];
	_y = coords[1];
	_z = coords[2];
    }

    public void set(double x_in, double y_in, double z_in)
    {
	_x = x_in;
	_y = y_in;
	_z = z_in;
    }

    public void set(Point3D p)
    {
	_x = p._x;
	_y = p._y;
	_z = p._z;
    }

    /**
     * Uses ==, unlike compareTo's Double.compare, so 0.0 and -0.0 are equal here but compare as
     * different, and a NaN coordinate is never equal here.
     */
    public boolean equal(Point3D p)
    {
	return _x == p._x && _y == p._y && _z == p._z;
    }

    public Point3D add(Point3D p)
    {
	return new Point3D( _x + p._x, _y + p._y, _z + p._z);
    }

    public Point3D sub(Point3D p)
    {
	return new Point3D( _x - p._x, _y - p._y, _z - p._z);
    }

    public Point3D componentProduct(Point3D p)
    {
	return new Point3D( _x * p._x, _y * p._y, _z * p._z);
    }

    public double scalarProduct(Point3D p)
    {
	return _x * p._x + _y * p._y + _z * p._z;
    }

    public Point3D scale(double a)
    {
	return new Point3D( _x * a, _y * a, _z * a);
    }

    public Point3D abs() 
    {
	return new Point3D( Math.abs(_x), Math.abs(_y), Math.abs(_z));
    }

    public double mod() 
    {
	return Math.sqrt(_x*_x + _y*_y + _z*_z);
    }

    public double mod2() 
    {
	return _x*_x + _y*_y + _z*_z;
    }

    public double sumAbs() 
    {
	return Math.abs(_x) + Math.abs(_y) + Math.abs(_z);
    }

    public double max() 
    {
	double ret = _x; 
	if( _y > ret) {
	    ret = _y; 
	}
	if( _z > ret) {
	    ret = _z; 
	}
	return ret;
    }

    public double min() 
    {
	double ret = _x; 
	if( _y < ret) {
	    ret = _y; 
	}
	if( _z < ret) {
	    ret = _z; 
	}
	return ret;
    }

    public double maxAbs() 
    {
	return abs().max();
    }

    public double minAbs() 
    {
	return abs().min();
    }

    public Point3D normal()
    {
	// Example: (3, 4, 0) has mod2 25, so each coordinate is multiplied by 1/5, giving (0.6, 0.8,
	// 0). A zero or exactly unit-length vector is returned as a copy.
	double l = mod2();
	if( l <= 0.0 || l == 1.0 ) {
	    return new Point3D(_x, _y, _z);
	}
	else {
	    l = Math.sqrt(l);
	    double il = 1.0/l;
	    return new Point3D(_x*il, _y*il, _z*il);
	}
    }

    /**
     * Adds in place and returns this, so calls can be chained.
     */
    public Point3D accumulate(Point3D p) 
    {
	set(_x+p._x, _y+p._y, _z+p._z);
	return this;
    }

    public Point3D normalize() 
     {
	double l = mod2();
	// A zero or exactly unit-length vector returns a new copy rather than this. Otherwise this
	// point is rescaled and returned.
	if( l <= 0.0 || l == 1.0 ) {
	    return new Point3D(_x, _y, _z);
	}
	else {
	    l = Math.sqrt(l);
	    double il = 1.0/l;
	    set(_x*il, _y*il, _z*il);
	    return this;
	}
    }

    public boolean fromString(String str)
    {
	if( str == null )
	    return false;
	byte[] data = QuavaLin.fromHexString(str);
	// Needs 24 bytes, with x, y and z as big-endian doubles at offsets 0, 8 and 16. Shorter input
	// returns false and leaves the point unchanged.
	if( data.length < 24 )
	    return false;
	
	double x  = Bytes.toDouble(data, 0 );
	double y  = Bytes.toDouble(data, 8 );
	double z  = Bytes.toDouble(data,16 );
	set(x,y,z);
	return true;
    }

    public String toString() 
    {
	return (QuavaLin.toHexString(Bytes.toBytes(_x))+
		QuavaLin.toHexString(Bytes.toBytes(_y))+
		QuavaLin.toHexString(Bytes.toBytes(_z)));
    }

    public void write(DataOutput out) 
        throws IOException
    {
	// The order x, y, z must match readFields and fromString.
	out.writeDouble(_x);
	out.writeDouble(_y);
	out.writeDouble(_z);
    }

    public void readFields(DataInput in)
        throws IOException 
    {
	double x = in.readDouble();
	double y = in.readDouble();
	double z = in.readDouble();
	set(x,y,z);
    }

    @Override
    public int compareTo(Point3D p)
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
	return ret;
    }
}
