package com.ibm.lf.cadk.sysinfo;

import com.ibm.lf.cadk.core.CadkException;

/**
 * The System Info Service provides information for the underlying hardware.
 */
public interface SystemInfoService {

    /**
     * Returns the system model hardware information
     * 
     * @return The hardware model information.
     */
    public HardwareModelInfo getHardwareModel() throws CadkException;

    /**
     * Returns the cpu and memory information for the system.
     * 
     * @return The CPU and memory information for the system.
     */
    public CPUMemoryInfo getCPUMemory() throws CadkException;
}
