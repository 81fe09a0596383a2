// Stand-in for the host's data-set column types.
package kd.bos.algo;

public class DataType {
    public static final DataType IntegerType = new DataType();
    public static final DataType StringType = new DataType();
}
