/*
 * Checks the four command-line arguments and stores the parsed bounding box and the simplification
 * parameters in the job configuration under the names boundingCube and simplificationParameters.
 * It then runs one MapReduce job over every row of the named HBase table. Mapper output of
 * MR_CombinedCellAndElementKeys and MR_CellInfo passes through a combiner to the reducer, whose
 * keys and Point3D values end as text in the output folder. The hex helpers wrap HBase Bytes.
 */
package quavalin;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * The program: simplifies the tetrahedral mesh of an HBase table by vertex clustering on a
 * uniform decimation grid, with one MapReduce job, and writes the result as text.
 */
public class QuavaLin 
{
    static final String USAGE = 
        "Usage: QuavaLin <table> <boundingBox> <simplificationParameters> <outputFolder>\n" +
        "  boundingBox: xmin;ymin;zmin;xmax;ymax;zmax or xmin;ymin;xmax;ymax\n" +
        "  simplificationParameters: gridSize;boundaryWeight, for instance 16;1";

    public static void println( String text)
    {
        System.out.println( text);
    }

    public static String toHexString( byte[] data)
    {
        return Bytes.toHex( data);
    }

    // Hex text of the bytes from start on
    public static String toHexStringStart( byte[] data, int start)
    {
        // The length runs from start to the end of the array.
        return Bytes.toHex( data, start, data.length - start);
    }

    public static byte[] fromHexString( String text)
    {
        return Bytes.fromHex( text);
    }

    public static void main( String[] args)
        throws Exception
    {
        // Any other count prints the usage and returns before Hadoop is touched.
        if( args.length != 4 )
        {
            println( USAGE);
            return;
        }

        Box boundingCube = new Box();
        if( !boundingCube.fromString( args[1]) )
        {
            println( "Wrong bounding box: " + args[1] + "\n" + USAGE);
            return;
        }

        SimplificationParameters simplificationParameters = new SimplificationParameters();
        if( !simplificationParameters.fromString( args[2]) )
        {
            println( "Wrong simplification parameters: " + args[2] + "\n" + USAGE);
            return;
        }

        Configuration conf = HBaseConfiguration.create();
        // The box goes in as its toString text, which Box.fromString reads back, while the
        // parameters go in as the argument text already checked above.
        conf.set( "boundingCube", boundingCube.toString());
        conf.set( "simplificationParameters", args[2]);

        Job job = Job.getInstance( conf, "QuavaLin " + args[0]);
        job.setJarByClass( QuavaLin.class);
        TableMapReduceUtil.initTableMapperJob( args[0], new Scan(), CalculateSimplifiedCoordsMapper.class,
            MR_CombinedCellAndElementKeys.class, MR_CellInfo.class, job);
        // Hadoop may run the combiner zero or more times on map output, so it must take and give
        // the map output types set above.
        job.setCombinerClass( CalculateSimplifiedCoordsCombiner.class);
        job.setReducerClass( CalculateSimplifiedCoordsReducer.class);
        job.setOutputKeyClass( MR_CombinedCellAndElementKeys.class);
        job.setOutputValueClass( Point3D.class);
        // No output format is set, so Hadoop's default TextOutputFormat writes each key and value
        // by toString, separated by a tab, and it refuses an output folder that already exists.
        FileOutputFormat.setOutputPath( job, new Path( args[3]));

        // Failure is only printed: main neither throws nor sets an exit code.
        if( job.waitForCompletion( true) )
            println( "Simplified mesh written to " + args[3]);
        else
            println( "ERROR: simplification job failed");
    }
}
