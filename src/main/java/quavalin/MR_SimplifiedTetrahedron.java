/*
 * Keys a tetrahedron by its four node IDs so the same tetrahedron compares equal however its nodes
 * are listed. set stores the IDs twice: in the order given, which serialization writes back out,
 * and sorted ascending, which compareTo, equals and hashCode use. The string form is a 4-byte node
 * count followed by four longs; the binary form is the four longs only.
 */
package quavalin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.WritableComparable;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class MR_SimplifiedTetrahedron
    implements WritableComparable<MR_SimplifiedTetrahedron>
{
    /**
     * Sorted node IDs, smallest in _n1, used for ordering, equality and hashing.
     */
    long _n1, _n2, _n3, _n4;
    /**
     * Node IDs in the order passed to set, kept so serialization reproduces the caller's order.
     */
    long _n1_org, _n2_org, _n3_org, _n4_org;

    public MR_SimplifiedTetrahedron() 
    {
	_n1 = 0; _n2 = 0; _n3 = 0; _n4 = 0;
	_n1_org = 0; _n2_org = 0; _n3_org = 0; _n4_org = 0;
    }

    public MR_SimplifiedTetrahedron(long n1, long n2, long n3, long n4) 
    {
	set(n1,n2,n3,n4);
    }

    /**
     * Only the first four elements are read; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public MR_SimplifiedTetrahedron(long[] nodes)
    {
	set(nodes[0], nodes[1], nodes[2], nodes[3]);
    }

    public MR_SimplifiedTetrahedron(Long[] nodes)
    {
	set(nodes[0], nodes[1], nodes[2], nodes[3]);
    }

    public void set(long n1, long n2, long n3, long n4)
    {
	_n1_org = n1; _n2_org = n2; _n3_org = n3; _n4_org = n4;

	long lst[] = new long[4];
	lst[0] = n1; lst[1] = n2; lst[2] = n3; lst[3] = n4;
	// Example: set(7, 3, 9, 1) keeps 7, 3, 9, 1 as the originals and 1, 3, 7, 9 as _n1.._n4, so it
	// equals a tetrahedron set with 1, 3, 7, 9.
	Arrays.sort(lst);
	_n1 = lst[0]; _n2 = lst[1]; _n3 = lst[2]; _n4 = lst[3];
    }

    public boolean fromString(String str)
    {
	
	byte[] data = QuavaLin.fromHexString(str);
	int num_nodes  = Bytes.toInt(data,0);
	int nbytes_to_read = num_nodes*8;
	// Any count other than 4 prints the input and its byte length and returns false without
	// changing this object. The four IDs follow the count at offsets 4, 12, 20 and 28.
	if( num_nodes != 4) {
	    QuavaLin.println("Reading tetrahedra: num_nodes != 4 = " + num_nodes);
	    QuavaLin.println("hexadecimal = " + str);
	    QuavaLin.println("bytes length = " + data.length);
	    return false;
	}
	long n1 = Bytes.toLong(data,4);
	long n2 = Bytes.toLong(data,12);
	long n3 = Bytes.toLong(data,20);
	long n4 = Bytes.toLong(data,28);
	set(n1,n2,n3,n4);
	return true;
    }

    public String toString()
    {
	return (QuavaLin.toHexString(Bytes.toBytes(4))+ // should be 4 nodes in each tetrahedron
		QuavaLin.toHexString(Bytes.toBytes(_n1_org))+
		QuavaLin.toHexString(Bytes.toBytes(_n2_org))+
		QuavaLin.toHexString(Bytes.toBytes(_n3_org))+
		QuavaLin.toHexString(Bytes.toBytes(_n4_org)));
    }

    public void write(DataOutput out) 
        throws IOException
    {
	// No node count is written here, so readFields reads exactly four longs (32 bytes).
	out.writeLong(_n1_org); 
	out.writeLong(_n2_org); 
	out.writeLong(_n3_org); 
	out.writeLong(_n4_org);
    }

    public void readFields(DataInput in)
        throws IOException 
    {
	long n1 = in.readLong();
	long n2 = in.readLong();
	long n3 = in.readLong();
	long n4 = in.readLong();
	set(n1,n2,n3,n4);
    }

    @Override
    public int compareTo(MR_SimplifiedTetrahedron tri)
    {
	// first compare _n1
	int ret = Long.compare(_n1, tri._n1);
	if( ret != 0 )
	    return ret;
	// then n2
	ret = Long.compare(_n2, tri._n2);
	if( ret != 0 )
	    return ret;
	// then n3
	ret = Long.compare(_n3, tri._n3);
	if( ret != 0 )
	    return ret;
	// then n4
	ret = Long.compare(_n4, tri._n4);
	return ret;
    }

    @Override
    public int hashCode() 
    {
	// split in lo and hi words and xor them
	long hash = 2965891*_n1 + 759569*_n2 + 32429*_n3 + 66600049*_n4;
	long lo = hash & 0xffffffffL;
	long hi = (hash>>32) & 0xffffffffL;
	return (int)lo ^ (int)hi;
    }

    @Override
    public boolean equals(Object obj) 
    {
	boolean ret = false;
	if ( obj instanceof MR_SimplifiedTetrahedron ) {
	    MR_SimplifiedTetrahedron tet = (MR_SimplifiedTetrahedron)obj;
	    if( _n1 == tet._n1 && _n2 == tet._n2 && _n3 == tet._n3 && _n4 == tet._n4 ) {
		ret = true;
	    }
	}
	return ret;
    }
}
