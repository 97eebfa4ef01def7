/*
 * Holds a mesh node's long ID and its position. Every constructor allocates its own Point3D and
 * copies coordinates into it, so the caller's point or array is not shared; the default ID is -1.
 */
package quavalin;

public class MeshNode
{
    public long _id;
    public Point3D  _p;


    public MeshNode() 
    {
	_p = new Point3D();
	_id = -1;
    }

    public MeshNode(long id, Point3D p) 
    {
	_p = new Point3D();
	_id = id;
	_p.set(p);
    }

    public MeshNode(long id, double[] coords) 
    {
	_p = new Point3D();
	_id = id;
	_p.set(coords);
    }

    public MeshNode(long id, double x_in, double y_in, double z_in) 
    {
	_p = new Point3D();
	_id = id;
	_p.set(x_in, y_in, z_in);
    }

    public void set(long id, Point3D p)
    {
	_id = id;
	_p.set(p);
    }

    public void set(long id, double[] coords)
    {
	_id = id;
	_p.set(coords);
    }

    public void set(long id, double x_in, double y_in, double z_in)
    {
	_id = id;
	_p.set(x_in, y_in, z_in);
    }
}
