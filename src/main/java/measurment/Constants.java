/*
 * Shared constants, read through static import by ProcListener, for a line-based text protocol
 * with a measurement daemon: command words, reply words, delimiters, the default port,
 * metric-group names, metric keys and /proc file paths. Interface fields are implicitly public,
 * static and final.
 */
package measurment;

public interface Constants {
	
	String WHITESPACE = " ";
	
	//Protocol delimiters
	String DEVICE_DELIM = ":";
	/**
	 * METRIC_DELIM and PARAM_DELIM are the same character; ProcListener splits measure replies on
	 * METRIC_DELIM and joins a command to its group with PARAM_DELIM.
	 */
	String METRIC_DELIM = ";";
	String CMD_DELIM = "\n";
	String PARAM_DELIM = ";";
	/**
	 * Separates a metric name from its value, as in usertime=1234; parseProcResults drops any
	 * entry that does not split into exactly two non-blank parts.
	 */
	String VALUE_DELIM = "=";
	
	String CMD_GET_METRIC_GROUPS = "metrics";
	String CMD_USE_METRIC_GROUP = "use_metric_group";
	String CMD_NOT_USED_METRIC_GROUP = "not_used_metric_group";
	String CMD_MEASURE = "measure";
	String CMD_RESET = "reset";
	String CMD_DISCOVER_DEV = "discover_dev";
	
	String ACK = "ack";
	/**
	 * ProcListener treats only a NACK reply to reset as a failure and logs a warning; any other
	 * reply passes silently.
	 */
	String NACK = "nack";
	
	/**
	 * Default daemon port, used by ProcListener until setPort or initializePowerCommunicator
	 * replaces it.
	 */
	int LMD_SERVER_PORT = 22442;
	int LMD_SERVER_BUFFER_LENGTH = 4096;
	
	//Linux io stats parameters
	int BYTES_PER_SECTOR = 512;
	
	//Proc file groups
	String PROC_GROUP_STAT = "stat";
	String PROC_GROUP_CPU = "cpu";
	String PROC_GROUP_MEM = "memory";
	String PROC_GROUP_IO = "io";
	String PROC_GROUP_NET = "network";
	
	//Supported metrics as strings
	
	String TIME = "time";	//System time in milliseconds
	
	// /proc/stat metrics
	String STAT_BTIME = "btime";
	String STAT_CTXT = "ctxt";
	/**
	 * usertime, kerneltime and idletime are the keys ProcListener subtracts between two measure
	 * replies to compute utilization.
	 */
	String STAT_USERTIME = "usertime";
	String STAT_IDLETIME = "idletime";
	String STAT_IOTIME = "iotime";
	String STAT_IRQTIME = "irqtime";
	String STAT_KERNELTIME = "kerneltime";

	// /proc/cpuinfo metrics
	String CPU_FREQ = "mhz";
	String CPU_MODEL = "model";
	String CPU_CORE_COUNT = "processorcount";
	
	
	// /proc/meminfo
	String MEM_FREE = "memfree";
	String MEM_TOTAL = "memtotal";
	
	// /proc/diskstats
	String IO_READS = "reads";
	String IO_WRITES = "writes";
	String IO_READS_TIME = "readstime";
	String IO_WRITES_TIME = "writestime";
	String IO_READS_MERGED = "readsmerged";
	String IO_WRITES_MERGED = "writesmerged";
	String IO_READS_SECTORS = "readssectors"; // Bytes = sectors * bytes per sector
	String IO_WRITES_SECTORS = "writessectors"; // Bytes = sectors * bytes per sector
	
	// /proc/net/dev
	
	String NET_RECEIVED_BYTES = "recbytes";
	String NET_RECEIVED_PKTS = "recpkt";
	String NET_SENT_BYTES = "sentbytes";
	String NET_SENT_PKTS = "sentpkt";
	
	//Proc file paths
	String PROC_FILE_STAT = "/proc/stat";
	String PROC_FILE_CPU = "/proc/cpuinfo";
	String PROC_FILE_MEM = "/proc/meminfo";
	String PROC_FILE_IO = "/proc/diskstats";
	String PROC_FILE_NET = "/proc/net/dev";
}
