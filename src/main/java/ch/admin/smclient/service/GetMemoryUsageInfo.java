/*
 * Logs the JVM's total, maximum, free and used memory in whole megabytes, reading each figure from
 * Runtime at call time.
 */
package ch.admin.smclient.service;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Name;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
@Name("getMemoryUsageInfo")
@AutoCreate
public class GetMemoryUsageInfo {

  // a logger using slf4j
  private static final Logger log = LoggerFactory.getLogger(GetMemoryUsageInfo.class);

  public void scheduleGetMemoryUsageInfo() {
    log.info("Scheduled execution. Starting get memory usage information.");

    long totalMemoryInMb = getMemoryInMb(getTotalMemory());
    log.info("Total amount of memory in the JVM is {} MB", totalMemoryInMb);

    long maxMemoryInMb = getMemoryInMb(getMaxMemory());
    log.info("Maximum amount of memory that the JVM attempts to use is {} MB", maxMemoryInMb);

    long freeMemoryInMb = getMemoryInMb(getFreeMemory());
    // Used memory is total minus free after both were truncated to MB, so it can differ by one MB
    // from the exact figure.
    log.info("Amount of free memory in the JVM now is {} MB, current usage is {} MB",
        freeMemoryInMb, totalMemoryInMb - freeMemoryInMb);
  }

  public long getTotalMemory() {
    return Runtime.getRuntime().totalMemory();
  }

  public long getFreeMemory() {
    return Runtime.getRuntime().freeMemory();
  }

  public Long getMaxMemory() {
    return Runtime.getRuntime().maxMemory();
  }

  /**
   * Integer division truncates: 1,572,864 bytes gives 1, not 1.5.
   */
  public long getMemoryInMb(long memoryInByte) {
    return memoryInByte / 1024 / 1024;
  }
}
