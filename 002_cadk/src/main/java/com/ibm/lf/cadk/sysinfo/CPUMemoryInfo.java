/*
 * Holds the CPU model, core count and memory size as a serializable parameter list. The counts are
 * kept in UInt32 and UInt64 wrappers and are read back as long and BigInteger.
 */
package com.ibm.lf.cadk.sysinfo;

import com.ibm.lf.cadk.unibus.ParamList;
import com.ibm.lf.cadk.unibus.StructField;
import com.ibm.lf.cadk.unibus.UInt32;
import com.ibm.lf.cadk.unibus.UInt64;

import java.io.Serializable;
import java.math.BigInteger;

@ParamList
public final class CPUMemoryInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    @StructField(position = 1)
    private String cpu_model;
    @StructField(position = 2)
    private UInt32 num_cores;
    @StructField(position = 3)
    private UInt64 memory_size;

    public CPUMemoryInfo()
    {
        this.cpu_model = "";
        this.num_cores = new UInt32(0);
        // Defaults are an empty model and zero counts, never null.
        this.memory_size = new UInt64(new BigInteger("0"));
    }
    protected CPUMemoryInfo(String cpuModel, long numCores, long memorySize)
    {
        this.cpu_model = cpuModel;
        this.num_cores = new UInt32(numCores);
        // The long is turned into a BigInteger through its decimal text, so 8589934592 becomes
        // BigInteger 8589934592.
        this.memory_size = new UInt64(new BigInteger(new Long(memorySize).toString()));
    }
    public String getCPUModel()
    {
        return this.cpu_model;
    }
    public long getNumberOfCores()
    {
        return this.num_cores.longValue();
    }
    public BigInteger getMemorySize()
    {
        return this.memory_size.bigIntValue();
    }
}
