/*
 * Wraps either a long cell ID or a MR_SimplifiedTetrahedron in one Hadoop key, tagged by an
 * InfoType code, so both kinds can share a MapReduce key type. write and toString emit the tag
 * first as an int, and readFields/fromString read it back to decide which payload follows.
 * compareTo sorts by tag code before payload, so undefined keys (0) sort before all cell IDs (1),
 * which sort before all tetrahedra (2).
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
public class MR_CombinedCellAndElementKeys
    implements WritableComparable<MR_CombinedCellAndElementKeys>
{
    public static enum InfoType
    {
        MR_UNDEFINED(0),
        MR_CELLID(1),
        MR_TETRAHEDRON(2);
        private int _value;
        InfoType(int value)
        { _value=value; }
        /**
         * Searches the constants in order; any other code throws IllegalArgumentException, which
         * propagates out of fromString and readFields.
         */
        public static InfoType fromValue(int value)
        {
            for(InfoType t : InfoType.values())
                { if(t._value == value) return t; }
            throw new IllegalArgumentException();
        }
        public int toValue()
        {
            return _value;
        }
    };

    /**
     * Switching type through set leaves the other payload field untouched, so a stale value may
     * remain. Payload-reading methods ignore it because they switch on _type.
     */
    InfoType _type;
    long _cellID;
    /**
     * Stored by reference: set and the constructor keep the caller's object without copying, so
     * later changes to it show through this key.
     */
    MR_SimplifiedTetrahedron _element;

    public MR_CombinedCellAndElementKeys() 
    {
	_type = InfoType.MR_UNDEFINED;
    }

    public MR_CombinedCellAndElementKeys(long ci ) 
    {
	_type = InfoType.MR_CELLID;
	_cellID = ci;
    }

    public MR_CombinedCellAndElementKeys(MR_SimplifiedTetrahedron el) 
    {
	_type = InfoType.MR_TETRAHEDRON;
	_element = el;
    }

    public void set(long ci )
    {
	_type = InfoType.MR_CELLID;
	_cellID = ci;
    }

    public void set(MR_SimplifiedTetrahedron el) 
    {
	_type = InfoType.MR_TETRAHEDRON;
	_element= el;
    }

    public boolean isCellID() 
    {
	return  _type == InfoType.MR_CELLID;
    }

    public boolean isTetrahedron() 
    {
	return  _type == InfoType.MR_TETRAHEDRON;
    }

    public boolean fromString(String str)
    {
	if( str == null ) {
	    return false;
	}
	byte[] data = QuavaLin.fromHexString(str);
	// Only the 4-byte tag is length-checked here. For a cell ID the long is read from offset 4;
	// for a tetrahedron the bytes from offset 4 are re-encoded to hex and parsed by the element.
	if( data.length < 4 ) {
	    return false;
	}
	InfoType t = InfoType.fromValue(Bytes.toInt(data,0));
	boolean ok = true;

	switch(t) {
	case MR_CELLID: {
	    long ci = Bytes.toLong(data,4); 
	    set(ci);
	} break;
	case MR_TETRAHEDRON: {
	    MR_SimplifiedTetrahedron el = new MR_SimplifiedTetrahedron();
	    String dataStr = QuavaLin.toHexStringStart(data, 4);
	    ok = el.fromString(dataStr);
	    // On a failed parse the previous type and payload stay in place and false is returned.
	    if( ok ) {
		set(el);
	    }
	} break;
	case MR_UNDEFINED: {
	    // An undefined key carries no payload, so only the tag is restored.
	    _type = t;
	    ok = true;
	} break;
	default:
	    ok = false;
	}
	return ok;
    }

    public String toString() 
    {
	String data = null;
	switch(_type) {
	case MR_CELLID: {
	    data = QuavaLin.toHexString(Bytes.toBytes(_cellID));
	} break;
	case MR_TETRAHEDRON: {
	    data = _element.toString();
	} break;
	default:
	    data = "";
	}
	// The tag's hex comes first so fromString can read it before the payload. A tetrahedron's
	// payload is its own string form, which begins with its node count.
	return QuavaLin.toHexString(Bytes.toBytes(_type._value)) + data;
    }

    public void write(DataOutput out) 
        throws IOException
    {
	out.writeInt(_type._value);
	
	switch(_type) {
	case MR_CELLID: {
	    out.writeLong(_cellID);
	} break;
	case MR_TETRAHEDRON: {
	    // The element's binary form holds no node count, unlike its string form, so write output
	    // and toString output are not interchangeable.
	    _element.write(out);
	} break;
	default:
	    break;
	}
    }

    public void readFields(DataInput in)
        throws IOException 
    {
	InfoType t = InfoType.fromValue(in.readInt());
	switch(t) {
	case MR_CELLID: {
	    long ci = in.readLong();
	    set(ci);
	} break;
	case MR_TETRAHEDRON: {
	    MR_SimplifiedTetrahedron el = new MR_SimplifiedTetrahedron();
	    el.readFields(in);
	    set(el);
	} break;
	case MR_UNDEFINED: {
	    // No further bytes are read, matching write, which emits only the tag for an undefined
	    // key.
	    _type = t;
	} break;
	}
    }

    @Override
    public int compareTo(MR_CombinedCellAndElementKeys oi)
    {
	// first compare _type
	int ret = Integer.compare(_type._value,  oi._type._value);
	if( ret != 0 )
	    return ret;
	// then compare data
	switch(_type) {
	case MR_CELLID: {
	    ret = Long.compare(_cellID,  oi._cellID);
	} break;
	case MR_TETRAHEDRON: {
	    ret = _element.compareTo(oi._element);
	} break;
	}
	return ret;
    }

    @Override
    public int hashCode() 
    {
	// split in lo and hi words and xor them
	long hash = 649*_type._value;
	switch(_type) {
	case MR_CELLID: {
	    hash += 23*_cellID;
	} break;
	case MR_TETRAHEDRON: {
	    hash += 23*_element.hashCode();
	} break;
	}
	long lo = hash & 0xffffffffL;
	long hi = (hash>>32) & 0xffffffffL;
	return (int)lo ^ (int)hi;
    }

    @Override
    public boolean equals(Object obj) 
    {
	boolean ret = false;
	if ( obj instanceof MR_CombinedCellAndElementKeys ) {
	    MR_CombinedCellAndElementKeys oi = (MR_CombinedCellAndElementKeys)obj;
	    // Two undefined keys are equal, because ret stays true with no payload to compare.
	    if( _type == oi._type) {
		ret = true;
		switch(_type) {
		case MR_CELLID: {
		    ret = _cellID == oi._cellID; 
		} break;
		case MR_TETRAHEDRON: {
		    ret = _element.equals(oi._element);
		} break;
		}
	    }
	}
	return ret;
    }
}
