import net.rim.device.api.system.GPRSInfo;

/**
 * BlackBerry serving-cell reader loaded by GpsTracker.readCellInfo: getTime() packs the cell id in
 * the low 32 bits and the location area code in the high 32 bits.
 */
public class BlackBerryCellInfo implements TimeSource {

	public final long getTime() {
		GPRSInfo.GPRSCellInfo cell = GPRSInfo.getCellInfo();
		return (cell.getCellId() & 0xFFFFFFFFL) | ((long) cell.getLAC() << 32);
	}
}
