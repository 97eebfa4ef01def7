/*
 * Pairs a long cell ID with a Point4D of accumulated coordinates as a Hadoop WritableComparable,
 * so it can serve as a MapReduce key or value. Callers fill it through the set or accumulateInfo
 * overloads. write/readFields give a 40-byte binary form, one long and then four doubles, and
 * toString/fromString carry the same fields as hex text. Ordering, equality and hashing all use
 * both the ID and the coordinates.
 */
package quavalin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.WritableComparable;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class MR_CellInfo
    implements WritableComparable<MR_CellInfo>
{
    /**
     * Holds -1 until a constructor or setter supplies an ID.
     */
    long _id;
    /**
     * Allocated once per instance and updated in place by every setter; no method assigns a new
     * Point4D to this field.
     */
    Point4D _accumulatedCoords;

    public MR_CellInfo() 
    {
	_accumulatedCoords = new Point4D();
	_id = -1;
    }

    public MR_CellInfo(long id ) 
    {
	_accumulatedCoords = new Point4D();
	_id = id;
    }

    public MR_CellInfo(long id, double x, double y, double z, double w ) 
    {
	_accumulatedCoords = new Point4D();
	_id = id;
	_accumulatedCoords.set(x,y,z,w);
    }

    public void setID(long id)
    {
	_id = id;
    }

    public void setInfo(Point4D p)
    {
	_accumulatedCoords.set(p);
    }

    public void set(long id, Point4D p)
    {
	_id = id;
	_accumulatedCoords.set(p);
    }

    public void set(long id, double x, double y, double z, double w)
    {
	_id = id;
	_accumulatedCoords.set(x,y,z,w);
    }

    // assignment
    void set(MR_CellInfo ci )
    {
	_id = ci._id;
	_accumulatedCoords.set(ci._accumulatedCoords);
    }

    /**
     * Delegates to Point4D.accumulate, so repeated calls build up the value for this cell without
     * touching the ID.
     */
    public void accumulateInfo(Point4D p)
    {
	_accumulatedCoords.accumulate(p);
    }

    public void accumulateInfo(double x, double y, double z, double w)
    {
	_accumulatedCoords.accumulate(x,y,z,w);
    }

    public boolean fromString(String str)
    {
	if( str == null )
	    return false;
	byte[] data = QuavaLin.fromHexString(str);
	// The layout is an 8-byte ID, then four big-endian doubles at offsets 8, 16, 24 and 32.
	// Shorter input returns false and leaves this object unchanged, and any bytes past 40 are
	// ignored.
	if( data.length < 40 )
	    return false;
	
	long id      = Bytes.toLong  (data, 0 );
	double x     = Bytes.toDouble(data, 8 );
	double y     = Bytes.toDouble(data,16 );
	double z     = Bytes.toDouble(data,24 );
	double w     = Bytes.toDouble(data,32 );
	set(id,x,y,z,w);
	return true;
    }

    public String toString() 
    {
	return (QuavaLin.toHexString(Bytes.toBytes(_id))+
		QuavaLin.toHexString(Bytes.toBytes(_accumulatedCoords._x))+
		QuavaLin.toHexString(Bytes.toBytes(_accumulatedCoords._y))+
		QuavaLin.toHexString(Bytes.toBytes(_accumulatedCoords._z))+
		QuavaLin.toHexString(Bytes.toBytes(_accumulatedCoords._w)));
    }

    public void write(DataOutput out) 
        throws IOException
    {
	// The field order, ID then x, y, z and w, must match readFields and fromString.
	out.writeLong(_id);
	out.writeDouble(_accumulatedCoords._x);
	out.writeDouble(_accumulatedCoords._y);
	out.writeDouble(_accumulatedCoords._z);
	out.writeDouble(_accumulatedCoords._w);
    }

    public void readFields(DataInput in)
        throws IOException 
    {
	// Values are read into locals and applied through set, so the existing Point4D is reused
	// rather than replaced.
	long id      = in.readLong();
	double x     = in.readDouble();
	double y     = in.readDouble();
	double z     = in.readDouble();
	double w     = in.readDouble();
	set(id,x,y,z,w);
    }

    @Override
    public int compareTo(MR_CellInfo ci)
    {
	// first compare ID
	int ret = Long.compare(_id, ci._id);
	if( ret != 0 )
	    return ret;
	// then compare coordinates
	ret = _accumulatedCoords.compareTo(ci._accumulatedCoords);
	return ret;
    }

    @Override
    public int hashCode() 
    {
	// split in lo and hi words and xor them
	long hash = 2965891*_id + 759569*_accumulatedCoords.hashCode();
	long lo = hash & 0xffffffffL;
	long hi = (hash>>32) & 0xffffffffL;
	return (int)lo ^ (int)hi;
    }

    @Override
    public boolean equals(Object obj) 
    {
	boolean ret = false;
	if ( obj instanceof MR_CellInfo ) {
	    MR_CellInfo ci = (MR_CellInfo)obj;
	    // Equality needs both the ID and the coordinates to match, the same two parts that
	    // compareTo checks in order.
	    if( _id == ci._id && _accumulatedCoords.equal(ci._accumulatedCoords)) {
		ret = true;
	    }
	}
	return ret;
    }
}
