package quavalin;

import java.util.Arrays;

/**
 * Three node ids of a tetrahedron face kept twice: in input order, and sorted for hashCode and
 * equals, so a face shared by two tetrahedra is one key whatever order each gives its nodes in.
 */
public class MR_BoundaryTriangle
{
    long _n1, _n2, _n3;
    long _n1_org, _n2_org, _n3_org;

    public MR_BoundaryTriangle(long n1, long n2, long n3) 
    {
	_n1_org = n1; _n2_org = n2; _n3_org = n3;

	long lst[] = new long[3];
	lst[0] = n1; lst[1] = n2; lst[2] = n3;
	Arrays.sort(lst);
	_n1 = lst[0]; _n2 = lst[1]; _n3 = lst[2];
    }

    @Override
    public int hashCode() 
    {
	// split in lo and hi words and xor them
	long hash = 2965891*_n1 + 759569*_n2 + 32429*_n3;
	// The sum may overflow and wrap; the xor lets the high 32 bits reach the int hash.
	long lo = hash & 0xffffffffL;
	long hi = (hash>>32) & 0xffffffffL;
	return (int)lo ^ (int)hi;
    }

    @Override
    public boolean equals(Object obj) 
    {
	boolean ret = false;
	if ( obj instanceof MR_BoundaryTriangle ) {
	    MR_BoundaryTriangle tri = (MR_BoundaryTriangle)obj;
	    // (5,2,9) and (9,5,2) both sort to 2,5,9, so they are equal.
	    if( _n1 == tri._n1 && _n2 == tri._n2 && _n3 == tri._n3 ) {
		ret = true;
	    }
	}
	return ret;
    }
}
